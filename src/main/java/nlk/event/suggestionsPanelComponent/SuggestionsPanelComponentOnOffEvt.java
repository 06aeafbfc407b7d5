/*
 * Suggestions-panel-component event carrying whether a component is switched on or off.
 */
package nlk.event.suggestionsPanelComponent;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;

public class SuggestionsPanelComponentOnOffEvt extends SuggestionsPanelComponentEvt
{
  /**
   * False when built with the no-argument constructor.
   */
  private boolean _on;

  public SuggestionsPanelComponentOnOffEvt()
  {
    super(null);
  }

  /**
   * Window comes before component here, and they are swapped when passed to super; the flag is
   * stored after the base null checks pass.
   */
  public SuggestionsPanelComponentOnOffEvt(Module modulePtr,
                                           CMapWnd ownerCMapWnd,
                                           GenericSuggestionsPanelComponent panelComp,
                                           boolean on)
  {
    super(modulePtr, panelComp, ownerCMapWnd);

    _on = on;
  }

  public boolean isSuggestionsPanelComponentOn()
  {
    return _on;
  }
}
