package nlk.synCollab.service;

import edu.cyverix.io.CommException;
import edu.cyverix.io.CommHelper;

import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import nlk.base.ObjectId;
import nlk.exception.SerByteArrayDeserializationXcp;
import nlk.synCollab.common.ClientSessionInfo;
import nlk.synCollab.common.ExtSerByteArray;
import nlk.synCollab.messages.AbortCollaborationRequestMessage;
import nlk.synCollab.messages.ActionMessage;
import nlk.synCollab.messages.ChatMessage;
import nlk.synCollab.messages.ClientJoinedSessionMessage;
import nlk.synCollab.messages.ClientLeftSessionMessage;
import nlk.synCollab.messages.CollaborationRequestFromClientMessage;
import nlk.synCollab.messages.CollaborationResponseFromClientMessage;
import nlk.synCollab.messages.EstimateBandwidthMessage;
import nlk.synCollab.messages.EstimateLatencyMessage;
import nlk.synCollab.messages.IncrementedBandwidthMessage;
import nlk.synCollab.messages.MapClosedMessage;
import nlk.synCollab.messages.Message;
import nlk.synCollab.messages.SendMapToClientMessage;
import nlk.synCollab.utils.CollaborationUtils;
import nlk.util.storableEvents.EntityModifiedAction;

/**
 * This class is responsible for managing communication with a client that is
 * participating in a collaborative session. Each instance of this class is
 * associated with a server-side connection of a particular client to the server
 * and runs in a dedicated thread. That is, if a server accepts N connections
 * from (from N different clients) then N instances of this class are instantiated
 *
 */
public class CollaborationClientHandler extends Thread
{
    public CollaborationClientHandler ( CommHelper commHelper, CollaborationService service )
    {
        if ( commHelper == null ) {
            throw new NullPointerException ( "commHelper" );
        }

        if ( service == null ) {
            throw new NullPointerException ( "service" );
        }

        _commHelper = commHelper;

        try {
            // Disables Nagle's algorithm so small messages are not held back for coalescing. A
            // failure is only logged and the handler continues.
            _commHelper.getSocket().setTcpNoDelay ( true );
        } catch (SocketException socketXcp) {
            System.out.println ( "CollaborationClientHandler::CollaborationClientHandler: Exception while setting socket's TCP No Delay property." );
        }

        _service = service;

        _incrementBandwidth = false;

        // name of the thread
        setName ( "CollaborationClientHandler" );
        // The thread starts as the last step, so every field must be assigned above this call.
        // Field initializers have already run by this point.
        start ();
    }

