package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * Messages sent to other clients in the same session notifying
 * that a client has left the session.
 * <p>
 * @exclude
 */
public class ClientLeftSessionMessage extends Message
{
    //////////////////////////////////////////////////	
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////

    /**
     * @param cmapResId            the concept map resource id
     * @param clientId             the id of client leaving napsnet collab. session
     * @param clientName           client name
     */
    public ClientLeftSessionMessage(ObjectId cmapResId,
                                    ObjectId clientId,
                                    String clientName)
    {
        super(cmapResId,
              clientId,
              TRANSIENT_VARIABLE_COUNT);
        
        // A null name is accepted here without a check.
        _clientName = clientName;
    }


    /**
     * Get client name.
     * <p>
     * @return the name of the client
     */
    public String getClientName()
    {
        return _clientName;
    }


    //////////////////////////////////////////////////	
    ///////////////// private /////////////////////////
    //////////////////////////////////////////////////


    private String _clientName = null;

    /**
     * The name is not transient and not written to the hashtable, so it is carried by default
     * serialization instead.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 0;

    private static final long serialVersionUID = 4065023686851142662L;
}
