/*
 * Concept-specific subclass of CMapEntityTextModifiedEvt with no fields of its own; each of its
 * three constructors forwards its arguments unchanged.
 */
package nlk.event.cmap;

/**
 * Informs listeners that a concept changed its text
 */
public class CMapConceptTextModifiedEvt extends CMapEntityTextModifiedEvt
{

  public CMapConceptTextModifiedEvt()
  {
    super(null);
  }

  public CMapConceptTextModifiedEvt(core.base.Module modulePtr)
  {
    super(modulePtr);
  }

  public CMapConceptTextModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply)
  {
    super(modulePtr, doPrivateReply);
  }

}