    public void run () {
        // verify that the client is compatible in terms of collaborative usage,
        // given that both the CMap and the collaborative module were started.
        try {
            String versionStr = (String) _commHelper.receiveObject ();

            String responseMsg = CollaborationUtils.
                getVersionResponseMessage ( versionStr,
                                            _service.getCollaborativeCapabilities () );

            // The response goes out before the compatibility check, so an incompatible client
            // still learns the outcome.
            _commHelper.sendObject ( responseMsg );

            if (CollaborationUtils.isCompatible(responseMsg) == false) {
                handleIncompatibleClient ( versionStr );
                return;
            }

            _usageVersionNumber = CollaborationUtils.getVersionNumberFromResponse(responseMsg);
			System.out.println("LT-CollaborationClientHandler: usageVerNum=" +_usageVersionNumber);

        } catch (Exception e) {
            System.out.println ( "CollaborationClientHandler::run: Exception while verifying client compatibility." );
            e.printStackTrace ();
            // At this point no identity is known yet, so removal is requested with null map and
            // client ids.
            handleClientConnectionLost ();
            return;
        }

        // estimate data rate (actions/sec & actions size/sec) sent by this client
        _sentMovementMessagesTimer = new Timer ();
        // Fires immediately and then every 10000 ms. Each run folds the counts gathered since the
        // previous run into the running values.
        _sentMovementMessagesTimer.schedule ( new SentDataRateTask (), 0, 10000 /*ms*/);

        // Ends once stopThread clears _run, which happens on any receive or processing failure
        // through handleClientConnectionLost.
        while ( _run ) {
            try {
                Object o = _commHelper.receiveObject ();

                Message msg = null;

                if (o instanceof ExtSerByteArray)
                {
                    ExtSerByteArray byteArray = (ExtSerByteArray)o;

                    // if the message byte array could be deserialized in this machine that will work,
                    // otherwise we will need to check whether the packet is one that must be
                    // directly sent to all the clients participating in the collaborative
                    // session
                    try
                    {
                        Object deserializedMsg = byteArray.getDeserializedObject ();

                        msg = (Message) deserializedMsg;
                    }
                    catch (SerByteArrayDeserializationXcp serXcp)
                    {
                        // Only ActionMessage and SendMapToClientMessage arrays are forwarded raw.
                        // Other undeserializable types are dropped, because msg stays null.
                        // Forwarded arrays skip manageMessage, so no data-rate or estimation work
                        // is done for them.
                        System.out.println ( "CollaborationClientHandler::run: Deserialization exception" );
                        serXcp.getOriginalXcp ().printStackTrace ();
                        // if it is an action packet, do not serialize it again and send
                        // it as it is to all the clients that participate in the session
                        if ( byteArray.getObjectType ().equalsIgnoreCase (
                            "nlk.synCollab.messages.ActionMessage" )
                           ||
                           byteArray.getObjectType ().equalsIgnoreCase (
                            "nlk.synCollab.messages.SendMapToClientMessage" ) )
                        {
                            // no need to perform handling of this message - simply enqueue
                            // it on the CollaborativeSession queue, for further processing from
                            // that thread
                            sendObjectToSession ( byteArray );
                        }
                    }
                } else {
                    // An object that is not a Message throws ClassCastException and disconnects
                    // the client.
                    msg = (Message) o;
                }           
                
                
                // The arrival time is stamped before dispatch, so the measured server processing
                // delay includes manageMessage.
                if ( msg != null ) {
                    // if we have just received a latency estimation message,
                    // initialize its service arrival time (when it arrived at the
                    // server) in order to calculate the server processing delay
                    if ( msg instanceof EstimateLatencyMessage){
                        ((EstimateLatencyMessage)msg).setServiceArrivalTime(System.currentTimeMillis());
                    }

                    manageMessage ( msg );
                }
            }
            catch (Exception e) {
                System.out.println ( "CollaborationClientHandler::run: Exception while receiving messages. Disconnecting client." );
                if ( e.getCause () != null ) {
                    e.getCause ().printStackTrace ();
                }
                handleClientConnectionLost ();
            }
        }
    }


    /**
     * This mehtod allows the outside world (e.g. derived classes of the
     * parent CollaborationService class) to send messages to the client
     * managed by this client handler.
     *
     * @param       msg - the message to be sent to the client.
     */
    public void sendMessage ( Message msg )
    {
        String methodName = "CollaborationClientHandler::sendMessage";

        // make sure that we have a valid and running communication helper
        // before we try to use it to send messages on the other end
        if ( _commHelper != null && _run == true )
        {
            // The departure time is set before serialization, so it travels inside the byte array.
            try
            {
                // if this is a latency-estimation message, we need to calculate
                // the service departure time (time that the message leaves the
                // server to go to the target recipient)
                if ( msg instanceof EstimateLatencyMessage ){
                    ((EstimateLatencyMessage)msg).setServiceDepartureTime(System.currentTimeMillis());
                }
                // create a serializable byte array out of the object
                ExtSerByteArray byteArray = new ExtSerByteArray (msg);

                // set the client id and map id to enable the secure
                // de-serialization on the client side
                if ( msg.getClientId ()/*the client that sent the message/issued
                                        the request */ != null
                    &&
                    msg.getCmapResId () != null )
                {
                    // The ids are set only when both are present; otherwise the array goes out
                    // without them.
                    byteArray.setClientId ( msg.getClientId ().toString () );
                    byteArray.setMapId ( msg.getCmapResId ().toString () );
                }

                // Any exception from here on, including the reporting below, reaches the catch and
                // disconnects the client.
                _commHelper.sendObject ( byteArray );

                // logging/reporting code for collaborative events
                // occurring in this session, off-loaded from the
                // other client operations
                if ( msg instanceof ClientJoinedSessionMessage )
                {
                    ClientJoinedSessionMessage joinMsg = (ClientJoinedSessionMessage) msg;

                    Hashtable params = new Hashtable ();

                    // include the client info
                    params.put ( "client.info", joinMsg.getSessionClientInfo ().toClientInfo () );

                    // include the master info
                    ClientSessionInfo masterClientInfo =
                        new ClientSessionInfo (
                        _session.getSessionMasterId (),
                        _session.getCollaborationClientHandler
                                        ( _session.getSessionMasterId () ).getClientName () );

                    params.put ( "collab-session-master",
                                 masterClientInfo.toClientInfo () );

                    _service.getPrivServer ().
                        notifyServiceCollaborationChanged ( true,
                                                            joinMsg.getCmapResId (),
                                                            params);
                }
                else if (msg instanceof ClientLeftSessionMessage)
                {
                    ClientLeftSessionMessage leftMsg = (ClientLeftSessionMessage) msg;

                    Hashtable params = new Hashtable ();

                    ClientSessionInfo csi = new ClientSessionInfo(leftMsg.getClientId(), leftMsg.getClientName());

                    // include the client info
                    params.put ( "client.info", csi.toClientInfo () );

                    // include the master info
                    ClientSessionInfo masterClientInfo =
                        new ClientSessionInfo (
                            _session.getSessionMasterId (),
                            _session.getCollaborationClientHandler
                                    ( _session.getSessionMasterId () ).getClientName () );

                    params.put ( "collab-session-master", masterClientInfo.toClientInfo () );

                    _service.getPrivServer ().
                    notifyServiceCollaborationChanged ( false,
                                                        leftMsg.getCmapResId (),
                                                        params);

                }
                else if (msg instanceof ChatMessage)
                {
                    ChatMessage chatMsg = (ChatMessage) msg;

                    Hashtable params = new Hashtable ();

                    // include the chat message body
                    params.put ( "collab-message-body",
                                 chatMsg.getMessageBody () );

                    // include the sender client info
                    ClientSessionInfo csi =
                        new ClientSessionInfo (
                            chatMsg.getClientId (),
                            _session.getCollaborationClientHandler
                                ( chatMsg.getClientId () ).getClientName () );

                    params.put ( "client.info", csi.toClientInfo () );

                    _service.getPrivServer ().
                        notifyServiceCollaborationChatSent (
                            chatMsg.getCmapResId (),
                            params );
                }

                // Counts the serialized payload size only when a session is attached.
                if ( _session != null ) {
                    // count the bytes sent in this session
                    _session.incrementMessageByteCount ( byteArray.
                                                         getSerializedObjectData ().length );
                }
            }
            catch (Exception xcp) {
                System.out.println ( methodName + ": Exception while sending messages." );
                xcp.printStackTrace ();
                if ( xcp.getCause () != null ) {
                    xcp.getCause ().printStackTrace ();
                }
                handleClientConnectionLost ();
            }
        }
    }

    // multimedia messages are currently sent the same way as regular messages
    public void sendMultimediaMessage(Message msg) {
        sendMessage(msg);
    }

    /**
     * Returns the TCP buffer size used to receive data from this client.
     *
     * @return      int - the TCP receive buffer size used for the TCP socket
     *                    assigned to this client handler, or -1 on error.
     */
    public int getReceiveBufferSize ()
    {
        // -1 is returned on any exception, including a missing socket.
        int bufSize = -1;

        try
        {
            bufSize = _commHelper.getSocket ().getReceiveBufferSize ();
        }

        // ignore this
        catch (Exception e) {}

        return bufSize;
    }

    /**
     * Returns the TCP buffer size used to send data out to this client.
     *
     * @return      int - the TCP send buffer size used for the TCP socket
     *                    assigned to this client handler, or -1 on error.
     */
    public int getSendBufferSize ()
    {
        int bufSize = -1;

        try
        {
            bufSize = _commHelper.getSocket ().getSendBufferSize ();
        }

        // ignore this
        catch (Exception e) {}

        return bufSize;
    }

    // Shuts down this thread
    public void stopThread () {
        System.out.println ( "CollaborationClientHandler::stopThread: entered" );
        // _run is cleared first so that sendMessage calls from timer threads stop sending. This
        // method can be reached more than once; cancelling a Timer again has no effect.
        _run = false;

        // stop the timer used for data rate estimation
        if ( _sentMovementMessagesTimer != null ) {
            _sentMovementMessagesTimer.cancel ();
        }

        // stop the timers used for latency & bandwidth estimation between
        // the server & the client
        if ( _latencyTimer != null ) {
            _latencyTimer.cancel ();
        }

        if ( _bandwidthTimer != null ) {
            _bandwidthTimer.cancel ();
        }

        _commHelper.closeConnection ();

        System.out.println ( "CollaborationClientHandler::stopThread: false" );
    }

    public void setCollaborativeSession ( CollaborativeSession session )
    {
        _session = session;
    }

    // returns the average latency between the client and the server.
    // The return value is in *milliseconds*
    public int getClientLatency ()
    {
        // -1 until the first estimate.
        return _latency;
    }

    // returns the bandwidth between the client and the server
    // The return value is in *bytes*
    public int getClientBandwidth ()
    {
        // -1 until the first estimate; computed as bytes/sec.
        return _bandwidth;
    }

    public CollaborationService getCollaborationService ()
    {
        return _service;
    }

    public ObjectId getCmapResId ()
    {
        return _cmapId;
    }

    public double getUsageVersionNumber() {
        // 0.0 until the compatibility handshake succeeds.
        return _usageVersionNumber;
    }

    protected void sendByteArrayToClient ( ExtSerByteArray byteArray )
    {
        try {
            // Sent as is, with no session byte counting or timestamping. Any failure disconnects
            // the client.
            _commHelper.sendObject ( byteArray );
        }

        catch (CommException commXcp) {
            handleClientConnectionLost ();
        }

        catch (Exception xcp) {
            System.out.println ( "CollaborationClientHandler::sendByteArrayToClient: Exception while sending byte array." );
            handleClientConnectionLost ();
        }
    }

    protected ObjectId getClientId ()
    {
        // Null until the first collaboration request or response arrives.
        return _clientId;
    }

    protected String getClientName ()
    {
        return _clientName;
    }

    protected String getClientRTPCName () {
        return _clientRTPCName;
    }

    private void sendObjectToSession ( Object obj )
    {
        // Without a session the object is silently dropped.
        if ( _session != null )
        {
            // this method will enqueue the message for later
            // processing by the CollaborativeSession thread.
            // this is done in order to off-load the current
            // thread from the work of sending the message
            _session.enqueue ( obj );
        }
    }

    private void manageCollaborationRequest ( CollaborationRequestFromClientMessage requestMsg )
    {
        // verify the identifiers of the client/cmap need to be set
        if ( _cmapId == null )
        {
            // since _cmapId is null, we can assume that the other
            // info is also null
            _cmapId = requestMsg.getCmapResId ();
            // The identity comes only from the first request or response, keyed on _cmapId. Later
            // messages never overwrite it.
            _clientId = requestMsg.getRequestingClientId ();
            _clientName = requestMsg.getRequestingClientName ();
            _clientRTPCName = requestMsg.getRequestingClientRTPCName();
        }

        _service.handleCollaborationRequest ( this, requestMsg );
    }

    private void manageCollaborationResponse ( CollaborationResponseFromClientMessage responseMsg )
    {
        // verify the identifiers of the client/cmap need to be set
        if ( _cmapId == null )
        {
            // since _cmapId is null, we can assume that the other
            // info is also null
            _cmapId = responseMsg.getCmapResId ();
            _clientId = responseMsg.getClientId ();
            // Here the client name comes from the lock holder fields of the response.
            _clientName = responseMsg.getLockHolderClientName ();
            _clientRTPCName = responseMsg.getLockHolderClientRTPCName();
        }

        _service.handleCollaborationResponse ( this, responseMsg );
    }

    private void manageActionMessage ( ActionMessage actionMsg ) {
        // track the data rate of movement actions
        if ( actionMsg.getPacket ().getAction () instanceof EntityModifiedAction ){
            // Only EntityModifiedAction packets are counted for the data rate.
            estimateClientDataRate ( (EntityModifiedAction) actionMsg.getPacket ().getAction ());
        }

        sendObjectToSession ( actionMsg );
    }

    private void manageSendMapToClientMessage ( SendMapToClientMessage sendMapMessage, String methodName )
    {
        // bandwidth & latency estimation are performed based on the transport
        // of CMAP file for the first time. After this transport occurs, we
        // start the timers that execute every 20s. and estimate the bandwidth
        // and latency of the server and the client

        // estimate the latency of sending the CMAP file
        int messageLatency = (int) (System.currentTimeMillis () - sendMapMessage.getServiceDepartureTime ());

        // The elapsed time since departure is passed on whole and halved into the latency there.
        // This is a no-op once the timers exist.
        handleInitialSendMapMsgEstimation( sendMapMessage.getCmapResId(),
                                           messageLatency,
                                           sendMapMessage.getMessageSize() );

        // set the time that we send the message to estimate the bandwidth
        sendMapMessage.setEstimateBandwidth (System.currentTimeMillis ());

        ObjectId requestingClientId = sendMapMessage.getMapRequesterId ();

        if ( _session != null ) {
            _session.sendMessageToClient ( sendMapMessage, requestingClientId );
        }
    }

    private void manageEstimateBandwidthMessage ( EstimateBandwidthMessage estimateMessage )
    {
        // estimate the latency of sending the message
        int messageLatency = (int) (System.currentTimeMillis () - estimateMessage.getServiceDepartureTime ());

        // A reply to the first map transfer goes down the one-time initial path; all others update
        // the running bandwidth.
        if ( estimateMessage.isReplyingToSendMapToClientMsg () == true )
        {
            handleInitialSendMapMsgEstimation( estimateMessage.getCmapResId(),
                                               messageLatency,
                                               estimateMessage.getBothMessagesSize() );
        }
        else
        {
            // estimate the bandwidth of sending the message
            estimateClientBandwidth ( messageLatency, estimateMessage.getBothMessagesSize () );
        }
    }

    private void manageMessage ( Message msg ) {
        // we don't use a different try{} loop because the exception would arise
        // in one of the methods that manage a specific type of message, so the
        // error will only affect the processing of the message that gave rise
        // to a particular exception type

        String methodName = "CollaborationClientHandler::manageMessage";

        // Exceptions caught here skip only the current message and do not disconnect. Unknown
        // message types are ignored.
        try {
            // if we have received a collaboration request from our client
            // then we simply pass it to the service to decide what to do with it.
            if ( msg instanceof CollaborationRequestFromClientMessage ){
                manageCollaborationRequest ( (CollaborationRequestFromClientMessage) msg );
            }

            else if ( msg instanceof AbortCollaborationRequestMessage ) {
                // *very important* : if this is abort collaboration request, we need to
                // remove as soon as possible the client connection from the session
                // since the connection could be maintained on socket level w/o any
                // interruption of the messages flow - for example, in case of one
                // node hibernation, the socket connection is maintained, thus other
                // nodes of the collaborative session will get affected.
                if ( _session != null ) {
                    // Removal uses the id carried in the message, not _clientId.
                    _session.removeConnection ( msg.getClientId () );
                }
            }

            // handle the response from the client regarding the
            // collaboration request
            else if ( msg instanceof CollaborationResponseFromClientMessage ){
                manageCollaborationResponse ( (CollaborationResponseFromClientMessage) msg );
            }

            // handle manipulations that can occur on the CMap
            else if ( msg instanceof ActionMessage ){
                manageActionMessage ( (ActionMessage) msg );
            }

            // handle chat among the clients, as well as
            // a notification about the effect of a client
            // list operation (e.g. client joined the session)
            else if ( msg instanceof ChatMessage ){
                sendObjectToSession ( msg );
            }
            // map sent from the client
            else if ( msg instanceof SendMapToClientMessage ) {
                manageSendMapToClientMessage ( (SendMapToClientMessage) msg, methodName);
            }

            // *very important* : if this is map closed message, we need to
            // remove as soon as possible the client connection from the session
            // since the connection could be maintained on socket level w/o any
            // interruption of the messages flow - for example, in case of one
            // node hibernation, the socket connection is maintained, thus other
            // nodes of the collaborative session will get affected.
            else if ( msg instanceof MapClosedMessage ){
                if ( _session != null ) {
                    _session.removeConnection ( msg.getClientId () );
                }
            }

            else if (msg instanceof EstimateLatencyMessage) {
                estimateClientLatency ((EstimateLatencyMessage)msg);
            }

            else if (msg instanceof EstimateBandwidthMessage) {
                manageEstimateBandwidthMessage ((EstimateBandwidthMessage)msg);
            }
        }
        catch (Exception e) {
            System.out.println ( methodName + ": caught exception processing received message." );
            e.printStackTrace ();
        }
    }

    /**
    * Handles the case when the client is incompatible.
    * @param       collaborationVersionStr -
    * The string sent from the client that described the version
    * of CMaps collaboration the client is compatible with.
    */
    private void handleIncompatibleClient ( String collaborationVersionStr )
    {
        // The handler stops before the request id is read, so nothing else is received from this
        // client.
        stopThread ();

        // extract the request id from the string
        StringTokenizer tokenizer = new StringTokenizer ( collaborationVersionStr );
        // skip first token
        tokenizer.nextToken ();
        // skip second token
        tokenizer.nextToken ();
        // skip third token
        if ( tokenizer.hasMoreTokens () == false )
        {
            return;
        }
        // Needs at least four whitespace-separated tokens. Exactly two tokens returns here without
        // storing a response. Fewer than two, or exactly three, makes nextToken throw
        // NoSuchElementException, which run handles as a lost connection.
        tokenizer.nextToken ();

        ObjectId requestId = new ObjectId ( tokenizer.nextToken () );

        if ( requestId != null )
        {
            _service.storeCollaborationResponse (
                requestId, "lock_holder_client_incompatible" );
        }
    }

    private void handleClientConnectionLost()
    {
        try
        {
            // Failures while stopping are swallowed so the session removal below is always
            // attempted.
            stopThread ();
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace ();
        }

        _service.removeClientHandlerFromSession ( _cmapId, _clientId );
    }


    private void estimateClientDataRate(EntityModifiedAction action){
        if (action.getField ("locationEvtSize") != null) {
            // The count and size sum are updated together under the lock that SentDataRateTask
            // takes when it reads and resets them.
            synchronized (_tmpMovValues) {
                _tmpMovValues._firstNumber++;
                // A non-numeric size throws NumberFormatException, which drops only this message
                // in manageMessage.
                _tmpMovValues._secondNumber += Integer.parseInt((String) action.getField ("locationEvtSize"));
            }
        }
    }


