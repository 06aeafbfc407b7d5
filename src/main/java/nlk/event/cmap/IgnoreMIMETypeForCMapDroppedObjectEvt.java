/*
 * Module event naming a MIME type that is to be ignored for objects dropped on a concept map.
 */
package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.MIMEType;

public class IgnoreMIMETypeForCMapDroppedObjectEvt extends ModuleEvt
{
  public IgnoreMIMETypeForCMapDroppedObjectEvt(){ super( null ); }

  public IgnoreMIMETypeForCMapDroppedObjectEvt( Module modulePtr )
  { super( modulePtr ); }

  public IgnoreMIMETypeForCMapDroppedObjectEvt
                         ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  /**
   * Null by default, so a handler gets no type unless the sender assigns one.
   */
  public MIMEType _mimeType = null;
}
