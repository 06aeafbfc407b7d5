/*
 * Subclass of CMapDSChangedEvt with no fields of its own; every constructor forwards its arguments
 * unchanged.
 */
package nlk.event.cmap;

public class CMapBigNodeExpandedStateChangedEvt extends CMapDSChangedEvt
{

  public CMapBigNodeExpandedStateChangedEvt()
  {
    super(null);
  }

  public CMapBigNodeExpandedStateChangedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapBigNodeExpandedStateChangedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
}
