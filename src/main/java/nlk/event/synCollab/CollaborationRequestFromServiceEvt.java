/*
 * A service-request event that carries a collaboration service id and a collaboration request
 * message from a server to a client. The full constructor fixes the service name
 * "CollaborationService" and the function "CollaborationReqToClient", and pairs the event with a
 * new ServiceRequestRepEvt as its reply. Both fields are transient, so Java serialization skips
 * them. updateHashtable copies them into the inherited key/value store, and updateTransients reads
 * them back from it.
 */
package nlk.event.synCollab;

import core.base.Module;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.synCollab.messages.CollaborationRequestFromServiceMessage;

public class CollaborationRequestFromServiceEvt extends ServiceRequestEvt {

    /**
     * Leaves both fields null until updateTransients fills them from the store.
     */
    public CollaborationRequestFromServiceEvt() {
        super(null);
    }

    public CollaborationRequestFromServiceEvt(Module modulePtr) {
        super(modulePtr);
    }

    public CollaborationRequestFromServiceEvt(ObjectId serverId, ObjectId collaborationServiceId, CollaborationRequestFromServiceMessage requestMsg) {
        super(new ServiceRequestRepEvt(), null, serverId, "CollaborationService", "CollaborationReqToClient", null);

        // Only this constructor rejects nulls; the other two leave the fields null, and
        // updateHashtable allows for that.
        if(collaborationServiceId == null)
            throw new NullPointerException("collaborationServiceId");
        if(requestMsg == null)
            throw new NullPointerException("requestMsg");

        _collaborationServiceId = collaborationServiceId;
        _requestMsg = requestMsg;
    }

    public ObjectId getCollaborationServiceId() {
        return _collaborationServiceId;
    }

    public CollaborationRequestFromServiceMessage getRequestMsg() {
        return _requestMsg;
    }

    public void updateHashtable() {
        super.updateHashtable();

        // A null field writes no entry, so the key is absent rather than mapped to null.
        if(_collaborationServiceId != null)
            put(COLLABORATION_SERVICE_ID_KEY, _collaborationServiceId);
        if(_requestMsg != null)
            put(REQUEST_MSG_KEY, _requestMsg);
    }

    public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {
        super.updateTransients();

        // If another type is stored under either key, the cast throws ClassCastException.
        _collaborationServiceId = (ObjectId) get(COLLABORATION_SERVICE_ID_KEY);

        _requestMsg = (CollaborationRequestFromServiceMessage) get(REQUEST_MSG_KEY);
    }

    private transient ObjectId _collaborationServiceId;
    private transient CollaborationRequestFromServiceMessage _requestMsg;

    private static final String COLLABORATION_SERVICE_ID_KEY = "collaboration_service_id";
    private static final String REQUEST_MSG_KEY = "request_msg";

	private static final long serialVersionUID = 3817503988184647691L;
}
