package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted to select/deselect all entities in the concept map
 */
public class CMapSelectAllEntitiesEvt extends CMapSelectEntityEvt
{
  /**
   * Covers every entity; the narrower select-all events cover one kind each.
   */
  public CMapSelectAllEntitiesEvt() {
    super(null);
  }

  public CMapSelectAllEntitiesEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectAllEntitiesEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSelectAllEntitiesEvt
