/*
 * Suggestions-panel-component event reporting that a component was minimized; no extra state.
 */
package nlk.event.suggestionsPanelComponent;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;

public class SuggestionsPanelComponentMinimizedEvt extends SuggestionsPanelComponentEvt
{
  public SuggestionsPanelComponentMinimizedEvt()
  {
  }

  /**
   * Arguments follow the base order: component, then window.
   */
  public SuggestionsPanelComponentMinimizedEvt(Module modulePtr,
                                               GenericSuggestionsPanelComponent panelComp,
                                               CMapWnd ownerCMapWnd)
  {
    super(modulePtr, panelComp, ownerCMapWnd);
  }
}
