package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when a CMapConcept is selected/unselected, or to request
 * a CMapConcept to be selected.
 */
public class CMapSelectConceptEvt extends CMapSelectEntityEvt
{
  /**
   * The same type serves as a notice of selection and as a request to select.
   */
  public CMapSelectConceptEvt() {
    super(null);
  }

  public CMapSelectConceptEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectConceptEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSelectConceptEvt
