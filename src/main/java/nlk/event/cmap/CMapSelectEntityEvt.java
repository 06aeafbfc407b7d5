package nlk.event.cmap;

import core.base.Module;

/**
 * Base class for selection and deselection events
 */
public class CMapSelectEntityEvt extends CMapEntityEvt
{
  /**
   * The common parent, so a handler for this type receives every selection event.
   */
  public CMapSelectEntityEvt() {
    super(null);
  }

  public CMapSelectEntityEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectEntityEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSelectEntityEvt
