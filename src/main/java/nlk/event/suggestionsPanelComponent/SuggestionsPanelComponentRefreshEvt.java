/*
 * Suggestions-panel-component event asking for a component to be refreshed; it carries only the
 * base data.
 */
package nlk.event.suggestionsPanelComponent;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;

public class SuggestionsPanelComponentRefreshEvt
  extends SuggestionsPanelComponentEvt
{
  public SuggestionsPanelComponentRefreshEvt()
  {
    // Resolves to the base Module constructor with null, leaving component and window null.
    super(null);
  }

  /**
   * Both component and window are required by the base constructor.
   */
  public SuggestionsPanelComponentRefreshEvt(Module modulePtr,
                                             GenericSuggestionsPanelComponent panelComp,
                                             CMapWnd ownerCMapWnd)
  {
    super(modulePtr, panelComp, ownerCMapWnd);
  }
} // end of SuggestionsPanelComponentRefreshEvt
