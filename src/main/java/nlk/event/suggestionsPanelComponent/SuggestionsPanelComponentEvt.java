/*
 * Base for suggestions-panel-component events: stores the component and its owning CMapWnd, both
 * required by the full constructor, and returns them through getters.
 */
package nlk.event.suggestionsPanelComponent;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.cmap.CMapWnd;
import nlk.suggestions.GenericSuggestionsPanelComponent;

public class SuggestionsPanelComponentEvt extends ModuleEvt
{
  private GenericSuggestionsPanelComponent _suggestionsPanelComponent;
  private CMapWnd _cmapWnd;

  /**
   * This and the module-only constructor leave both fields null, so getters return null.
   */
  public SuggestionsPanelComponentEvt()
  {
    super((Module)null);
  }

  public SuggestionsPanelComponentEvt(Module modulePtr)
  {
    super(modulePtr);
  }

  public SuggestionsPanelComponentEvt(Module modulePtr,
                                      GenericSuggestionsPanelComponent panelComp,
                                      CMapWnd ownerCMapWnd)
  {
    super(modulePtr);

    // The component is checked first, so with both arguments null the message is "panelComp"; a
    // null window alone gives "cmw".
    if (panelComp == null)
      throw new NullPointerException("panelComp");
    if (ownerCMapWnd == null)
      throw new NullPointerException("cmw");

    _suggestionsPanelComponent = panelComp;
    _cmapWnd = ownerCMapWnd;
  }

  public GenericSuggestionsPanelComponent getSuggestionsPanelComponent()
  { return _suggestionsPanelComponent; }

  public CMapWnd getCMapWnd()
  { return _cmapWnd; }
} // end of SuggestionsPanelComponentEvt
