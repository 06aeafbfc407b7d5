package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;

/**
 * Broadcasted to select/deselect a vector of entities in the concept map
 */
public class CMapSelectVectorOfEntitiesEvt extends CMapSelectEntityEvt implements CMapVectorEvtInterface
{
  public CMapSelectVectorOfEntitiesEvt() {
    super(null);
  }

  public CMapSelectVectorOfEntitiesEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectVectorOfEntitiesEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * Returns the field directly, so callers must handle null.
   */
  @Override
  public Vector getEntities() {
    return(_vEntities);
  }

  /**
   * The entities to select; it stays null until set.
   */
  public Vector _vEntities = null;
} // class CMapSelectVectorOfEntitiesEvt
