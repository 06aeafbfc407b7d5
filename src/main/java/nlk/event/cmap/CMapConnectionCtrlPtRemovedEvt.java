/*
 * Connection-specific subclass of CMapEntityCtrlPtRemovedEvt with no fields of its own; each
 * constructor forwards its arguments unchanged.
 */
package nlk.event.cmap;

public class CMapConnectionCtrlPtRemovedEvt extends CMapEntityCtrlPtRemovedEvt
{

  public CMapConnectionCtrlPtRemovedEvt()
  {
    super(null);
  }

  public CMapConnectionCtrlPtRemovedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConnectionCtrlPtRemovedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
}
