/*
 * Concept-specific subclass of CMapEntitySelectedEvt with no fields of its own; each constructor
 * forwards its arguments.
 */
package nlk.event.cmap;

public class CMapConceptSelectedEvt extends CMapEntitySelectedEvt
{

  public CMapConceptSelectedEvt()
  {
    super(null);
  }

  public CMapConceptSelectedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConceptSelectedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
}
