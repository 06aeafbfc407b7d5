/*
 * Marks the end of a lasso selection; every constructor forwards to CMapLassoSelectEvt, the
 * no-argument one with a null module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapStopLassoSelectEvt extends CMapLassoSelectEvt
{
  public CMapStopLassoSelectEvt(){ super( null ); }

  public CMapStopLassoSelectEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapStopLassoSelectEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }
}
