package nlk.event.cmap;

import core.base.Module;

/**
 * Broadcasted when a CMapEntity is changed.
 */
public class CMapRepaintEntityEvt extends CMapEntityEvt
{
  /**
   * A null module reaches the superclass when this event is built without a sender.
   */
  public CMapRepaintEntityEvt() {
    super(null);
  }

  public CMapRepaintEntityEvt( Module mod ) {
    super(mod);
  }

   public CMapRepaintEntityEvt( Module mod, boolean priv ) {
    super(mod, priv);
  }
} // class CMapRepaintEntityEvt
