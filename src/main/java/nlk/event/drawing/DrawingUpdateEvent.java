package nlk.event.drawing;

import core.event.ModuleEvt;

import nlk.base.ExtImageIcon;
import nlk.util.CMapComponent;

/**
 * This event carries an updated drawing image and/or the CMapComponent it belongs to.
 */
public class DrawingUpdateEvent extends ModuleEvt {

     //Constructor(s)
     public DrawingUpdateEvent() {
		// Passes a null module; the image and component stay null.
		super(null);
     }
  
     /**
      * Either argument may be null, because neither is checked.
      */
     public DrawingUpdateEvent(core.base.Module modulePtr, ExtImageIcon eii, CMapComponent cmapComp) {
 		super(modulePtr);
 		_image = eii;
		_cmapComp = cmapComp;
     }
    
     //Public Data Member(s)
     public ExtImageIcon _image = null;
	 public CMapComponent _cmapComp = null;
    
} // end of nlk::event::drawing::DrawingUpdateEvent class
