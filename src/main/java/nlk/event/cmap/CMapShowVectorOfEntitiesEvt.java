package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;

/**
 * Broadcasted to indicate that a vector of entities should be made visible.
 */
public class CMapShowVectorOfEntitiesEvt extends CMapShowEntityEvt implements CMapVectorEvtInterface
{
  public CMapShowVectorOfEntitiesEvt() {
    super(null);
  }

  public CMapShowVectorOfEntitiesEvt( Module mod ) {
    super(mod);
  }

  public CMapShowVectorOfEntitiesEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * It is redeclared here, so it also hides CMapShowEntityEvt._visible under a field of the same
   * name.
   */
  public final boolean _visible = true;

  @Override
  public Vector getEntities() {
    return _vEntities;
  }

  /**
   * The entities to show; it is null by default.
   */
  public Vector _vEntities = null;
} // class CMapShowVectorOfEntitiesEvt
