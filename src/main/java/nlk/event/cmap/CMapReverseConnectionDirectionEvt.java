package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted to indicate that a connection should reverse
 * directions.
 */
public class CMapReverseConnectionDirectionEvt extends CMapModifyConnectionDirectionEvt
{
  /**
   * It carries no direction value, since reversing needs none, unlike
   * CMapSetBidirectionalValueEvt.
   */
  public CMapReverseConnectionDirectionEvt() {
    super(null);
  }

  public CMapReverseConnectionDirectionEvt( Module mod ) {
    super(mod);
  }

  public CMapReverseConnectionDirectionEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapReverseConnectionDirectionEvt
