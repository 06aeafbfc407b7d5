/*
 * Module event that bundles a graphical entity, a SimpleCMapComp and a mouse event, so a handler
 * receives all three together.
 */
package nlk.event.cmap;

import core.base.Module;
import core.event.ModuleEvt;

import java.awt.event.MouseEvent;

import nlk.base.GraphicalEntity;
import nlk.util.SimpleCMapComp;

public class SimpleCMapModuleEvt extends ModuleEvt
{
  public SimpleCMapModuleEvt(){ super( null ); }

  public SimpleCMapModuleEvt( Module modulePtr ){ super( modulePtr ); }

  public SimpleCMapModuleEvt
                       ( Module modulePtr, boolean doPrivateReply )
  { super( modulePtr, doPrivateReply ); }


  /**
   * All three fields start null, and each is set independently by the sender, so a handler must
   * check whichever ones it uses.
   */
  public GraphicalEntity _ge = null;
  public SimpleCMapComp _scmap = null;
  public MouseEvent _mevt = null;
}
