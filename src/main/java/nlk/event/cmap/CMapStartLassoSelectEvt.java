/*
 * Marks the start of a lasso selection; all three constructors forward to CMapLassoSelectEvt, and
 * the no-argument one passes a null module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapStartLassoSelectEvt extends CMapLassoSelectEvt
{
  public CMapStartLassoSelectEvt(){ super( null ); }

  public CMapStartLassoSelectEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapStartLassoSelectEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }
}
