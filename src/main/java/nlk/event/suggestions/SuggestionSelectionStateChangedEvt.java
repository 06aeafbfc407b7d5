/*
 * Suggestion event reporting a change in a suggestion's selection, carrying the new state as a
 * boolean.
 */
package nlk.event.suggestions;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.Suggestion;

public class SuggestionSelectionStateChangedEvt extends SuggestionEvt
{
  /**
   * Defaults to false when the no-argument constructor is used.
   */
  private boolean _selectionState;

  public SuggestionSelectionStateChangedEvt()
  {
  }

  /**
   * The window is checked in SuggestionEvt; the boolean is stored only after that check passes.
   */
  public SuggestionSelectionStateChangedEvt(Module modulePtr,
                                            CMapWnd ownerCMapWnd,
                                            Suggestion suggestion,
                                            boolean selectionState)
  {
    super(modulePtr, ownerCMapWnd, suggestion);

    _selectionState = selectionState;
  }

  public boolean getSelectionState()
  {
    return _selectionState;
  }
}
