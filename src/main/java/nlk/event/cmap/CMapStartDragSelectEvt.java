/*
 * Marks the start of a drag selection; all three constructors only forward to CMapDragSelectEvt,
 * and the no-argument one passes a null module.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapStartDragSelectEvt extends CMapDragSelectEvt
{
  public CMapStartDragSelectEvt(){ super( null ); }

  public CMapStartDragSelectEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapStartDragSelectEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }
}
