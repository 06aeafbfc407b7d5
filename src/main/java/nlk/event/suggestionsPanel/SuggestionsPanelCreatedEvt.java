/*
 * Suggestions-panel event reporting that a panel was created for a window.
 */
package nlk.event.suggestionsPanel;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.SuggestionsPanel;

public class SuggestionsPanelCreatedEvt extends SuggestionsPanelEvt
{
  public SuggestionsPanelCreatedEvt()
  {
  }

  /**
   * Both window and panel must be non-null or SuggestionsPanelEvt throws.
   */
  public SuggestionsPanelCreatedEvt(Module modulePtr, CMapWnd ownerCMapWnd,
                                    SuggestionsPanel suggestionsPanel)
  {
    super(modulePtr, ownerCMapWnd, suggestionsPanel);
  }
}
