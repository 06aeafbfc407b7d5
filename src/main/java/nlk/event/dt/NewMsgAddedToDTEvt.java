package nlk.event.dt;

import core.event.ModuleEvt;

import nlk.base.ResourceInfo;

/**
 * This event is fired after a new message has been added successfully to the
 * remote database of the discussion topic.
 */
public class NewMsgAddedToDTEvt extends ModuleEvt {
          
	public ResourceInfo _dtResourceInfo;
	public String _msgId;
	public String _messageText;
	public String _subject;
	public String _userId;
	public String _userName; 
	    
    /**
     * Passes a null module; every field stays null until the sender sets it.
     */
    public NewMsgAddedToDTEvt() {
        super(null);
    }

    public NewMsgAddedToDTEvt(core.base.Module modulePtr) {
        super(modulePtr);
    }
    
    public NewMsgAddedToDTEvt(core.base.Module	modulePtr, boolean doPrivateReply) {
        super(modulePtr, doPrivateReply);
    }
    
   
} // end of nlk::event::dt::NewMsgAddedToDTEvt class
