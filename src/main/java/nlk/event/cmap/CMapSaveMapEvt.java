package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when a concept map is to be saved
 */
public class CMapSaveMapEvt extends CMapEvt
{
  public CMapSaveMapEvt() {
    super(null);
  }

  public CMapSaveMapEvt( Module mod ) {
    super(mod);
  }

  public CMapSaveMapEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * It defaults to false, so a save is not marked as background unless the sender sets it.
   */
  public boolean _bBackground = false;
} // class CMapSaveMapEvt
