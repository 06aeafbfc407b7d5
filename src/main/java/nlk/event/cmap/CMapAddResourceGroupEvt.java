/*
 * Request to add a resource group, using the target entity and transient flag fields it inherits
 * from CMapAddEntityEvt.
 */
package nlk.event.cmap;

public class CMapAddResourceGroupEvt extends CMapAddEntityEvt
{
  public CMapAddResourceGroupEvt()
  {
    super(null);
  }

  public CMapAddResourceGroupEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddResourceGroupEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
}
