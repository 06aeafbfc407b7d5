/*
 * Base for suggestions-panel events: stores the owning CMapWnd and the SuggestionsPanel, both
 * required by the full constructor and read back through getters.
 */
package nlk.event.suggestionsPanel;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.cmap.CMapWnd;
import nlk.suggestions.SuggestionsPanel;

public class SuggestionsPanelEvt extends ModuleEvt
{
  private CMapWnd _cmapWnd;
  private SuggestionsPanel _suggestionsPanel;

  /**
   * The cast makes the null call resolve to the ModuleEvt constructor taking a Module; both fields
   * stay null.
   */
  public SuggestionsPanelEvt()
  { super((Module)null); }

  public SuggestionsPanelEvt(Module modulePtr)
  { super(modulePtr); }

  /**
   * Unlike SuggestionEvt, the panel is also required; the window is checked first, so with both
   * null the message is "cmapWnd".
   */
  public SuggestionsPanelEvt(Module modulePtr, CMapWnd ownerCMapWnd,
                             SuggestionsPanel suggestionsPanel)
  {
    super(modulePtr);

    if (ownerCMapWnd == null)
      throw new NullPointerException("cmapWnd");
    if (suggestionsPanel == null)
      throw new NullPointerException("suggestionsPanel");

    _cmapWnd = ownerCMapWnd;
    _suggestionsPanel = suggestionsPanel;
  }

  public CMapWnd getCMapWnd()
  { return _cmapWnd; }

  public SuggestionsPanel getSuggestionsPanel()
  { return _suggestionsPanel; }
}
