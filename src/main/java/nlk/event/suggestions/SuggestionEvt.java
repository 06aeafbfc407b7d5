/*
 * Base for suggestion events: stores the owning CMapWnd and a Suggestion, read back through
 * getters, while subclasses add their own data such as a drop point or a vector.
 */
package nlk.event.suggestions;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.cmap.CMapWnd;
import nlk.suggestions.Suggestion;

public class SuggestionEvt extends ModuleEvt
{
  private CMapWnd _cmapWnd;
  private Suggestion _suggestion;

  /**
   * This and the module-only constructor leave both fields null, so getters return null.
   */
  public SuggestionEvt()
  { super(null); }

  public SuggestionEvt(Module modulePtr)
  { super(modulePtr); }

  /**
   * A null window throws NullPointerException before any field is set, but a null suggestion is
   * allowed, which the vector events use.
   */
  public SuggestionEvt(Module modulePtr, CMapWnd ownerCMapWnd,
                       Suggestion suggestion)
  {
    super(modulePtr);

    if (ownerCMapWnd == null)
      throw new NullPointerException("cmapWnd");

    _cmapWnd = ownerCMapWnd;
    _suggestion = suggestion;
  }

  public CMapWnd getCMapWnd()
  { return _cmapWnd; }

  public Suggestion getSuggestion()
  { return _suggestion; }
} // end of SuggestionEvt
