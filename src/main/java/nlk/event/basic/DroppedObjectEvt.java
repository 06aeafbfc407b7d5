/*
 * Event that wraps an AWT drop event so a listener can read what was dropped; the no-argument form
 * leaves _dtde null.
 */
package nlk.event.basic;

import core.event.ModuleEvt;

import java.awt.dnd.DropTargetDropEvent;

public class DroppedObjectEvt extends ModuleEvt
{
  public DroppedObjectEvt()
  {
  	super(null);
  }

  public DroppedObjectEvt(core.base.Module module, DropTargetDropEvent dtde)
  {
  	super(module);
  	_dtde = dtde;
  } 
  public DropTargetDropEvent _dtde = null;

}
