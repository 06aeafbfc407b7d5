package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted to select/deselect all connections in the concept map
 */
public class CMapSelectAllConnectionsEvt extends CMapSelectEntityEvt
{
  /**
   * No fields of its own, so everything beyond the type comes from CMapSelectEntityEvt.
   */
  public CMapSelectAllConnectionsEvt() {
    super(null);
  }

  public CMapSelectAllConnectionsEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectAllConnectionsEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSelectAllConnectionsEvt
