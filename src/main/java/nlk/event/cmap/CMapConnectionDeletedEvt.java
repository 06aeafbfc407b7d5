/*
 * Connection-specific subclass of CMapEntityDeletedEvt with no fields of its own; each constructor
 * forwards its arguments.
 */
package nlk.event.cmap;

public class CMapConnectionDeletedEvt extends CMapEntityDeletedEvt
{

  public CMapConnectionDeletedEvt()
  {
    super(null);
  }

  public CMapConnectionDeletedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConnectionDeletedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
}
