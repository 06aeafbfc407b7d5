package nlk.synCollab.messages;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Message to notify the client currently holding the editing 
 * control token about another client's request for 
 * collaboration.
 * 
 */
public class CollaborationRequestFromClientMessage extends Message
{
    //////////////////////////////////////////////////	
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////


    /**
     * @param cmapResId                     resource id of concept map
     * @param cmapName                      name of map
     * @param lockHolderClientId            id of lock holding client
     * @param requestingClientId            id of requesting client
     * @param requestingClientName          name of requesting client
     * @param requestingClientRTPCName      client RTP CNAME of collaboration requestor
     */
    public CollaborationRequestFromClientMessage(ObjectId cmapResId,
                                                 String cmapName,
                                                 ObjectId lockHolderClientId,
                                                 ObjectId requestingClientId,
                                                 String requestingClientName,
                                                 String requestingClientRTPCName)
    {
        // The lock holder is the message's client id, so the request is addressed to the token
        // holder rather than the requester.
        super(cmapResId,
              lockHolderClientId,
              TRANSIENT_VARIABLE_COUNT);

        if (cmapName == null)
        {
            throw new NullPointerException("cmapName");
        }

        if (requestingClientId == null)
        {
            throw new NullPointerException("requestingClientId");
        }

        if (requestingClientName == null)
        {
            throw new NullPointerException("requestingClientName");
        }

        if (requestingClientRTPCName == null)
        {
            throw new NullPointerException("requestingClientRTPCName");
        }

        _cmapName = cmapName;

        _requestingClientId = requestingClientId;

        _requestingClientName = requestingClientName;

        _requestingClientRTPCName = requestingClientRTPCName;
    }


    /**
     * Set lock holder client id.
     * <p>
     * @param lockHolderClientId      id of lock holding client
     */
    public void setLockHolderClientId(ObjectId lockHolderClientId)
    {
        if (lockHolderClientId == null)
        {
            throw new NullPointerException("lockHolderClientId");
        }

        // Overwrites the inherited client id, changing the message's addressee; null is rejected
        // to keep the id set.
        _clientId = lockHolderClientId;
    }


    /**
     * Get map name.
     * <p>
     * @return map name
     */
    public String getMapName()
    {
        return _cmapName;
    }


    /**
     * Get requesting client id.
     * <p>
     * @return requesting client id
     */
    public ObjectId getRequestingClientId()
    {
        return _requestingClientId;
    }


    /**
     * Get requesting client name.
     * <p>
     * @return requesting client name
     */
    public String getRequestingClientName()
    {
        return _requestingClientName;
    }


    /**
     * Get client RTP CNAME of the requesting client.
     * <p>
     * @return client RTP CNAME
     */
    public String getRequestingClientRTPCName()
    {
        return _requestingClientRTPCName;
    }


    /**
     * @see Message#updateHashtable
     */
    public void updateHashtable()
    {
        super.updateHashtable();

        put(CMAP_NAME_KEY, _cmapName);

        put(REQUESTING_CLIENT_ID_KEY, _requestingClientId);

        put(REQUESTING_CLIENT_NAME_KEY, _requestingClientName);

        put(REQUESTING_CLIENT_RTP_CNAME_KEY, _requestingClientRTPCName);
    }


    /**
     * @see Message#updateTransients
     */
    public void updateTransients() throws EssentialFieldMissingXcp,
                                          IncompatibleVersionXcp,
                                          VersionMismatchXcp 
    {
        super.updateTransients();

        _cmapName = (String) get(CMAP_NAME_KEY);
        
        _requestingClientId = (ObjectId) get(REQUESTING_CLIENT_ID_KEY);

        _requestingClientName = (String) get(REQUESTING_CLIENT_NAME_KEY);

        _requestingClientRTPCName = (String) get(REQUESTING_CLIENT_RTP_CNAME_KEY);
    }


    //////////////////////////////////////////////////	
    ///////////////// private /////////////////////////
    //////////////////////////////////////////////////


    private transient String _cmapName;

    private transient ObjectId _requestingClientId;

    private transient String _requestingClientName;

    private transient String _requestingClientRTPCName;

    /**
     * These key strings form the wire format, and a sender and receiver must agree on them.
     */
    private static final String REQUESTING_CLIENT_ID_KEY = "requesting_client_id";

    private static final String REQUESTING_CLIENT_NAME_KEY = "requesting_client_name";

    private static final String REQUESTING_CLIENT_RTP_CNAME_KEY = "requesting_client_rtp_cname";

    private static final String CMAP_NAME_KEY = "cmap_name";

    /**
     * Four transient fields: map name, requesting id, requesting name and RTP CNAME.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 4;

    private static final long serialVersionUID = -4869674686926669570L;
}
