/*
 * Connection-specific subclass of CMapEntityDeselectedEvt with no fields of its own; each
 * constructor forwards its arguments.
 */
package nlk.event.cmap;

public class CMapConnectionDeselectedEvt extends CMapEntityDeselectedEvt
{

  public CMapConnectionDeselectedEvt()
  {
    super(null);
  }

  public CMapConnectionDeselectedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConnectionDeselectedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
}
