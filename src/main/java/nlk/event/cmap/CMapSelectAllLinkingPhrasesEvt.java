package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted to select/deselect all linking phrases  in the concept map
 */
public class CMapSelectAllLinkingPhrasesEvt extends CMapSelectEntityEvt
{
  /**
   * Only the type tells this apart from the other select-all events.
   */
  public CMapSelectAllLinkingPhrasesEvt() {
    super(null);
  }

  public CMapSelectAllLinkingPhrasesEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectAllLinkingPhrasesEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSelectAllLinkingPhrasesEvt
