package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;

/**
 * Modifies the base class event to indicate that a vector of
 * entities should be smartly hidden.
 */
public class CMapSmartlyHideVectorOfEntitiesEvt extends CMapSmartlyHideEntityEvt implements CMapVectorEvtInterface
{
  public CMapSmartlyHideVectorOfEntitiesEvt() {
    super(null);
  }

  public CMapSmartlyHideVectorOfEntitiesEvt( Module mod ) {
    super(mod);
  }

  public CMapSmartlyHideVectorOfEntitiesEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * It is redeclared again, and a reference typed as the superclass reads that class's field.
   */
  public final boolean _visible = false;

  @Override
  public Vector getEntities() {
    return _vEntities;
  }

  /**
   * The entities to hide smartly; it stays null until the sender fills it.
   */
  public Vector _vEntities = null;
} // class CMapSmartlyHideVectorOfEntitiesEvt
