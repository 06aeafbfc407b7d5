/*
 * Reports an ongoing drag selection, between its start and stop events; its constructors only
 * forward to CMapDragSelectEvt.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapUpdateDragSelectEvt extends CMapDragSelectEvt
{
  public CMapUpdateDragSelectEvt(){ super( null ); }

  public CMapUpdateDragSelectEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapUpdateDragSelectEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }
}
