/*
 * Notice that a view was centered. It can carry a CMapCenterViewPortEvt, which stays null unless
 * the sender sets it.
 */
package nlk.event.cmap;

public class CMapCenteredViewPortEvt extends CMapChangedEvt
{
  public CMapCenteredViewPortEvt()
  {
    super(null);
  }

  public CMapCenteredViewPortEvt(core.base.Module mod)
  {
    super(mod);
  }

  public CMapCenteredViewPortEvt(core.base.Module mod, boolean doPrivateReply)
  {
    super(mod,doPrivateReply);
  }
  
  public CMapCenterViewPortEvt _centerViewPortRequestingEvt = null;
}
