package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;

/**
 * Modifies <code>CMapReversedConnectionDirectionEvt</code> to
 * indicate that connections have had their direction changed.
 */
public class CMapReversedVectorOfConnectionsEvt extends CMapReversedConnectionDirectionEvt
{
  public CMapReversedVectorOfConnectionsEvt() {
    super(null);
  }

  public CMapReversedVectorOfConnectionsEvt( Module mod ) {
    super(mod);
  }

  public CMapReversedVectorOfConnectionsEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * Returns the field itself, which is null when it is unset.
   */
  public Vector getEntities() {
    return _vEntities;
  }

  /**
   * Holds the connections that were reversed; it is null by default.
   */
  public Vector _vEntities = null;
} // class CMapReversedVectorOfConnectionsEvt
