/*
 * Event for showing a single entity; each constructor forwards to CMapShowEntityEvt, and the
 * no-argument one passes a null module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapSmartlyShowEntityEvt extends CMapShowEntityEvt
{
  public CMapSmartlyShowEntityEvt(){ super( null ); }

  public CMapSmartlyShowEntityEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapSmartlyShowEntityEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public final boolean _visible = true;
}
