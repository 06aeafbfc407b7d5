/*
 * Suggestion event for a right-click on a suggestion, with no state of its own.
 */
package nlk.event.suggestions;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.Suggestion;

public class SuggestionRightClickedEvt extends SuggestionEvt
{
  /**
   * Window and suggestion are left null.
   */
  public SuggestionRightClickedEvt()
  {
  }

  public SuggestionRightClickedEvt(Module modulePtr, CMapWnd ownerCMapWnd,
  Suggestion suggestion)
  {
    super(modulePtr, ownerCMapWnd, suggestion);
  }
}
