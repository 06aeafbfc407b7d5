/*
 * Connection-specific subclass of CMapEntityCtrlPtAddedEvt with no fields of its own; each
 * constructor forwards its arguments.
 */
package nlk.event.cmap;

public class CMapConnectionCtrlPtAddedEvt extends CMapEntityCtrlPtAddedEvt
{

  public CMapConnectionCtrlPtAddedEvt()
  {
    super(null);
  }

  public CMapConnectionCtrlPtAddedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConnectionCtrlPtAddedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
}
