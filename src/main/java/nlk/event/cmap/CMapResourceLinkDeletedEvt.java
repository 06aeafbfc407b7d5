package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when an ResourceLink is deleted, or to request
 * an ResourceLink be deleted.
 */
public class CMapResourceLinkDeletedEvt extends CMapEntityDeletedEvt
{
  /**
   * One type serves both as a notice that a link is gone and as a request to delete it.
   */
  public CMapResourceLinkDeletedEvt() {
    super(null);
  }

  public CMapResourceLinkDeletedEvt( Module mod ) {
    super(mod);
  }

  public CMapResourceLinkDeletedEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapResourceLinkDeletedEvt
