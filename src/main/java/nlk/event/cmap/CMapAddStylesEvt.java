/*
 * Request to add styles to an entity, with a _bReplaceAll flag that defaults to false and is set
 * by the sender after construction.
 */
package nlk.event.cmap;

public class CMapAddStylesEvt extends CMapModifyEntityStylesEvt
{
  public CMapAddStylesEvt()
  {
    super(null);
  }

  public CMapAddStylesEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddStylesEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }

  public boolean _bReplaceAll = false;
}
