package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ConceptMap;
import nlk.util.CMapComponent;

/**
 * Indicates that the contents of the currently viewed ConceptMap
 * instance should be replaced by the contents of another ConceptMap instance.
 */
public class CMapReplaceVisibleMapEvt extends ModuleEvt
{
  public CMapReplaceVisibleMapEvt() {
    super(null);
  }

  public CMapReplaceVisibleMapEvt( Module mod ) {
    super(mod);
  }

  public CMapReplaceVisibleMapEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  /**
   * The component whose visible map is replaced; it is paired with _cmap, and both start null.
   */
  public CMapComponent _cmapComp = null;
  /**
   * The map whose contents replace those now shown; it is null until it is set.
   */
  public ConceptMap _cmap = null;
} // class CMapReplaceVisibleMapEvt
