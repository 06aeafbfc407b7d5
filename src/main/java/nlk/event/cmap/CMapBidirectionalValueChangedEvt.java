/*
 * Subclass of CMapConnectionDirectionModifiedEvt with no fields of its own; every constructor
 * forwards its arguments unchanged.
 */
package nlk.event.cmap;

public class CMapBidirectionalValueChangedEvt extends CMapConnectionDirectionModifiedEvt
{

  public CMapBidirectionalValueChangedEvt()
  {
    super(null);
  }

  public CMapBidirectionalValueChangedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapBidirectionalValueChangedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
}
