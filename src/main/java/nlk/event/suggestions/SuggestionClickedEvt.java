/*
 * Suggestion event for a click on a suggestion, carrying only the module, owning window and
 * suggestion.
 */
package nlk.event.suggestions;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.Suggestion;

public class SuggestionClickedEvt extends SuggestionEvt
{
  /**
   * Window and suggestion stay null, so getters return null.
   */
  public SuggestionClickedEvt()
  {
  }

  public SuggestionClickedEvt(Module modulePtr, CMapWnd ownerCMapWnd,
                              Suggestion suggestion)
  {
    super(modulePtr, ownerCMapWnd, suggestion);
  }
}
