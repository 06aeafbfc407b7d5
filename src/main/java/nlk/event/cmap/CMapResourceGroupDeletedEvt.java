package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when a CMapResourceGroup is deleted, or to request
 * a CMapResourceGroup be deleted.  If the CMapResourceGroup is selected
 * and all select CMapResourceGroup should be deleted, then
 * the _entity destination can be null.
 */
public class CMapResourceGroupDeletedEvt extends CMapEntityDeletedEvt
{
  /**
   * The entity may be left null to mean every selected resource group, as the class comment says.
   */
  public CMapResourceGroupDeletedEvt() {
    super(null);
  }

  public CMapResourceGroupDeletedEvt( Module mod) {
    super(mod);
  }

  public CMapResourceGroupDeletedEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapResourceGroupDeletedEvt
