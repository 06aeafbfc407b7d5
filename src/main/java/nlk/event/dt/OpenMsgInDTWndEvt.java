package nlk.event.dt;

import core.event.ModuleEvt;

import nlk.base.ResourceInfo;

/**
 * Fired to open the DiscussionTopicWindow at the specified message id
 */
public class OpenMsgInDTWndEvt extends ModuleEvt {

	/**
	 * No constructor sets these fields, so the sender has to fill them in.
	 */
	public ResourceInfo _dtResourceInfo;
	public String _msgId;
	    
    public OpenMsgInDTWndEvt() {
        super(null);
    }

    public OpenMsgInDTWndEvt(core.base.Module modulePtr) {
        super(modulePtr);
    }
    
    public OpenMsgInDTWndEvt(core.base.Module	modulePtr, boolean doPrivateReply) {
        super(modulePtr, doPrivateReply);
    }
    

} // end of nlk::event::dt::OpenMsgInDTWndEvt class
