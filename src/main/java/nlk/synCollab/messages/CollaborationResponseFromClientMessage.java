package nlk.synCollab.messages;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.resio.LockToken;

/**
 * Message send by a client in a privilaged
 * state to indicate that a client will be granted
 * editing control or not.
 * 
 */
public class CollaborationResponseFromClientMessage extends Message
{
    //////////////////////////////////////////////////	
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////


    /**
     * @param requestId           identification for this request
     * @param cmapResId           resource id of concept map
     * @param lockHolderClientId  id of lock holding client
     * @param collabResponse      collaboration response
     */
    public CollaborationResponseFromClientMessage(ObjectId requestId,
                                                  ObjectId cmapResId,
                                                  ObjectId lockHolderClientId,
                                                  String collabResponse)
    {
        super(cmapResId,
              lockHolderClientId,
              TRANSIENT_VARIABLE_COUNT);

        if (requestId == null)
        {
            throw new NullPointerException("requestId");
        }

        if (collabResponse == null)
        {
            throw new NullPointerException("collabResponse");
        }

        _requestId = requestId;

        _collaborationResponse = collabResponse;
    }


    /**
     * Set lock holder client name.
     * <p>
     * @param lockHolderClientName    name of lock holding client
     */
    public void setLockHolderClientName(String lockHolderClientName)
    {
        _lockHolderClientName = lockHolderClientName;
    }


    /**
     * Set lock holder client RTP CNAME.
     * <p>
     * @param lockHolderClientRTPCName    client RTP CNAME of lock holding client
     */
    public void setLockHolderClientRTPCName(String lockHolderClientRTPCName)
    {
        _lockHolderClientRTPCName = lockHolderClientRTPCName;
    }


    /**
     * Set editing lock token.
     * <p>
     * @param lockToken      lock token for the session
     */
    public void setLockToken(LockToken lockToken)
    {
        _lockToken = lockToken;
    }


    /**
     * Get request id.
     * <p>
     * @return request id
     */
    public ObjectId getRequestId()
    {
        return _requestId;
    }


    /**
     * Get collaboration response.
     * <p>
     * @return collaboration response.
     */
    public String getCollaborationResponse()
    {
        return _collaborationResponse;
    }


    /**
     * Get lock holder client name.
     * <p>
     * @return lock holder client name
     */
    public String getLockHolderClientName()
    {
        return _lockHolderClientName;
    }


    /**
     * Get lock holder client RTP CNAME.
     * <p>
     * @return lock holder client RTP CNAME
     */
    public String getLockHolderClientRTPCName()
    {
        return _lockHolderClientRTPCName;
    }


    /**
     * Get lock token.
     * <p>
     * @return lock token
     */
    public LockToken getLockToken()
    {
        return _lockToken;
    }


    /**
     * @see Message#updateHashtable
     */
    public void updateHashtable()
    {
        super.updateHashtable();

        put(REQUEST_ID_KEY, _requestId);

        put(COLLABORATION_RESPONSE_KEY, _collaborationResponse);

        // The optional name and CNAME are written only when set; absent keys read back as null.
        if (_lockHolderClientName != null)
        {
            put(LOCK_HOLDER_CLIENT_NAME_KEY, _lockHolderClientName);
        }

        if (_lockHolderClientRTPCName != null)
        {
            put(LOCK_HOLDER_CLIENT_RTP_CNAME_KEY, _lockHolderClientRTPCName);
        }
    }


    /**
     * @see Message#updateTransients
     */
    public void updateTransients() throws IncompatibleVersionXcp,
                                          EssentialFieldMissingXcp,
                                          VersionMismatchXcp
    {
        super.updateTransients();

        _requestId = (ObjectId) get(REQUEST_ID_KEY);

        _collaborationResponse = (String) get(COLLABORATION_RESPONSE_KEY);

        _lockHolderClientName = (String) get(LOCK_HOLDER_CLIENT_NAME_KEY);

        _lockHolderClientRTPCName = (String) get(LOCK_HOLDER_CLIENT_RTP_CNAME_KEY);
    }


    //////////////////////////////////////////////////	
    ///////////////// private /////////////////////////
    //////////////////////////////////////////////////


    private transient ObjectId _requestId;

    private transient String _collaborationResponse;

    private transient String _lockHolderClientName;

    private transient String _lockHolderClientRTPCName;

    /**
     * The lock token is not transient and never put into the hashtable, so it travels by default
     * serialization alone.
     */
    private LockToken _lockToken;

    private static final String REQUEST_ID_KEY = "request_id";

    private static final  String  COLLABORATION_RESPONSE_KEY   = "collaboration_response";

    private static final  String  LOCK_HOLDER_CLIENT_NAME_KEY   = "lock_holder_client_name";

    private static final  String  LOCK_HOLDER_CLIENT_RTP_CNAME_KEY = "lock_holder_client_rtp_cname";

    /**
     * Counts the four hashtable-backed fields: request id, response, holder name and holder CNAME.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 4;

    private static final long serialVersionUID = -1513948595231103328L;
}
