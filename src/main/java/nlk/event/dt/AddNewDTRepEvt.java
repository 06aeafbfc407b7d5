package nlk.event.dt;

import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.dt.DTXcp;

/**
 * Fired in reply to nlk::event::dt::AddNewDTReqEvt
 * Contains the data of the new DT:
 *  - ResourceInfo for the Discussion Topic
 *  - DTXcp and error message if an error occured
 */
public class AddNewDTRepEvt extends ModuleEvt {
    
	/**
	 * The constructor sets only this field; the exception and message stay null on success.
	 */
	public ResourceInfo _resInfo;
	public DTXcp		_exception;
	public String       _errorMsg;
    
    /**
     * Passes a null module to the base class; all fields stay null until set.
     */
    public AddNewDTRepEvt() {
        super(null);
    }
  
    public AddNewDTRepEvt(core.base.Module module, ResourceInfo resInfo) {
        super(module);
		_resInfo = resInfo;
     }
   
} // end of nlk::event::dt::AddNewDTRepEvt class
