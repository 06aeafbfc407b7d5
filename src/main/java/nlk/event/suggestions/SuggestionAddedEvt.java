/*
 * Suggestion event reporting that a suggestion was added; it adds no state of its own.
 */
package nlk.event.suggestions;

import core.base.Module;

import nlk.cmap.CMapWnd;
import nlk.suggestions.Suggestion;

public class SuggestionAddedEvt extends SuggestionEvt
{
  /**
   * Implicitly runs SuggestionEvt's no-argument constructor, leaving window and suggestion null.
   */
  public SuggestionAddedEvt()
  {
  }

  /**
   * A null window throws NullPointerException in SuggestionEvt; a null suggestion is accepted.
   */
  public SuggestionAddedEvt(Module modulePtr, CMapWnd installationCMapWnd,
                            Suggestion suggestion)
  {
    super(modulePtr, installationCMapWnd, suggestion);
  }
} // end of SuggestionAddedEvt
