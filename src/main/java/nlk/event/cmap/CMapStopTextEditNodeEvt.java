package nlk.event.cmap;

import core.base.Module;

/**
 * Marks the end of text editing on a node; its constructors only forward to CMapEntityEvt, and the
 * no-argument one passes a null module.
 */
public class CMapStopTextEditNodeEvt extends CMapEntityEvt
{
  public CMapStopTextEditNodeEvt(){ super( null ); }

  public CMapStopTextEditNodeEvt( Module modulePtr )
  { super( modulePtr ); }

  public CMapStopTextEditNodeEvt( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }
}
