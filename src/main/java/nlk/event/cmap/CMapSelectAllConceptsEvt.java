package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted to select/deselect all concepts in the concept map
 */
public class CMapSelectAllConceptsEvt extends CMapSelectEntityEvt
{
  /**
   * The class carries no flag telling select from deselect.
   */
  public CMapSelectAllConceptsEvt() {
    super(null);
  }

  public CMapSelectAllConceptsEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectAllConceptsEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSelectAllConceptsEvt
