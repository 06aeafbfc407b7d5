/*
 * Suggestions-panel-component event for activation of a component in a window; it adds no fields.
 */
package nlk.event.suggestionsPanelComponent;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;

public class SuggestionsPanelComponentActivatedEvt extends SuggestionsPanelComponentEvt
{
  public SuggestionsPanelComponentActivatedEvt()
  {
  }

  /**
   * Passes panelComp before ownerCMapWnd, matching the base constructor's order.
   */
  public SuggestionsPanelComponentActivatedEvt(Module modulePtr,
                                               GenericSuggestionsPanelComponent panelComp,
                                               CMapWnd ownerCMapWnd)
  {
    super(modulePtr, panelComp, ownerCMapWnd);
  }
}
