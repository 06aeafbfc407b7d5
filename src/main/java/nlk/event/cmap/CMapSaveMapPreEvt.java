package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when a concept map is about to be saved
 */
public class CMapSaveMapPreEvt extends CMapEvt
{
  /**
   * Sent before CMapSaveMapEvt, so listeners can act before the save takes place.
   */
  public CMapSaveMapPreEvt() {
    super(null);
  }

  public CMapSaveMapPreEvt( Module mod ) {
    super(mod);
  }

  public CMapSaveMapPreEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSaveMapPreEvt
