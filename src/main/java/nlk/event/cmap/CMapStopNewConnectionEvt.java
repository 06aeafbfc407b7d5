/*
 * Marks the end of a new connection and records how it ended as one of the three SCR_ codes.
 */
package nlk.event.cmap;

import core.base.Module;

public class CMapStopNewConnectionEvt extends CMapEntityEvt
{
  public CMapStopNewConnectionEvt(){ super( null ); }

  public CMapStopNewConnectionEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapStopNewConnectionEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }

  /**
   * Defaults to SCR_CANCELED, so an event sent without setting it reads as 0, the canceled code.
   */
  public int _iReason = SCR_CANCELED;

  public final static int SCR_CANCELED = 0;
  public final static int SCR_INVALID = 1;
  public final static int SCR_CREATED = 2;
}
