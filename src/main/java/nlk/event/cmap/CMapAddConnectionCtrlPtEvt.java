/*
 * Request to add a control point to a connection. It adds no fields and only forwards its
 * constructor arguments to CMapAddEntityCtrlPtEvt.
 */
package nlk.event.cmap;

public class CMapAddConnectionCtrlPtEvt extends CMapAddEntityCtrlPtEvt
{
  public CMapAddConnectionCtrlPtEvt()
  {
    super(null);
  }

  public CMapAddConnectionCtrlPtEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddConnectionCtrlPtEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
   
}
