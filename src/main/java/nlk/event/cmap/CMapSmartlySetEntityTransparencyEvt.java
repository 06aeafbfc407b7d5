package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted to indicate that the transparency of an entity should
 * be smartly changed.
 */
public class CMapSmartlySetEntityTransparencyEvt extends CMapModifyEntityTransparencyEvt
{
  /**
   * It carries no fields beyond its superclass; only the type marks the change as smart.
   */
  public CMapSmartlySetEntityTransparencyEvt() {
    super(null);
  }

  public CMapSmartlySetEntityTransparencyEvt( Module mod ) {
    super(mod);
  }

  public CMapSmartlySetEntityTransparencyEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSmartlySetEntityTransparencyEvt
