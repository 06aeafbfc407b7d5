package nlk.synCollab.messages;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.synCollab.common.ClientSessionInfo;

/**
 * Messages sent to other clients in the same session notifying
 * that a new client has joined the session.
 *
 * 
 */
public class ClientJoinedSessionMessage extends Message
{
    //////////////////////////////////////////////////	
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////

    /**
     * @param cmapResId           the concept map resource id
     * @param clientInfo          information on the new client
     */
    public ClientJoinedSessionMessage(ObjectId cmapResId,
                                      ClientSessionInfo clientInfo)
    {
        // This constructor passes no client id, unlike most sibling messages.
        super(cmapResId,
              TRANSIENT_VARIABLE_COUNT);

        if (clientInfo == null)
        {
            throw new NullPointerException("clientInfo");
        }
        
        _clientInfo = clientInfo;
    }


    /**
     * Get client session information.
     * <p>
     * @return client session information
     */
    public ClientSessionInfo getSessionClientInfo()
    {
        return _clientInfo;
    }


    /**
     * @see Message#updateHashtable
     */
    public void updateHashtable()
    {
        super.updateHashtable();

        // Client info travels only through this key and is restored in updateTransients.
        put(COLLABORATIVE_SESSION_CLIENT_INFO_KEY, _clientInfo);
    }


    /**
     * @see Message#updateTransients
     */
    public void updateTransients() throws EssentialFieldMissingXcp,
                                          IncompatibleVersionXcp,
                                          VersionMismatchXcp 
    {
        super.updateTransients();

        // The cast fails with ClassCastException if the stored value is of another type.
        _clientInfo = (ClientSessionInfo) get(COLLABORATIVE_SESSION_CLIENT_INFO_KEY);
    }


    //////////////////////////////////////////////////////////////
    //////////////////// private /////////////////////////////////
    //////////////////////////////////////////////////////////////


    private transient ClientSessionInfo _clientInfo;

    private static final String COLLABORATIVE_SESSION_CLIENT_INFO_KEY = "collaborative_session_client_info";

    private static final int TRANSIENT_VARIABLE_COUNT = 1;

    private static final long serialVersionUID = -5040131437236132023L;
}
