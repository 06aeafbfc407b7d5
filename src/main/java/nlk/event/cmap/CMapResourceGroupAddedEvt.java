package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when an ResourceGroup is added to a concept map
 */
public class CMapResourceGroupAddedEvt extends CMapEntityAddedEvt
{
  /**
   * It adds no fields and is told apart from other added events only by its type.
   */
  public CMapResourceGroupAddedEvt() {
    super(null);
  }

  public CMapResourceGroupAddedEvt( Module mod ) {
    super(mod);
  }

  public CMapResourceGroupAddedEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapResourceGroupAddedEvt
