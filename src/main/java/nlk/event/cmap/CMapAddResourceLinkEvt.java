/*
 * Request to add a resource link, using the target entity and transient flag fields it inherits
 * from CMapAddEntityEvt.
 */
package nlk.event.cmap;

public class CMapAddResourceLinkEvt extends CMapAddEntityEvt
{
  public CMapAddResourceLinkEvt()
  {
    super(null);
  }

  public CMapAddResourceLinkEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddResourceLinkEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
}
