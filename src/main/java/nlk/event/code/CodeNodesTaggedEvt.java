package nlk.event.code;

import nlk.event.cmap.CMapEntityModifiedEvt;

/**
 *   This event notifies that a set of nodes have been tagged with code tags.
 */

public class CodeNodesTaggedEvt extends CMapEntityModifiedEvt {

     //Constructor(s)
     public CodeNodesTaggedEvt() {
 		// Passes a null module to the base class; the event carries no data of its own.
 		super(null);
     }
    
     public CodeNodesTaggedEvt(core.base.Module modulePtr) {
 		super(modulePtr);
     }
    
     /**
      * The reply flag is handed to the base class unchanged.
      */
     public CodeNodesTaggedEvt(core.base.Module	modulePtr, boolean doPrivateReply) {
 		super(modulePtr, doPrivateReply);
     }
    
} // end of nlk::event::code::CodeNodesTaggedEvt class
