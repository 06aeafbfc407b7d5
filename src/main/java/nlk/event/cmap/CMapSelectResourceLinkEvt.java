package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when an ResourceLink is selected/unselected, or to request
 * an ResourceLink be selected.
 */
public class CMapSelectResourceLinkEvt extends CMapSelectEntityEvt
{
  /**
   * One type is used both for the notice and for the request.
   */
  public CMapSelectResourceLinkEvt() {
    super(null);
  }

  public CMapSelectResourceLinkEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectResourceLinkEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSelectResourceLinkEvt
