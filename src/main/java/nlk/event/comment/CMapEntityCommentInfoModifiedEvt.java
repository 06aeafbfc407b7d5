package nlk.event.comment;

import nlk.event.cmap.CMapEntityModifiedEvt;

/**
 *	This event informs the system that the comment info of a
 *	ConceptMap entity has been modified.
 */
public class CMapEntityCommentInfoModifiedEvt extends CMapEntityModifiedEvt {

  /**
   *	Constructors.
   */
     public CMapEntityCommentInfoModifiedEvt() {
 		// Passes a null module to the base class; the event carries no data of its own.
 		super(null);
     }
    
     public CMapEntityCommentInfoModifiedEvt(core.base.Module modulePtr) {
 		super(modulePtr);
     }
    
     /**
      * The reply flag is handed to the base class unchanged.
      */
     public CMapEntityCommentInfoModifiedEvt(core.base.Module	modulePtr, boolean doPrivateReply) {
 		super(modulePtr, doPrivateReply);
     }

} // end of nlk::event::comment::CMapEntityCommentInfoModifiedEvt class
