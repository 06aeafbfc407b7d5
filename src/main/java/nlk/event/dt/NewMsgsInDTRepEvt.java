package nlk.event.dt;

import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.dt.DTXcp;

/**
 * Reply Event to NewMsgsInDTReqEvt
 */
public class NewMsgsInDTRepEvt extends ModuleEvt {
   
    public ResourceInfo _dtResourceInfo;
	public boolean _newMessages; // true if new messages have been added; false ow
    public DTXcp _exception;
        
    /**
     * Passes a null module; the reply then shows neither new messages nor an exception.
     */
    public NewMsgsInDTRepEvt() {
        super(null);
	}
 
    /**
     * Success reply: _exception stays null.
     */
    public NewMsgsInDTRepEvt(core.base.Module modulePtr, ResourceInfo ri, boolean newMessages) {
		super(modulePtr);
		_dtResourceInfo = ri;
        _newMessages = newMessages;
	}

    /**
     * Failure reply: _dtResourceInfo stays null and _newMessages stays false.
     */
    public NewMsgsInDTRepEvt(core.base.Module modulePtr, DTXcp xcp) {
		super(modulePtr);
		_exception = xcp;
	}

} // end of nlk::event::dt::NewMsgsInDTRepEvt class
