/*
 * Subclass of CMapDSChangedEvt for connection direction changes, with no fields of its own; every
 * constructor forwards its arguments unchanged.
 */
package nlk.event.cmap;

public class CMapConnectionDirectionModifiedEvt extends CMapDSChangedEvt
{

  public CMapConnectionDirectionModifiedEvt()
  {
    super(null); 
  }

  public CMapConnectionDirectionModifiedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConnectionDirectionModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
}
