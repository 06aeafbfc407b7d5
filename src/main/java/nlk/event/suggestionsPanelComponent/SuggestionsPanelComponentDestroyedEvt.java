/*
 * Suggestions-panel-component event reporting that a component was destroyed; no added fields.
 */
package nlk.event.suggestionsPanelComponent;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;

public class SuggestionsPanelComponentDestroyedEvt extends SuggestionsPanelComponentEvt
{
  public SuggestionsPanelComponentDestroyedEvt()
  {
  }

  /**
   * Component and window must both be non-null.
   */
  public SuggestionsPanelComponentDestroyedEvt(Module modulePtr,
                                               GenericSuggestionsPanelComponent panelComp,
                                               CMapWnd ownerCMapWnd)
  {
    super(modulePtr, panelComp, ownerCMapWnd);
  }
}