    /**
     * Estimates the latency between the client & the server.
     *
     * @param       latencyMsg the latency test message sent from
     *              the client to the server.
     */
    private void estimateClientLatency (EstimateLatencyMessage latencyMsg)
    {
        // estimate the latency of sending the message,
        // by subtracting the client-side processing
        // delay from the message's overall latency
        int oneWayLatency = (latencyMsg.getMessageLatency () -
                            latencyMsg.getClientProcessingDelay ()) / 2;

        // -1 means no sample yet. Later samples are averaged with the previous value, so older
        // samples lose half their weight each time. Example: round trip 300 ms, client delay 100
        // ms gives (300 - 100) / 2 = 100.
        if ( _latency == -1 ) {
            _latency = oneWayLatency;
        }

        else
        {
            _latency = (_latency + oneWayLatency ) / 2;
        }
    }

    /**
    * Estimates the client bandwidth from the latency and size
    * of a message.
    */
    private void estimateClientBandwidth ( int messageLatency, int messageSize )
    {
        int bandwidth = 0; // bandwidth in bytes/sec

        // pretty conservative here: 1.0 second is the default latency
        // in the case that we could not measure the latency, then
        // estimate size/time => bandwidth in bytes/sec
        double realLatency = messageLatency;

        // Non-positive latency is treated as one second. Otherwise size over seconds gives
        // bytes/sec: 50000 bytes in 250 ms is 50000 / 0.25 = 200000.
        if ( realLatency <= 0 ) {
            realLatency = 1000;
        }

        // convert from milliseconds to seconds
        realLatency = realLatency / 1000.0;

        // calculate bandwidth in bytes/sec
        bandwidth = (int)(messageSize / realLatency);

        // Equality holds when the latency was non-positive and replaced by 1000 ms, or when it
        // measured exactly 1000 ms. Only then is an increment probe armed, with a floor of a tenth
        // of the size; for 8000 bytes that is 800.
        if (bandwidth == messageSize){
            _incrementBandwidth = true;
            _lastSuccessfulIncBw = bandwidth / 10;
        }

        // update the bandwidth of the client
        if ( _bandwidth == -1 ) {
            _bandwidth = bandwidth;
        }
        else {
            _bandwidth = (_bandwidth + bandwidth ) / 2;
        }
    }


    private int getMaxAverageUsedBw(){
        int maxBw = 0;
        int sessionAvgBw;

        // Returns the highest average used bandwidth over all sessions, or 0 when there are none
        // or all are non-positive.
        Enumeration sessions = _service.getAllCollaborativeSessions ();

        while (sessions.hasMoreElements ()){
            sessionAvgBw = ((CollaborativeSession)sessions.nextElement ()).getAverageUsedBandwidth ();
            maxBw = (sessionAvgBw > maxBw) ? sessionAvgBw : maxBw;
        }

        return maxBw;
    }


    private void handleInitialSendMapMsgEstimation (ObjectId cmapResId, int time, int size){
        // Runs only once, while both timers are unset. Later SendMapToClient or replying bandwidth
        // messages do not reset the estimates or the timers.
        if ( _latencyTimer == null && _bandwidthTimer ==null) {
            // bandwidth is given in bytes/sec so the time
            // (which is in milliseconds) is divided by 1000
            _bandwidth = (int)(size/((time > 0 ? time : 1000)/1000.0));
            _latency = time / 2;

            // start a timer that every 20s. to estimate the
            // latency of the server/client by sending EstimateClientLatencyMessages

            // timers used to estimate the latency & bandwidth of
            // the server/client connection
            _latencyTimer = new Timer ();
            // Both timers fire immediately and then every 20000 ms. They are cancelled in
            // stopThread.
            _latencyTimer.schedule ( new LatencyTask (cmapResId),
                                    0, 20000 /*ms*/ );

            _bandwidthTimer = new Timer ();
            _bandwidthTimer.schedule ( new BandwidthTask(cmapResId),
                                    0, 20000 /*ms*/ );
        }
    }


    private class SentDataRateTask extends TimerTask
    {
         public SentDataRateTask ()
        {
            super ();
        }

        public void run ()
        {
            synchronized (_tmpMovValues)
            {
                // Zero means no value yet, so the window count is taken as is; otherwise it is
                // averaged with the previous value, e.g. 10 and 20 give 15.
                _movMsgPerSec = _movMsgPerSec == 0 ? _tmpMovValues._firstNumber : (_tmpMovValues._firstNumber + _movMsgPerSec) / 2;
                _movSizePerSec = _movSizePerSec == 0 ? _tmpMovValues._secondNumber : (_tmpMovValues._secondNumber + _movSizePerSec) / 2;
                // A new pair starts the next window; the totals are not carried over.
                _tmpMovValues = new IntPair (0, 0);
            }

        }
    }

    private class LatencyTask extends TimerTask
    {
        private ObjectId _cmapResId;

        public LatencyTask( ObjectId cmapResId )
        {
            _cmapResId = cmapResId;
        }

        public void run ()
        {
            // After stopThread this does nothing, since sendMessage checks _run.
            sendMessage (new EstimateLatencyMessage (_cmapResId));
        }
    }

   private class BandwidthTask extends TimerTask
    {
        private ObjectId _cmapResId;
        /**
         * This starts at 0, so until a first increment happens the halving probes sit between 0
         * and _lastSuccessfulIncBw.
         */
        private int      _lastIncBandwidth;

        public BandwidthTask ( ObjectId cmapResId )
        {
            _cmapResId = cmapResId;
        }

        public void run ()
        {
            // Exceptions are swallowed so this task keeps being scheduled. An exception escaping a
            // TimerTask ends the java.util.Timer thread.
            try{
                int maxAvg = getMaxAverageUsedBw();
                // When the flag is set, the current estimate is probed as is and remembered as the
                // upper end for later halving. The flag is cleared so the next run halves instead.
                if (_incrementBandwidth) {
                    sendMessage (new IncrementedBandwidthMessage(_cmapResId, _bandwidth, maxAvg));
                    _lastIncBandwidth = _bandwidth;
                    _incrementBandwidth = false;
                }

                else{
                    // Each probe without a new increment aims halfway between the previous probe
                    // and _lastSuccessfulIncBw. For example, with a previous probe of 1000 and a
                    // floor of 200, the probe is (1000 - 200) / 2 + 200 = 600, then 400, then 300,
                    // closing in on the floor.
                    int testBw = (_lastIncBandwidth - _lastSuccessfulIncBw) / 2 + _lastSuccessfulIncBw;
                    sendMessage (new IncrementedBandwidthMessage(_cmapResId, testBw, maxAvg));
                    _lastIncBandwidth = testBw;
                }
            }
            catch (Exception e) {

            }
        }
    }

    /**
     * First number: movement actions counted. Second number: sum of their locationEvtSize values.
     */
    private class IntPair
    {
        public int _firstNumber;
        public int _secondNumber;

        public IntPair ( int firstNumber, int secondNumber )
        {
            _firstNumber = firstNumber;
            _secondNumber = secondNumber;
        }
    }

    private CollaborationService   _service;
    private CollaborativeSession   _session;
    private CommHelper             _commHelper;

    private ObjectId               _cmapId;
    private ObjectId               _clientId;
    private String                 _clientName;
    private String                 _clientRTPCName;

    /**
     * -1 marks "not measured yet" for both latency and bandwidth.
     */
    private int                    _latency = -1;
    private int                    _bandwidth = -1;
    private IntPair                _tmpMovValues = new IntPair (0, 0);
    private int                    _movMsgPerSec = 0;
    private int                    _movSizePerSec = 0;
    private int                    _lastSuccessfulIncBw = 0;
    private boolean                _incrementBandwidth;

    private boolean                _run = true;
    private Timer                  _latencyTimer;
    private Timer                  _bandwidthTimer;
    private Timer                  _sentMovementMessagesTimer;
    private double                 _usageVersionNumber;
}
