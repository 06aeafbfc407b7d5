package nlk.event.cmap;

import core.base.Module;

/**
 * Indicates that all entities in the map should be repainted.
 */
public class CMapRepaintAllEntitiesEvt extends CMapRepaintEntityEvt
{
  /**
   * Carries no entity of its own, so handlers treat it as a repaint of every entity rather than
   * one.
   */
  public CMapRepaintAllEntitiesEvt() {
    super(null);
  }

  public CMapRepaintAllEntitiesEvt( Module mod ) {
    super(mod);
  }

  public CMapRepaintAllEntitiesEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapRepaintAllEntitiesEvt
