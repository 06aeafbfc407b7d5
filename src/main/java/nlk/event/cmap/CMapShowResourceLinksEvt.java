package nlk.event.cmap;

import core.base.Module;

/**
 * Indicates that resource links of the specified entity should be hidden
 * or shown.  If the entity is not a resource or concept the event should be ignored,
 */
public class CMapShowResourceLinksEvt extends CMapEntityEvt
{
  public CMapShowResourceLinksEvt() {
    super(null);
  }

  public CMapShowResourceLinksEvt( Module mod ) {
    super(mod);
  }

  public CMapShowResourceLinksEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapShowResourceLinksEvt
