/*
 * Request to add a connection, using the target entity and transient flag fields it inherits from
 * CMapAddEntityEvt.
 */
package nlk.event.cmap;

public class CMapAddConnectionEvt extends CMapAddEntityEvt
{
  public CMapAddConnectionEvt()
  {
    super(null);
  }

  public CMapAddConnectionEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddConnectionEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
   
}
