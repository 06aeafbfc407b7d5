/*
 * Suggestions-panel-component event reporting that a component was created; carries only the base
 * data.
 */
package nlk.event.suggestionsPanelComponent;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;

public class SuggestionsPanelComponentCreatedEvt extends SuggestionsPanelComponentEvt
{
  public SuggestionsPanelComponentCreatedEvt()
  {
  }

  /**
   * The base throws if the component or the window is null.
   */
  public SuggestionsPanelComponentCreatedEvt(Module modulePtr,
                                             GenericSuggestionsPanelComponent panelComp,
                                             CMapWnd ownerCMapWnd)
  {
    super(modulePtr, panelComp, ownerCMapWnd);
  }
}
