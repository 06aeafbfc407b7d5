package nlk.event.cmap;

import core.base.Module;

/**
 * Indicates that a connection should change from directional
 * to bi-directional or the reverse.
 */
public class CMapSetBidirectionalValueEvt extends CMapModifyConnectionDirectionEvt
{
  public CMapSetBidirectionalValueEvt() {
    super(null);
  }

  public CMapSetBidirectionalValueEvt( Module mod ) {
    super(mod);
  }

  public CMapSetBidirectionalValueEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * It defaults to true, so a sender must set false explicitly to make a connection directional.
   */
  public boolean _bidirectional = true;
} // class CMapSetBidirectionalValueEvt
