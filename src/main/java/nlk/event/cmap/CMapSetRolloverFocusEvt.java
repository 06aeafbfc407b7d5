package nlk.event.cmap;

import core.base.Module;

/**
 * Indicates that the entity with the given ID has an item currently in
 * rollover focus.  It is a <code>CMapEntityEvt</code> where the
 * entity ID is of the currently focused object.
 * -1 will indicate to the concept map that no object has focus.
 */
public class CMapSetRolloverFocusEvt extends CMapEntityEvt
{
  /**
   * Setting the entity ID to -1 clears rollover focus from every object.
   */
  public CMapSetRolloverFocusEvt() {
    super(null);
  }

  public CMapSetRolloverFocusEvt( Module mod ) {
    super(mod);
  }

  public CMapSetRolloverFocusEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapSetRolloverFocusEvt
