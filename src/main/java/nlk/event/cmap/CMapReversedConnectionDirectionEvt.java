package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted to indicate that a connections direction has
 * been reversed.
 */
public class CMapReversedConnectionDirectionEvt extends CMapConnectionDirectionModifiedEvt
{
  /**
   * A notice after the fact; the matching request is CMapReverseConnectionDirectionEvt.
   */
  public CMapReversedConnectionDirectionEvt() {
    super(null);
  }

  public CMapReversedConnectionDirectionEvt( Module mod ) {
    super(mod);
  }

  public CMapReversedConnectionDirectionEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapReversedConnectionDirectionEvt
