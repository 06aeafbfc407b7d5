/*
 * Suggestion event for a batch of removed suggestions held in a vector; the single suggestion
 * field is always null for events built with the window.
 */
package nlk.event.suggestions;

import core.base.Module;

import java.util.Vector;

import nlk.cmap.CMapWnd;

public class SuggestionVectorRemovedEvt extends SuggestionEvt
{
  private Vector _suggestionsVector;

  public SuggestionVectorRemovedEvt()
  {
  }

  public SuggestionVectorRemovedEvt(Module modulePtr,
                                    CMapWnd installationCMapWnd,
                                    Vector suggestionsVector)
  {
    // Null suggestion is passed on purpose, so getSuggestion gives nothing here.
    super(modulePtr, installationCMapWnd, null);

    // Checked after SuggestionEvt validates the window, so a null window throws first.
    if (suggestionsVector == null)
      throw new NullPointerException("suggestionsVector");

    // Stores the same Vector reference the caller passed.
    _suggestionsVector = suggestionsVector;
  }

  public Vector getVectorOfRemovedSuggestions()
  {
    return _suggestionsVector;
  }
} // end of SuggestionVectorRemovedEvt
