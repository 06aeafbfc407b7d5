/*
 * Marks the start of text editing on a node and can carry the key event that goes with it.
 */
package nlk.event.cmap;

import core.base.Module;

import java.awt.event.KeyEvent;

public class CMapStartTextEditNodeEvt extends CMapEntityEvt
{
  public CMapStartTextEditNodeEvt(){ super( null ); }

  public CMapStartTextEditNodeEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapStartTextEditNodeEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  /**
   * Null unless the sender attaches a key event, so readers must allow for null.
   */
  public KeyEvent _kevt = null;
}
