/*
 * Suggestions-panel-component event reporting that a component was maximized; it holds only the
 * base component and window.
 */
package nlk.event.suggestionsPanelComponent;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;

public class SuggestionsPanelComponentMaximizedEvt extends SuggestionsPanelComponentEvt
{
  public SuggestionsPanelComponentMaximizedEvt()
  {
  }

  public SuggestionsPanelComponentMaximizedEvt(Module modulePtr,
                                               GenericSuggestionsPanelComponent panelComp,
                                               CMapWnd ownerCMapWnd)
  {
    // Null component or window makes the base throw NullPointerException.
    super(modulePtr, panelComp, ownerCMapWnd);
  }
} // end of SuggestionsPanelComponentMaximizedEvt
