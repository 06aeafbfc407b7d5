package nlk.event.cmap;

/** Requests that an entity add a control point.
 */
public class CMapAddEntityCtrlPtEvt extends CMapModifyEntityCtrlPtEvt
{
  public CMapAddEntityCtrlPtEvt()
  {
    super(null);
  }

  public CMapAddEntityCtrlPtEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddEntityCtrlPtEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }

}
