package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when an ResourceLink is added to a concept map
 */
public class CMapResourceLinkAddedEvt extends CMapEntityAddedEvt
{
  /**
   * It adds no fields, so listeners distinguish it from other added events by type alone.
   */
  public CMapResourceLinkAddedEvt() {
    super(null);
  }

  public CMapResourceLinkAddedEvt( Module mod ) {
    super(mod);
  }

  public CMapResourceLinkAddedEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapResourceLinkAddedEvt
