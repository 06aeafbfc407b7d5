/*
 * Reports progress on a new connection; on top of the entity event it carries one point, which the
 * sender sets.
 */
package nlk.event.cmap;

import core.base.Module;

import java.awt.Point;

public class CMapUpdateNewConnectionEvt extends CMapEntityEvt
{
  public CMapUpdateNewConnectionEvt(){ super( null ); }

  public CMapUpdateNewConnectionEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapUpdateNewConnectionEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  /**
   * Has no initializer, so it is null until assigned.
   */
  public Point _pt;
}
