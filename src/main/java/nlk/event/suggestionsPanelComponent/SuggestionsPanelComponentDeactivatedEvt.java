/*
 * Suggestions-panel-component event reporting that a component was deactivated, with no extra
 * state.
 */
package nlk.event.suggestionsPanelComponent;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;

public class SuggestionsPanelComponentDeactivatedEvt extends SuggestionsPanelComponentEvt
{
  /**
   * Leaves component and window null through the base no-argument constructor.
   */
  public SuggestionsPanelComponentDeactivatedEvt()
  {
  }

  public SuggestionsPanelComponentDeactivatedEvt(Module modulePtr,
                                                 GenericSuggestionsPanelComponent panelComp,
                                                 CMapWnd ownerCMapWnd)
  {
    super(modulePtr, panelComp, ownerCMapWnd);
  }
}
