/*
 * Extends the connection-reversal event with a vector, so one event can ask for many connections
 * to change direction. The vector is a public field that starts null.
 */
package nlk.event.cmap;

import java.util.Vector;

import core.base.Module;

/**
 * Modifies <code>CMapReverseConnectionDirectionEvt</code> to
 * indicate that connections should have direction changed.
 */
public class CMapReverseVectorOfConnectionsEvt extends CMapReverseConnectionDirectionEvt
{
  public CMapReverseVectorOfConnectionsEvt() {
    super(null);
  }

  public CMapReverseVectorOfConnectionsEvt( Module mod ) {
    super(mod);
  }

  public CMapReverseVectorOfConnectionsEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * Returns the field itself rather than a copy, so changes made through it reach the event.
   */
  public Vector getEntities() {
    return _vEntities;
  }

  public Vector _vEntities = null;
} // class CMapReverseVectorOfConnectionsEvt
