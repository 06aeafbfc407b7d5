package nlk.event.dt;

import core.event.ModuleEvt;

import nlk.base.ObjectId;

/**
 * Removes the specified DiscussionTopicWindow from the list of DT's that
 * are being monitored
 *
 */
public class RemoveDTBypassPermissionsEvt extends ModuleEvt {
    
    public ObjectId	        _serverId;
	public ObjectId	        _projectId;
	public ObjectId	        _resourceId;
	    
    public RemoveDTBypassPermissionsEvt() {
        super(null);
    }
  
    /**
     * All three ids are stored as given, without null checks.
     */
    public RemoveDTBypassPermissionsEvt(core.base.Module modulePtr, 
			ObjectId serverId, ObjectId projectId, ObjectId resourceId) {
        super(modulePtr);
		_serverId = serverId;
		_projectId = projectId;
		_resourceId = resourceId;
		
    }
    

} // end of nlk::event::dt::RemoveDTBypassPermissionsEvt class
