/*
 * Marks the end of a drag selection; every constructor forwards to CMapDragSelectEvt, the
 * no-argument one with a null module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapStopDragSelectEvt extends CMapDragSelectEvt
{
  public CMapStopDragSelectEvt(){ super( null ); }

  public CMapStopDragSelectEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapStopDragSelectEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }
}
