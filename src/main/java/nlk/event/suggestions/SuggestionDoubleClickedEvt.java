/*
 * Suggestion event for a double-click on a suggestion; it holds no data beyond SuggestionEvt.
 */
package nlk.event.suggestions;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.Suggestion;

public class SuggestionDoubleClickedEvt extends SuggestionEvt
{
  public SuggestionDoubleClickedEvt()
  {
  }

  /**
   * The owning window must be non-null or SuggestionEvt throws.
   */
  public SuggestionDoubleClickedEvt(Module modulePtr, CMapWnd ownerCMapWnd,
                                    Suggestion suggestion)
  {
    super(modulePtr, ownerCMapWnd, suggestion);
  }
}
