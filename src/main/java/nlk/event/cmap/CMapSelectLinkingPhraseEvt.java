package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when a CMapLinkingPhrase is selected/unselected, or to request
 * a CMapLinkingPhrase be selected.
 */
public class CMapSelectLinkingPhraseEvt extends CMapSelectEntityEvt
{
  /**
   * One type is used both for the notice and for the request.
   */
  public CMapSelectLinkingPhraseEvt() {
    super(null);
  }

  public CMapSelectLinkingPhraseEvt( Module mod ) {
    super(mod);
  }

  public CMapSelectLinkingPhraseEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSelectLinkingPhraseEvt
