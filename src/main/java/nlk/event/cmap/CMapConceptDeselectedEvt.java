/*
 * Concept-specific subclass of CMapEntityDeselectedEvt with no fields of its own; each constructor
 * forwards its arguments.
 */
package nlk.event.cmap;

public class CMapConceptDeselectedEvt extends CMapEntityDeselectedEvt
{

  public CMapConceptDeselectedEvt()
  {
    super(null);
  }

  public CMapConceptDeselectedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConceptDeselectedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }
 
}
