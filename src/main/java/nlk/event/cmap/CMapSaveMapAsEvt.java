package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted on suggestion of saving a concept map to a specifid ConceptMapFileDescriptor
 */
public class CMapSaveMapAsEvt extends CMapSaveMapEvt
{
  /**
   * A subclass of CMapSaveMapEvt, so handlers of that type also receive this one unless they check
   * for it first.
   */
  public CMapSaveMapAsEvt() {
    super(null);
  }

  public CMapSaveMapAsEvt( Module mod ) {
    super(mod);
  }

  public CMapSaveMapAsEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSaveMapAsEvt
