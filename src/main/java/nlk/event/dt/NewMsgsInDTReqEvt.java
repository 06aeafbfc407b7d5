package nlk.event.dt;

import core.event.ModuleEvt;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * This event is fired to query the database for new messages
 * in the DT specified.
 */
public class NewMsgsInDTReqEvt extends ModuleEvt {

    //Constructor(s)
    public NewMsgsInDTReqEvt() {
		// Passes a null module; the ids and resource info stay null until set.
		super(null);
    }
   
    public NewMsgsInDTReqEvt(core.base.Module modulePtr) {
        super(modulePtr);
    }
    
    public NewMsgsInDTReqEvt(core.base.Module	modulePtr, boolean doPrivateReply) {
        super(modulePtr, doPrivateReply);
    }
    
    /**
     * No constructor sets these fields, so the sender has to fill them in after construction.
     */
    public ObjectId             _serverId;
    public ObjectId             _projectId;
    public ObjectId             _resourceId;
	public ResourceInfo			_dtResourceInfo;
    
} // end of nlk::event::dt::NewMsgsInDTReqEvt class
