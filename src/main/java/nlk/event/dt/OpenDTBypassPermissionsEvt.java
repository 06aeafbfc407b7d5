/*
 * Carries the server, project and resource ids of one discussion topic, plus a flag, as public
 * fields a handler reads directly. No check is made on any value, so null ids pass through
 * unchanged.
 */
package nlk.event.dt;

import core.event.ModuleEvt;

import nlk.base.ObjectId;

/**
 * Opens a DiscussionTopicWindow without checking permissions
 *
 */
public class OpenDTBypassPermissionsEvt extends ModuleEvt {
    
    public ObjectId	        _serverId;
	public ObjectId	        _projectId;
	public ObjectId	        _resourceId;
	public boolean          _newMessage = true; // show new message dialog
    	    
    /**
     * Leaves all three ids null and _newMessage at its true default. The public fields can be set
     * afterwards.
     */
    public OpenDTBypassPermissionsEvt() {
        super(null);
    }
  
    public OpenDTBypassPermissionsEvt(core.base.Module modulePtr, ObjectId serverId, ObjectId projectId, 
            ObjectId resourceId, boolean newMessage) {
        super(modulePtr);
		_serverId = serverId;
		_projectId = projectId;
		_resourceId = resourceId;
		_newMessage = newMessage;
    }

} // end of nlk::event::dt::OpenDTBypassPermissionsEvt class
