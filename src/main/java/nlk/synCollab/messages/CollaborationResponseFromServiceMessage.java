package nlk.synCollab.messages;

import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Message sent by the currently loaded
 * service instance to notify a client
 * of the requesting nodes connection.
 * 
 */
public class CollaborationResponseFromServiceMessage extends Message
{
    //////////////////////////////////////////////////	
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////


    /**
     * Collaboration response constructor.
     * <p>
     * @param cmapResId           the resource id of concept map
     * @param lockHolderClientId  the id of lock holding client
     * @param collabResponse      the collaboration response
     */
    public CollaborationResponseFromServiceMessage(ObjectId cmapResId,
                                                   ObjectId lockHolderClientId,
                                                   String collabResponse)
    {
        // The response is required; the session client table is optional and set later.
        super(cmapResId,
              lockHolderClientId,
              TRANSIENT_VARIABLE_COUNT);

        if (collabResponse == null)
        {
            throw new NullPointerException("collabResponse");
        }

        _collaborationResponse = collabResponse;
    }


    /**
     * Set session clients.
     * <p>
     * @param clients the clients in the session
     */
    public void setSessionClients(ExtHashtable clients)
    {
        _sessionClients = clients;
    }


    /**
     * Get collaboration response.
     * <p>
     * @return the collaboration response.
     */
    public String getCollaborationResponse()
    {
        return _collaborationResponse;
    }


    /**
     * Get session clients.
     * <p>
     * @return the clients in the session
     */
    public ExtHashtable getSessionClients()
    {
        return _sessionClients;
    }


    /**
     * @see Message#updateHashtable
     */
    public void updateHashtable()
    {
        super.updateHashtable();
        
        put(COLLABORATION_RESPONSE_KEY, _collaborationResponse);

        // The client table is written only when set, so a reader gets null when none was sent.
        if (_sessionClients != null)
        {
            put(SESSION_CLIENTS_KEY, _sessionClients);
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

        _collaborationResponse = (String) get(COLLABORATION_RESPONSE_KEY);

        _sessionClients = (ExtHashtable) get(SESSION_CLIENTS_KEY);
    }


    //////////////////////////////////////////////////	
    ///////////////// private /////////////////////////
    //////////////////////////////////////////////////


    private transient String _collaborationResponse;

    private transient ExtHashtable _sessionClients;

    private static final String COLLABORATION_RESPONSE_KEY = "collaboration_response";

    private static final String SESSION_CLIENTS_KEY = "session_clients";

    /**
     * Two transient fields, the response and the optional client table.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 2;

    private static final long serialVersionUID = 9117897501230374354L;
}
