/*
 * Base event for map changes. It adds an Exception field _xcp that stays null unless the sender
 * assigns one.
 */
package nlk.event.cmap;

public class CMapChangedEvt extends CMapEntityEvt
{

  public CMapChangedEvt()
  {
    super(null);
  }

  public CMapChangedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }
 
  public CMapChangedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }

  public Exception _xcp;

}
