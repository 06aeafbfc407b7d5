package nlk.event.dt;

import core.event.ModuleEvt;

/**
 * This event is fired by GUI modules which allow the user to change the refresh rate
 * of NewMsgsInDTReqEvt
 *
 */
public class ChangeUpdateTimeEvt extends ModuleEvt {

    //Constructor(s)
     public ChangeUpdateTimeEvt() {
		super(null);
     }
  
     /**
      * The value is stored as given, with no range check.
      */
     public ChangeUpdateTimeEvt(core.base.Module module, int newUpdateTime) {
		super(module);
		_newUpdateTime = newUpdateTime;
     }
    
     //Public Data Member(s)
     public int _newUpdateTime = 1; // desired update time - defaults to 1


} // end of nlk::event::dt::ChangeUpdateTimeEvt class
