package nlk.util;

import nlk.base.GraphicalEntity;

/** Holds a graphical entity together with a SimpleCMapComp.
 */ 
public class SimpleCMapEvent 
{
  /** Returns the graphical entity associated with this event. */ 
  public GraphicalEntity getGraphicalEntity() { return _ge; }

  /** Returns the Simple cmap comp. */ 
  public SimpleCMapComp getSimpleCMapComp() { return _scmap;}

  /**
   * Both fields start null and are set only through these setters, so either getter may return
   * null.
   */
  public void setGraphicalEntitiy( GraphicalEntity ge ){
    _ge = ge;
  }

  public void setSimpleCMapComp( SimpleCMapComp scmap ){
    _scmap = scmap;
  }

  // Variables:
  protected GraphicalEntity _ge = null;
  protected SimpleCMapComp _scmap = null;
} // end of class SimpleCMapEvent
