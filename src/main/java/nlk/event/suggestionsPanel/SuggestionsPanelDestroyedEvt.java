/*
 * Suggestions-panel event reporting that a panel was destroyed; no state beyond the base.
 */
package nlk.event.suggestionsPanel;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.SuggestionsPanel;

public class SuggestionsPanelDestroyedEvt extends SuggestionsPanelEvt
{
  /**
   * Window and panel remain null in this form.
   */
  public SuggestionsPanelDestroyedEvt()
  {
  }

  public SuggestionsPanelDestroyedEvt(Module modulePtr, CMapWnd ownerCMapWnd,
                                      SuggestionsPanel panel)
  {
    super(modulePtr, ownerCMapWnd, panel);
  }
}
