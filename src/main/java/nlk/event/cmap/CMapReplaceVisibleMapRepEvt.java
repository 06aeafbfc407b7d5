/*
 * Holds the reply to a visible-map replacement request: the component involved and an exception
 * field. Both are public and start null until the sender sets them.
 */
package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.util.CMapComponent;

/**
 * Reply to CMapReplaceVisibleMapEvt.
 */
public class CMapReplaceVisibleMapRepEvt extends ModuleEvt
{
  public CMapReplaceVisibleMapRepEvt() {
    super(null);
  }

  public CMapReplaceVisibleMapRepEvt( Module mod ) {
    super(mod);
  }

  public CMapReplaceVisibleMapRepEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }

  public CMapComponent _cmapComp = null;
  public Exception _xcp = null;
} // class CMapReplaceVisibleMapRepEvt
