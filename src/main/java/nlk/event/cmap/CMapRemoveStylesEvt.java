package nlk.event.cmap;

import core.base.Module;

/**
 * Indicates that an entity's styles should be removed.
 */
public class CMapRemoveStylesEvt extends CMapModifyEntityStylesEvt
{
  public CMapRemoveStylesEvt() {
    super(null);
  }

  /**
   * The no-argument constructor passes a null module to the superclass; this one and the next let
   * the sender be named.
   */
  public CMapRemoveStylesEvt( Module mod ) {
    super(mod);
  }

  public CMapRemoveStylesEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapRemoveStylesEvt
