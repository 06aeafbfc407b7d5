/*
 * Reply event for the MIME-type ignore request; beyond the module-event base it carries only an
 * optional exception.
 */
package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;

public class IgnoreMIMETypeForCMapDroppedObjectReplyEvt extends ModuleEvt
{
  public IgnoreMIMETypeForCMapDroppedObjectReplyEvt(){ super( null ); }

  public IgnoreMIMETypeForCMapDroppedObjectReplyEvt( Module modulePtr )
  { super( modulePtr ); }

  public IgnoreMIMETypeForCMapDroppedObjectReplyEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }

  /**
   * Holds an exception if one is attached, and stays null otherwise.
   */
  public Exception _xcp = null;
}
