/*
 * Suggestion event for a batch of added suggestions: the vector holds them and the single
 * suggestion is always null.
 */
package nlk.event.suggestions;

import core.base.Module;

import java.util.Vector;

import nlk.cmap.CMapWnd;

public class SuggestionVectorAddedEvt extends SuggestionEvt
{
  private Vector _suggestionsVector;

  public SuggestionVectorAddedEvt()
  {
  }

  public SuggestionVectorAddedEvt(Module modulePtr, CMapWnd installationCMapWnd,
                                  Vector suggestionsVector)
  {
    // Passes null as the suggestion, so getSuggestion returns null and readers must use the
    // vector.
    super(modulePtr, installationCMapWnd, null);

    // Runs after the window check, so a null window is reported before a null vector.
    if (suggestionsVector == null)
      throw new NullPointerException("suggestionsVector");

    // Keeps the caller's Vector, not a copy, so later edits to it are visible to handlers.
    _suggestionsVector = suggestionsVector;
  }

  public Vector getVectorOfAddedSuggestions()
  {
    return _suggestionsVector;
  }
} // end of SuggestionVectorAddedEvt
