/*
 * Reports an ongoing lasso selection, between its start and stop events; its constructors only
 * forward to CMapLassoSelectEvt.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapUpdateLassoSelectEvt extends CMapLassoSelectEvt
{
  public CMapUpdateLassoSelectEvt(){ super( null ); }

  public CMapUpdateLassoSelectEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapUpdateLassoSelectEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }
}
