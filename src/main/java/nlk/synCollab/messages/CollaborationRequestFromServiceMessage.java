package nlk.synCollab.messages;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Message to notify the client currently holding the editing 
 * control token about the servers request for connection 
 * between the session nodes.
 * 
 */
public class CollaborationRequestFromServiceMessage extends Message
{
    //////////////////////////////////////////////////	
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////

    /**
     * @param requestId                     the id of request
     * @param cmapResId                     the resource id of concept map
     * @param cmapName                      the name of the map
     * @param requestingClientId            the id of the node requesting connection
     * @param requestingClientName          the name of the node requesting connection
     */
    public CollaborationRequestFromServiceMessage(ObjectId requestId,
                                                  ObjectId cmapResId,
                                                  String cmapName,
                                                  ObjectId requestingClientId,
                                                  String requestingClientName)
    {
        // No client id is given at construction; it is set later through setLockHolderClientId.
        super(cmapResId,
              TRANSIENT_VARIABLE_COUNT);

        if (requestId == null)
        {
            throw new NullPointerException("requestId");
        }
        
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

        _requestId = requestId;
        
        _cmapName = cmapName;
        
        _requestingClientId = requestingClientId;
        
        _requestingClientName = requestingClientName;
    }


    /**
     * Set lock holder client id.
     * <p>
     * @param lockHolderClientId      the id of lock holding client
     */
    public void setLockHolderClientId(ObjectId lockHolderClientId)
    {
        if (lockHolderClientId == null)
        {
            throw new NullPointerException("lockHolderClientId");
        }

        // Replaces the inherited client id so the message reaches the current lock holder.
        _clientId = lockHolderClientId;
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
     * @see Message#updateHashtable
     */
    public void updateHashtable()
    {
        super.updateHashtable();

        put(CMAP_NAME_KEY, _cmapName);
        
        put(REQUESTING_CLIENT_ID_KEY, _requestingClientId);

        put(REQUESTING_CLIENT_NAME_KEY, _requestingClientName);

        // The request id is non-null after construction, but may be null after updateTransients,
        // so it is written only when present.
        if (_requestId != null)
        {
            put(REQUEST_ID_KEY, _requestId);
        }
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

        _requestId = (ObjectId) get(REQUEST_ID_KEY);
    }


    //////////////////////////////////////////////////	
    ///////////////// private /////////////////////////
    //////////////////////////////////////////////////


    private transient ObjectId _requestId;          // the id of the request
    
    private transient String _cmapName;             // the name of the map

    private transient ObjectId _requestingClientId; // the id of requesting client

    private transient String _requestingClientName; // the name of the node requesting connection

    private static final String REQUESTING_CLIENT_ID_KEY = "requesting_client_id";

    private static final String REQUESTING_CLIENT_NAME_KEY = "requesting_client_name";

    private static final String CMAP_NAME_KEY = "cmap_name";

    private static final String REQUEST_ID_KEY = "request_id";

    /**
     * Four transient fields: request id, map name, requesting id and requesting name.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 4;

    private static final long serialVersionUID = 3710789101371370220L;
}
