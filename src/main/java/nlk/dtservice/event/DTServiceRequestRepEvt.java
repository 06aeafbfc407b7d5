package nlk.dtservice.event;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Reply of the DiscussionThreadService to a DTServiceRequestEvt. It carries the request's id, so
 * the client can tell its own reply from others, the call's result under the key "result" and,
 * on failure, the exception.
 */
public class DTServiceRequestRepEvt extends ServiceRequestRepEvt {

    private static final String REQUEST_ID_KEY = "request_id";

    /** Travels in the event's table under REQUEST_ID_KEY. */
    private transient ObjectId _requestId;

    /**
     * Must stay the same on both ends, or serialized replies cannot be read.
     */
    static final long serialVersionUID = 1L;

    /** An empty reply, used as the expected reply type and to build a request. */
    public DTServiceRequestRepEvt() {
        super();
    }

    /** The reply to the given request, with the request's id. */
    public DTServiceRequestRepEvt(DTServiceRequestEvt request) {
        super();
        _requestId = request.getRequestId();
    }

    /** The id of the request answered, or null for an empty reply. */
    public ObjectId getRequestId() {
        return _requestId;
    }

    protected void updateHashtable() {
        super.updateHashtable();
        // Left out of the table when null, so an empty reply reads back with a null id.
        if (_requestId != null) {
            put(REQUEST_ID_KEY, _requestId);
        }
    }

    protected void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {
        // The base fields are restored first, and then the request id is read from the table.
        super.updateTransients();
        _requestId = (ObjectId) get(REQUEST_ID_KEY);
    }
}
