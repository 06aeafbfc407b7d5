/*
 * Concept-specific subclass of CMapEntityDeletedEvt with no fields of its own; each constructor
 * forwards its arguments.
 */
package nlk.event.cmap;

public class CMapConceptDeletedEvt extends CMapEntityDeletedEvt
{

  public CMapConceptDeletedEvt()
  {
    super(null);
  }

  public CMapConceptDeletedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConceptDeletedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
}
