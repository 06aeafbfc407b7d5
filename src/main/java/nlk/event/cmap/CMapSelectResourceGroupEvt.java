package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when a CMapResourceGroup is selected/unselected, or to request
 * a CMapResourceGroup be selected.
 */
public class CMapSelectResourceGroupEvt extends CMapSelectEntityEvt
{
  /**
   * One type is used both for the notice and for the request.
   */
  public CMapSelectResourceGroupEvt() {
    super(null);
  }

  public CMapSelectResourceGroupEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectResourceGroupEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSelectResourceGroupEvt
