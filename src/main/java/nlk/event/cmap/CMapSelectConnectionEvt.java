package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when a CMapConnection is selected/unselected, or to request
 * a CMapConnection be selected.
 */
public class CMapSelectConnectionEvt extends CMapSelectEntityEvt
{
  /**
   * The same type serves as a notice of selection and as a request to select.
   */
  public CMapSelectConnectionEvt() {
    super(null);
  }

  public CMapSelectConnectionEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectConnectionEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSelectConnectionEvt
