package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when a new Resource is added to a
 * CMapResourceGroup, or when a Resource is deleted from
 * a CMapResourceGroup.
 */
public class CMapResourceInfoChangedEvt extends CMapChangedEvt
{
  /**
   * It carries no fields of its own, and a resource added or removed are both reported with this
   * one type.
   */
  public CMapResourceInfoChangedEvt() {
    super(null);
  }

  public CMapResourceInfoChangedEvt( Module mod) {
    super(mod);
  }

  public CMapResourceInfoChangedEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapResourceInfoChangedEvt
