/*
 * Suggestions-panel-component event that requests information about a component; it adds no data
 * to the base.
 */
package nlk.event.suggestionsPanelComponent;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;

public class SuggestionsPanelComponentInfoReqEvt extends SuggestionsPanelComponentEvt
{
  public SuggestionsPanelComponentInfoReqEvt()
  {
    // super(null) resolves to the base's Module constructor, so component and window stay null.
    super(null);
  }

  /**
   * Takes the window before the component, the reverse of the base, and swaps them when calling
   * super.
   */
  public SuggestionsPanelComponentInfoReqEvt(Module modulePtr,
                                             CMapWnd ownerCMapWnd,
                                             GenericSuggestionsPanelComponent panelComp)
  {
    super(modulePtr, panelComp, ownerCMapWnd);
  }
}
