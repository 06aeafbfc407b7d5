package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted to indicate that an entity should be made visible.
 */
public class CMapShowEntityEvt extends CMapModifyEntityVisibilityEvt
{
  public CMapShowEntityEvt() {
    super(null);
  }

  public CMapShowEntityEvt( Module mod ) {
    super(mod);
  }

  public CMapShowEntityEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * A final constant that hides any field of the same name in superclasses; reading it through a
   * superclass reference gives the superclass field.
   */
  public final boolean _visible = true;
} // class CMapShowEntityEvt
