package nlk.event.cmap;

/** Informs listeners that a connection control point location has changed
 */
public class CMapConnectionCtrlPtLocationModifiedEvt extends CMapEntityCtrlPtLocationModifiedEvt
{
  public CMapConnectionCtrlPtLocationModifiedEvt()
  {
    super(null); 
  }

  public CMapConnectionCtrlPtLocationModifiedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConnectionCtrlPtLocationModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
  /**
   * -1 means no connection point value was set.
   */
  public int _NodeConnectionPt = -1; // _nodeConnectionPt of modified entity 
}
