/*
 * Concept-specific subclass of CMapEntityAddedEvt with no fields of its own; each constructor
 * forwards its arguments.
 */
package nlk.event.cmap;

public class CMapConceptAddedEvt extends CMapEntityAddedEvt
{

  public CMapConceptAddedEvt()
  {
    super(null);
  }

  public CMapConceptAddedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConceptAddedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
}
