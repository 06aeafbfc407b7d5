/*
 * Suggestion event marking the start of a drag of a suggestion; no extra state.
 */
package nlk.event.suggestions;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.Suggestion;

public class SuggestionDragStartedEvt extends SuggestionEvt
{
  public SuggestionDragStartedEvt()
  {
  }

  /**
   * SuggestionEvt rejects a null window; the suggestion may be null.
   */
  public SuggestionDragStartedEvt(Module modulePtr, CMapWnd ownerCMapWnd,
                                  Suggestion suggestion)
  {
    super(modulePtr, ownerCMapWnd, suggestion);
  }
}
