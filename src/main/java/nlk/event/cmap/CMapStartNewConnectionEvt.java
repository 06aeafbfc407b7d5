/*
 * Marks the start of a new connection from an entity; it adds a point and an end index to the
 * entity event.
 */
package nlk.event.cmap;

import core.base.Module;

import java.awt.Point;

public class CMapStartNewConnectionEvt extends CMapEntityEvt
{
  public CMapStartNewConnectionEvt(){ super( null ); }

  public CMapStartNewConnectionEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapStartNewConnectionEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  public Point _pt;
  /**
   * Starts at 1 and keeps that value unless the sender assigns another one before dispatch.
   */
  public int _iEnd = 1;
}
