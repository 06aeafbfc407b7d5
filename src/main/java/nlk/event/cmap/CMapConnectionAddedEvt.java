/*
 * Connection-specific subclass of CMapEntityAddedEvt with no fields of its own; each constructor
 * forwards its arguments.
 */
package nlk.event.cmap;

public class CMapConnectionAddedEvt extends CMapEntityAddedEvt
{

  public CMapConnectionAddedEvt()
  {
    super(null);
  }

  public CMapConnectionAddedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConnectionAddedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
}
