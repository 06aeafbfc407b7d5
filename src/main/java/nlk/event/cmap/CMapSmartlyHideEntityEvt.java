package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted to indicate that an entity should be "smartily" hidden.
 * A smart hide will hide an entity for certain times that make sense.
 * For example, if an entity is an Resource and is connected to a Concept
 * and the Concept is hidden, then hide the Resource.  If the entity is a Concept
 * and there is an already hidden Resource connected to the Concept, then hide
 * the concept.
 */
public class CMapSmartlyHideEntityEvt extends CMapHideEntityEvt
{
  public CMapSmartlyHideEntityEvt() {
    super(null);
  }

  public CMapSmartlyHideEntityEvt( Module mod ) {
    super(mod);
  }

  public CMapSmartlyHideEntityEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * It hides the inherited field of the same name, so which value is read depends on the static
   * type of the reference.
   */
  public final boolean _visible = false;
} // class CMapSmartlyHideEntityEvt
