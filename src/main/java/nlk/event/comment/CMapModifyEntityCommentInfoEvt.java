package nlk.event.comment;

import nlk.event.cmap.CMapModifyEntityEvt;

/**
 *	This event is to be propagated when someone wishes to modify
 *	a commentInfo attribute for any ConceptMap entity.
 */
public class CMapModifyEntityCommentInfoEvt extends CMapModifyEntityEvt {

     //Constructor(s)
     public CMapModifyEntityCommentInfoEvt() {
 		// Passes a null module to the base class; both text fields stay null until set.
 		super(null);
     }
    
     public CMapModifyEntityCommentInfoEvt(core.base.Module modulePtr) {
 		super(modulePtr);
     }
    
     public CMapModifyEntityCommentInfoEvt(core.base.Module	modulePtr, boolean doPrivateReply) {
 		super(modulePtr, doPrivateReply);
     }

   /**
    *	public data members.
    */
     public String   _displayText = null;   // comment display text
     public String   _doNoDisplayText = null;   // comment text that is not to be displayed
    
} // end of nlk::event::comment::CMapModifyEntityCommentInfoEvt class
