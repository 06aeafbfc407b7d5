/*
 * Request to add a concept, using the target entity and transient flag fields it inherits from
 * CMapAddEntityEvt.
 */
package nlk.event.cmap;

public class CMapAddConceptEvt extends CMapAddEntityEvt
{
  public CMapAddConceptEvt()
  {
    super(null);
  }

  public CMapAddConceptEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapAddConceptEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
   
}
