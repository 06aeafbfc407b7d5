package nlk.synCollab.service;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.event.serviceRequest.ServiceRequestRepEvt;
import nlk.event.synCollab.CollaborationRequestFromServiceEvt;
import nlk.exception.resio.ResioXcp;
import nlk.resio.LockInfo;
import nlk.resio.LockToken;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;
import nlk.synCollab.messages.CollaborationRequestFromClientMessage;
import nlk.synCollab.messages.CollaborationRequestFromServiceMessage;
import nlk.synCollab.messages.CollaborationResponseFromClientMessage;
import nlk.synCollab.messages.CollaborationResponseFromServiceMessage;
import nlk.synCollab.utils.CollaborationUtils;

/**
 * The CollaborationService is responsible for handling collaboration requests from Collaboration Clients
 * (Cmap Tools executing collaboration) and managing the collaboration sessions
 * (CollaborativeSessions).
 *
 */
public class CollaborationService extends Service
{
 // Flag to control whether or not this service is running
    private boolean _running = false;

 // Flag to control whether or not this service is initialized
    private boolean _initialized = false;

 // The IP address of this host as retrieved at initialization
    private String _serverIPAddress;

 // The ID of the server running this service
    private ObjectId _serverId;

 // The ID of this service
    private ObjectId _collaborationServiceId;

 // The PrivServer that provides access to the data model.
    private PrivServer _privServer;

 // Contains all Collaborative Sessions that are currently running.
    private Hashtable _sessions = new Hashtable();

 // Contains the LockTokens that are being held by the collaboration service.
    private Hashtable _mapLockTokens = new Hashtable();

 // Collaboration requests waiting in the server collaboration service.
 // Key and element are the request id, which also serves as the sync object.
    private Hashtable _collaborationRequests = new Hashtable();

 // Collaboration replies obtained from clients of the server collaboration service.
 //  Key is the sync object id. Element is the client's reply.
    private Hashtable _collaborationReplies = new Hashtable();

 /**
  * The max number of users allowed in a collaboration, computed from a percentage of the max total number of clients
  * the server will accept (see {@link PrivServer#getConcurrentClientLimit()}).
  */
    private int _maxCollaborationClients = -1;

   // The number of active collaboration clients, the ones who share maps in collaboration sessions
    private int _collaborationClients = 0;

 // The collaborative capabilities that this service is able to provide to CmapTools editors.
    private Hashtable _collaborativeCapabilities;

 // The timeout from when a Collaboration Service requests a CmapTools App Client to collaborate
    private static final int REQUESTING_CLIENT_TIMEOUT = 45000;

 // settings key enabling the audio capability
    private static final String COLLABORATION_AUDIO_KEY = "collaboration.audio";
 // settings key name
    private static final String COLLABORATION_MAX_CLIENTS_KEY = "collaboration.max.clients";

    /*
     * -------------------------------------------------------------------
     * Public or protected methods
     * -------------------------------------------------------------------
     */


    /**
     * Initializes this service. Does nothing if already initialized.
     * @return true once initialized.
     */
    public synchronized boolean init()
    {
        if (!_initialized)
        {
            // Get the Private Server
            _privServer = PrivServer.getPrivServer();

            // Create the collaboration service id
            _collaborationServiceId = new ObjectId();

            // Get the ID of this server
            _serverId = _privServer.getServerId();

            // Launch the update poll thread
            // 5 seconds to millis
            Timer accessUpdateTimer = new Timer();
            // Runs every 5000 ms starting at once, on a new non-daemon Timer each time init
            // succeeds; the task keeps the collaboration locks fresh while any token is held.
            accessUpdateTimer.schedule(new UpdateAccessTimeTask(), 0, 5000);

            // Get the IP Address of this host
            try
            {
                _serverIPAddress = java.net.InetAddress.getLocalHost().getHostAddress();
            }
            catch (Exception xcp)
            {
                System.out.println("CollaborationService::runService: Exception while getting host address" + (xcp.getMessage() != null ? ": " + xcp.getMessage() : "."));
                System.out.println("CollaborationService::runService: Assuming 127.0.0.1");
                // Falls back to the loopback address when the local host name cannot be resolved.
                _serverIPAddress = "127.0.0.1";
            }

                    // retrieve this service's collaborative capabilities
            _collaborativeCapabilities = nlk.synCollab.utils.CollaborationUtils.getCollaborativeCapabilities();

            String isAudioEnabled = (String)PrivServer.getAppSettings().get(COLLABORATION_AUDIO_KEY);
            System.out.println("CollaborationService::initService: audio " + isAudioEnabled);

            // Audio is offered only when the setting is exactly "enabled", ignoring case; a
            // missing key removes it as well.
            if ((isAudioEnabled == null) || (!isAudioEnabled.equalsIgnoreCase("enabled")))
            {
                // the requested capability depends upon the existence of an enabling key/value
                // in the application settings
                _collaborativeCapabilities.remove("audio");
            }

            final Object maxCollaborationClients = PrivServer.getAppSettings().get(COLLABORATION_MAX_CLIENTS_KEY);

            if (maxCollaborationClients != null) {
                try {
                    // The setting is a percentage of the server's concurrent client limit, e.g.
                    // limit 200 and setting "25" gives (int)(200 * 0.25) = 50. Dividing by 100.0
                    // keeps the fraction; integer division would make every value below 100 yield
                    // 0.
                    _maxCollaborationClients =
                            (int) (PrivServer.getPrivServer().getConcurrentClientLimit()
                                    * (Integer.parseInt((String) maxCollaborationClients) / 100.0));
                } catch (final NumberFormatException xcp) {
                    // A non-numeric setting falls through to the 80% default below. A negative
                    // percentage also ends below zero and takes the default.
                    _maxCollaborationClients = -1;
                }
            }

            // Also covers a missing setting. Note a setting of "0" gives 0, which is not below
            // zero, and the check in handleCollaborationRequest treats 0 as no limit.
            if (_maxCollaborationClients < 0) {
                // Default is 80% of the client limit, e.g. limit 200 gives 160.
                _maxCollaborationClients =
                        (int) (PrivServer.getPrivServer().getConcurrentClientLimit() * .80);
            }
            System.out.println("CollaborationService::initService: maxClients " + _maxCollaborationClients);

            _initialized = true;
        }

        return _initialized;
    }

    /**
     * Wrapper for init to work with legacy service loading system.
     */
    @Override
    public synchronized boolean initService() {
        if (this.init()) {
            return this.startService();
        }
        return false;
    }


    /**
     * Starts the service.
     * @return true
     */
    public synchronized boolean startService()
    {
        _running = true;
        return true;
    }

