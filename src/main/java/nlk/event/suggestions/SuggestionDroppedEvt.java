/*
 * Suggestion event for a dropped suggestion that also records where the drop happened.
 */
package nlk.event.suggestions;

import core.base.Module;

import java.awt.Point;

import nlk.cmap.CMapWnd;
import nlk.suggestions.Suggestion;

public class SuggestionDroppedEvt extends SuggestionEvt
{
  /**
   * Null only when built with the no-argument constructor.
   */
  private Point _dropLocation;

  public SuggestionDroppedEvt()
  {
  }

  public SuggestionDroppedEvt(Module modulePtr, CMapWnd ownerCMapWnd,
                              Suggestion suggestion, Point point)
  {
    super(modulePtr, ownerCMapWnd, suggestion);

    // Runs after super, so a null window fails first with message "cmapWnd" before the point is
    // checked.
    if (point == null)
      throw new NullPointerException("point");

    // Keeps the caller's Point reference, so later changes to that Point show through
    // getDropLocation.
    _dropLocation = point;
  }

  public Point getDropLocation()
  {
    return _dropLocation;
  }
}
