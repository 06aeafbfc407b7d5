/*
 * A module event that names the new session master of a collaboration by its ObjectId, along with
 * a cmap resource id. Only the three-argument constructor sets the ids; the other two leave both
 * getters returning null.
 */
package nlk.event.synCollab;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

public class CollaborationSessionMasterChangedEvt extends ModuleEvt {

    public CollaborationSessionMasterChangedEvt() {
        super(null);
    }

    public CollaborationSessionMasterChangedEvt(Module modulePtr) {
        super(modulePtr);
    }
    
    public CollaborationSessionMasterChangedEvt(Module modulePtr, ObjectId sessionMasterId, ObjectId cmapResId) {
        super(modulePtr);

        // A null id is refused here, so an event built by this constructor always returns non-null
        // ids from both getters.
        if(sessionMasterId == null)
            throw new NullPointerException("sessionMasterId");
        if(cmapResId == null)
            throw new NullPointerException("cmapResId");

        _sessionMasterId = sessionMasterId;
        _cmapResId = cmapResId;
    }

    public ObjectId getSessionMasterId() {
        return _sessionMasterId;
    }

    public ObjectId getCmapResId() {
        return _cmapResId;
    }

    private ObjectId _sessionMasterId;
    private ObjectId _cmapResId;
}