    /**
     * Stops the service and closes all sessions.
     * @return true
     */
    public synchronized boolean stopService()
    {
        _running = false;
        // The client count is reset rather than decremented per client, since all sessions are
        // being closed.
        _collaborationClients = 0;

        // close all sessions
        Enumeration sessions = _sessions.elements();
        // Sessions are copied into a Vector before stopping them, so stopSession can change
        // _sessions without breaking the enumeration.
        Vector vSessions = new Vector();
        while(sessions.hasMoreElements())
        {
            vSessions.add(sessions.nextElement());
        }
        for(int i = 0; i < vSessions.size(); i++)
        {
            CollaborativeSession session = (CollaborativeSession)vSessions.elementAt(i);
            try {
                // Each session is stopped on its own; one failure is printed and the rest are
                // still stopped.
                session.stopSession();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return true;
    }

    /**
     * Stops and then starts the service.
     */
    synchronized public void restartService()
    {
        if(stopService())
        {
            if(startService())
            {
                return;
            }
            throw new RuntimeException("Could not start service");
        }
        throw new RuntimeException("Could not stop service");
    }

    /**
     * Returns whether stopping the service now is safe.
     * Return true because we just close sessions.
     */
    public boolean okToStopService()
    {
        // Stops the service as a side effect of asking, so calling this is not a read-only check.
        return stopService();
    }

    /**
     * Returns the name of the service.
     */
    public String getServiceName()
    {
        return "CollaborationService";
    }

    /**
     * Returns the attributes of the service.
     */
    public Hashtable getAttributes()
    {
        // not implemented
        return null;
    }

    /**
     * Returns the type of the service.
     */
    public String getServiceType()
    {
        // not implemented
        return null;
    }

    /*
     * -------------------------------------------------------------------
     * Request Methods
     * -------------------------------------------------------------------
     */

    /**
     * Used for service specific requests
     */
    public Serializable requestToService(Serializable request, boolean isLocalRequest)
    {
        // Any ServiceRequest that reaches a running service is answered with error code 49 naming
        // the parameter's class; when stopped, or for other request types, null is returned.
        if (_running && request instanceof ServiceRequest)
        {
            ServiceRequest serviceRequest = (ServiceRequest) request;
            Object servReqEvt = serviceRequest.getServiceParam(); // this is the actual class...

            // if we end up here what we have returned is that the request is not implemented
            ServiceRequestRepEvt repEvt = new ServiceRequestRepEvt();
            // servReqEvt is dereferenced here, so a request with a null service parameter throws.
            repEvt._exception = new ResioXcp(ResioXcp.FUNCTION_NOT_IMPLEMENTED,
                    getServiceName() + ":" + servReqEvt.getClass().getName());
            return repEvt;
        }
        return null;
    }

    /**
     * Responds to a client's request to start a connection wit this service
     */
    public void handleRequest(CommHelper commHelper, boolean isLocalRequest)
    {

        String methodName = "CollaborationService::handleRequest";

        // If we are running
        if (_running)
        {
            // create the CollaborationClientHandler
            new CollaborationClientHandler(commHelper, this);
        }
        // With errors in start service, this can actually get hit, so we need extra logic here
        else
        {
            System.out.println(methodName + " Connection Rejected: Service is not running");
            // Rejected connections are closed at once so the client does not hang on an unanswered
            // socket.
            commHelper.closeConnection();
        }
    }

    /**
     * Removes the CollaborationClienHandler from the specified session
     */
    public void removeClientHandlerFromSession(ObjectId cmapId, ObjectId clientId)
    {
        if (cmapId == null || clientId == null)
        {
            // nothing to do
            return;
        }

        // retrieve session
        CollaborativeSession session = (CollaborativeSession) _sessions.get(cmapId);

        // Ignores clients that are not part of the session, so a repeated or stray removal does
        // nothing.
        if (session != null && session.isClientPartOfSession(clientId))
        {
            session.removeConnection(clientId);
        }
    }

    /**
     * Returns the CollaborativeSession for the specified cmap id or null if one doesn't exist.
     * @param resId
     */
    public CollaborativeSession getCollaborativeSession(ObjectId resId) {
        return (CollaborativeSession) _sessions.get(resId);
    }

    /**
     * Returns true if this service holds the lock on the map for its CollaborativeSession and the
     * client is part of that session (it may save the map the session shares).
     */
    public boolean holdsLockForSessionOf(ObjectId cmapId, ObjectId clientId) {
        CollaborativeSession session = getCollaborativeSession(cmapId);
        LockInfo holder = _privServer.getResourceLockManager().getLockHeldByOther(_serverId, cmapId, null);
        return session != null && session.isClientPartOfSession(clientId) && holder != null
            && _collaborationServiceId.equals(holder.getClientId());
    }

    /**
     * Returns a list containing all of the CollaborativeSessions that are currently running.
     */
    public Enumeration getAllCollaborativeSessions() {
        return _sessions.elements();
    }

    /**
     * Returns true if this service has the given CMapTools Collaborative Capability.
     * The list of Collaborative Capabilities exposed by a ResourceService are used
     * by CmapTools editors to display UI cues - such as greying out buttons for
     * unavailable capabilities (e.g. disables audio buttons if _collaborativeCapabilities
     * does not contain COLLABORATION_AUDIO).
     * See nlk.synCollab.utils.CollaborationUtils for a list of possible capabilities.
     * Note that some capabilities may depend upon the existence of a property in the shared settings (e.g.
     * COLLABORATION_AUDIO depends upon the existence of an enabling key/value in the application settings)
     */
    public boolean hasCollaborativeCapability(String capability) {
        // Hashtable.contains checks values, not keys, so capabilities are matched against the
        // table's values.
        return _collaborativeCapabilities.contains(capability);
    }

    /**
     * Returns a Hashtable that contains all the Collaborative Capabilities of this
     * service
     */
    public Hashtable getCollaborativeCapabilities() {
        return _collaborativeCapabilities;
    }
    /*
     * -------------------------------------------------------------------
     * Collaboration Methods
     * -------------------------------------------------------------------
     */

    /**
     * Handles a CollaborationRequestFromClientMessage
     */
    protected void handleCollaborationRequest(CollaborationClientHandler client, CollaborationRequestFromClientMessage clientRequest)
    {
        String methodName = "CollaborationService::handleCollaborationRequest";

        synchronized (this) {
            // test if too many collaboration clients
            if(_maxCollaborationClients > 0 && _collaborationClients >= _maxCollaborationClients)
            {
                System.out.println(methodName + ": Sending COLLABORATION_DENIED. Too many collaboration clients.");
                // too many client, sending denial and breaking the connection.
                CollaborationResponseFromServiceMessage msg =
                        new CollaborationResponseFromServiceMessage(clientRequest.getCmapResId(), clientRequest.getClientId(), "collaboration_denied");
                client.sendMessage(msg);
                client.stopThread();
                return;
            }
        }

        // The request carries this service's own id as the client id when the map is already in a
        // session; in that case the request goes straight to the session master's connection
        // instead of through the PrivServer event queue.
        boolean sessionAlreadyStarted = clientRequest.getClientId().equals(_collaborationServiceId);
        if (sessionAlreadyStarted)
        {
            // Assumes a session exists for the map whenever the client id equals this service's
            // id; no session here throws a NullPointerException.
            CollaborativeSession session = (CollaborativeSession) _sessions.get(clientRequest.getCmapResId());
            // this client is already in the session so let's grab the current lock holder's id so we can
            // add that info into the request
            clientRequest.setLockHolderClientId(session.getSessionMasterId());
        }

        ObjectId requestId = new ObjectId();

        // Registered before the request is sent out so a fast reply from the asked client is not
        // discarded by storeCollaborationResponse.
        _collaborationRequests.put(requestId, requestId);

        CollaborationRequestFromServiceMessage serviceRequestMsg
                = new CollaborationRequestFromServiceMessage(requestId, clientRequest.getCmapResId(),
                                                                     clientRequest.getMapName(), clientRequest.getRequestingClientId(),
                                                                     clientRequest.getRequestingClientName());

        if (sessionAlreadyStarted)
        {
            // session already started: send the request directly to the session master's connection
            CollaborativeSession session = (CollaborativeSession) _sessions.get(clientRequest.getCmapResId());
            CollaborationClientHandler handler = session.getCollaborationClientHandler(session.getSessionMasterId());
            handler.sendMessage(serviceRequestMsg);
        }
        else
        {
            // create collaboration request event
            CollaborationRequestFromServiceEvt serviceRequestEvt
                    = new CollaborationRequestFromServiceEvt(_serverId, _collaborationServiceId, serviceRequestMsg);

            // adds the collaborate event to the priv server's event queue
            try
            {
                // A failure to queue the event is only printed; the caller then waits out the full
                // timeout and receives "timeout".
                _privServer.addMessage(clientRequest.getClientId(), serviceRequestEvt);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // wait for the reply or the timeout
        String answer;
        // The request id doubles as the monitor: storeCollaborationResponse locks the same object
        // before storing a reply and notifying, so a reply cannot slip in between the wait ending
        // and the cleanup below.
        synchronized (requestId)
        {
            try
            {
                // Wakes after at most REQUESTING_CLIENT_TIMEOUT (45 s) even with no notify; an
                // interrupt is swallowed and treated like a timeout, so a missing reply always
                // ends in "timeout".
                requestId.wait(REQUESTING_CLIENT_TIMEOUT);
            }
            catch (InterruptedException e)
            {

            }
            // make sure the request id's are removed from the map
            _collaborationRequests.remove(requestId);
            // Removing the id from _collaborationRequests first means any late reply finds no key
            // and is dropped, so _collaborationReplies never keeps an entry for a request nobody
            // waits on.
            answer = (String) _collaborationReplies.remove(requestId);
        }

        // if answer is null, then timeout occurred
        if (answer == null)
        {
            answer = "timeout";
        }
        CollaborationResponseFromServiceMessage msg
                = new CollaborationResponseFromServiceMessage(clientRequest.getCmapResId(), clientRequest.getClientId(), answer);

        // add client to collaborative session
        if (answer.equals("collaboration_accepted"))
        {
            // build list of current clients that are part of the session right now before adding our new one
            CollaborativeSession session = (CollaborativeSession) _sessions.get(clientRequest.getCmapResId());
            // Taken before addConnection so the list holds only the clients already in the
            // session, not the new one.
            msg.setSessionClients(session.getSessionClientInfos());

            client.sendMessage(msg);
            session.addConnection(client);
        }
        else
        {
            client.sendMessage(msg);
            client.stopThread();
        }
    }

    /**
     * Handles a CollaborationResponseFromClientMessage
     */
    protected void handleCollaborationResponse(CollaborationClientHandler clientHandler,
                                                   CollaborationResponseFromClientMessage msg)
    {

        String methodName = "CollaborationService::handleCollaborationReplyFromClient";
        ObjectId cmapResId = clientHandler.getCmapResId();

        // if client accepts
        if (msg.getCollaborationResponse().equals("collaboration_accepted"))
        {
            // if collaborative session does not exist for that map, create it
            if (_sessions.get(cmapResId) == null)
            {
                // store the lock token and create the collaborative session
                try
                {
                    storeLockToken(cmapResId, msg.getLockToken());
                    CollaborativeSession session = createCollaborativeSession(cmapResId, clientHandler.getClientId());
                    session.addConnection(clientHandler);
                }
                catch (Exception e)
                {
                    // Undoes a partial setup: the stored token is released and any registered
                    // session dropped. closeSession throws if no token was stored, which would
                    // escape this handler.
                    closeSession(cmapResId);
                    e.printStackTrace();
                    return;
                }
            }
        }

        // Runs for every answer, accepted or not, so the waiting request in
        // handleCollaborationRequest is woken.
        storeCollaborationResponse(msg.getRequestId(), msg.getCollaborationResponse());
    }

    /**
     * Stores a client's reply to a pending collaboration request and wakes up the waiting request.
     */
    protected void storeCollaborationResponse(ObjectId requestId, String response) {
        // if key does not exist, then just return...we won't accept answers for elements that aren't expecting it
        Object synchObj = _collaborationRequests.get(requestId);
        if (synchObj == null) {
            return;
        }
        // remove the key and reply if it exists
        synchronized (synchObj) {
            // Checked again under the lock because the waiting request may have timed out and
            // removed the id between the unsynchronized get above and this point; without it a
            // late reply would be stored and never removed.
            if (_collaborationRequests.remove(requestId) == null) {
                return;
            }

            _collaborationReplies.put(requestId, response);

            // A single waiter exists per request id, so notify rather than notifyAll is enough.
            synchObj.notify();
        }
    }

    /**
     * Closes the collaborative session with the given map id
     */
    protected void closeSession(ObjectId cmapId)
    {
        // The lock token must be present; if none was stored the session is still removed but a
        // NullPointerException is thrown after it.
        _sessions.remove(cmapId);
        LockToken tokenToRelease = (LockToken) _mapLockTokens.remove(cmapId);
        if (tokenToRelease != null)
        {
            _privServer.getResourceLockManager().removeLock(tokenToRelease);
        }
        else
        {
            throw new NullPointerException("CollaborationService :: The service does not have the lock token expected to be released.");
        }
    }

    /*
     * -------------------------------------------------------------------
     * Private or helper methods
     * -------------------------------------------------------------------
     */
    /**
     * Creates a CollaborativeSession and registers it for the given map id.
     */
    private CollaborativeSession createCollaborativeSession(ObjectId cmapId, ObjectId lockHolderClientId)
    {
        String methodName = "CollaborationService::createCollaborativeSession";
        CollaborativeSession session = new CollaborativeSession(this, cmapId, lockHolderClientId);
        _sessions.put(cmapId, session);
        return session;
    }

    /**
     * Stores a LockToken for a given cmapId
     */
    private void storeLockToken(ObjectId cmapId, LockToken lockToken)
    {
        _mapLockTokens.put(cmapId, lockToken);
    }

    /** A polling class responsible for maintaining the collaboration lock
     * on all maps that are currently in collaboration.
     */
    private class UpdateAccessTimeTask extends TimerTask
    {
        public UpdateAccessTimeTask()
        {
        }

        /** Update the access time for all lock tokens that are assigned
         * to the collaboration service. If there are none, then do nothing.
         */
        public void run()
        {
            // No lock tokens means no map in collaboration, so the lock manager is not touched.
            if (!_mapLockTokens.isEmpty())
            {
                // One call refreshes every lock held under this service's id, not each token
                // separately.
                _privServer.getResourceLockManager().updatePollTime(_collaborationServiceId);
            }
        }
    }

    /**
     * Basic methods to get information.
     */
    public PrivServer getPrivServer()
    {
        return _privServer;
    }

    public synchronized void incrementActiveClients()
    {
        _collaborationClients++;
    }

    public synchronized void decrementActiveClients()
    {
        _collaborationClients--;
    }
}
