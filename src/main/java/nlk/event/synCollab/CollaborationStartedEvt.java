/*
 * A module event reporting that collaboration has started on a map, holding the map id and the
 * session master id. Only the three-argument constructor sets them; the other two leave both null.
 */
package nlk.event.synCollab;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;

public class CollaborationStartedEvt extends ModuleEvt {

    public CollaborationStartedEvt() {
        super(null);
    }

    public CollaborationStartedEvt(Module modulePtr) {
        super(modulePtr);
    }

    public CollaborationStartedEvt(Module modulePtr, ObjectId mapId, ObjectId sessionMasterId) {
        super(modulePtr);

        // Both ids are required, so a null argument throws NullPointerException with the
        // argument's name as its message.
        if(mapId == null)
            throw new NullPointerException("mapId");
        if(sessionMasterId == null)
            throw new NullPointerException("sessionMasterId");

        _mapId = mapId;
        _sessionMasterId = sessionMasterId;
    }

    public ObjectId getMapId() {
        return _mapId;
    }

    public ObjectId getSessionMasterId() {
        return _sessionMasterId;
    }

    private ObjectId _mapId;
    private ObjectId _sessionMasterId;
}
