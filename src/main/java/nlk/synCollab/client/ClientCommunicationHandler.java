package nlk.synCollab.client;

import edu.cyverix.io.CommException;
import edu.cyverix.io.CommHelper;

import java.util.Hashtable;

import nlk.base.ObjectId;
import nlk.exception.SerByteArrayDeserializationXcp;
import nlk.resio.RequestHandler;
import nlk.synCollab.common.ExtSerByteArray;
import nlk.synCollab.messages.EstimateLatencyMessage;
import nlk.synCollab.messages.Message;
import nlk.synCollab.utils.CollaborationUtils;
import nlk.synCollab.utils.MessageListener;

/**
 * Using a MessageListener as the broadcaster, the ClientCommunicationHandler
 * manages the connections (CommHelper) and threads (receive Messages).
 * The ClientCommunicationHandler allows the Listener to find out basic connection
 * information (e.g. SendBufferSize, ReceivedBufferSize, ResourceId) and
 * sendMessages.
 */
public class ClientCommunicationHandler
    extends Thread
{
    /**
     * Creates a ClientCommunicationHandler.
     */
    public ClientCommunicationHandler(CollaborationClient client)
    {
        if (client == null)
        {
            throw new NullPointerException("client");
        }

        // Only a CollaborationClient can be stored here, which is why getCmapResId can cast it
        // back.
        _listener = client;
    }

    /**
     * Establishes a connection with the CollaborationService specified
     * and then starts the receiveThread.
     * @return the messageResponse
     */
    public String init(ObjectId collaborationServerId, ObjectId requestId)
    {
        if (collaborationServerId == null)
        {
            throw new NullPointerException("collaborationServerId");
        }

        // Every failure in this block, including a non-String reply, ends in the "failed" return.
        // _commHelper may already be set by then.
        try
        {
            // Connect to the collaboration service
            _commHelper = RequestHandler.talkToService(collaborationServerId,
                "CollaborationService");
            // Force the socket to send data immediately
            _commHelper.getSocket().setTcpNoDelay(true);
            // Send version message
            String versionMsg;
            if (requestId != null)
            {
                versionMsg = CollaborationUtils.getVersionMessage(requestId);
            }
            else
            {
                versionMsg = CollaborationUtils.getVersionMessage();
            }
            _commHelper.sendObject(versionMsg);
            // Receive acknowledgement from service that version is OK
            String responseMsg = (String)_commHelper.receiveObject();
            // The receive thread starts only on a compatible reply. Until then _usageVersionNumber
            // is 0 and _collaborativeCapabilities is null, so hasCollaborativeCapability would
            // throw.
            if (CollaborationUtils.isCompatible(responseMsg))
            {
                _usageVersionNumber =
                    CollaborationUtils.getVersionNumberFromResponse(responseMsg);
                _collaborativeCapabilities =
                    CollaborationUtils.getCollaborativeCapabilitiesFromMessage(responseMsg);

                System.out.println(
                    "LT-ClientCommuncationHandler::init: usageVerNum=" + _usageVersionNumber);
                // A Thread can be started only once; a second successful init throws
                // IllegalThreadStateException, which is caught and returns "failed".
                this.start();

            }
            return responseMsg;
        }
        catch (Throwable throwable)
        {
            System.out.println("ClientCommunicationHandler::init: CommHelper could not " +
                "establish a connection and/or verify protocols versions.");
            if (throwable.getCause() != null)
            {
                throwable.getCause().printStackTrace();
            }
            else
            {
                throwable.printStackTrace();
            }
            return "failed";
        }
    }

    /**
     * Attempt to receive messages from the service.
     */
    public void run()
    {
        String methodName = "ClientCommunicationHandler::run";
        Message msg;

        while (shouldRunReceiveThread())
        {
            try
            {
                // Blocks until an object arrives. A close from another thread surfaces here as an
                // exception.
                Object o = _commHelper.receiveObject();
                msg = null;

                if(o instanceof ExtSerByteArray)
                {
                    ExtSerByteArray byteArray = (ExtSerByteArray)o;

                    try
                    {
                        // A message that fails to deserialize is only logged; the loop keeps
                        // reading.
                        msg = (Message)byteArray.getDeserializedObject();
                    }
                    catch(SerByteArrayDeserializationXcp serXcp)
                    {
                        System.out.println(methodName + ": Exception while trying to deserialize object.");
                        serXcp.printStackTrace();
                    }
                }
                else
                {
                    // Anything that is not a Message throws ClassCastException. The catch below
                    // treats that as a lost connection.
                    msg = (Message)o;
                }

                if(msg!=null)
                {
                    if(msg instanceof EstimateLatencyMessage)
                    {
                        ((EstimateLatencyMessage)msg).setClientArrivalTime(System.currentTimeMillis());
                    }

                    _listener.receiveMessage(msg);
                }
            }
            catch (Exception e)
            {
                System.out.println(methodName + ": Exception while receiving messages.");
                if (e.getCause() != null)
                {
                    e.getCause().printStackTrace();
                }
                else
                {
                    e.printStackTrace();
                }
                // Clears the run flag, so this loop ends after the first receive failure.
                handleServiceConnectionLost();
            }

        }
    }

    /**
     * Sends a Message to the CollaborationService.
     */
    public void sendMessage(Message msg)
    {
        try
        {
            if(msg instanceof EstimateLatencyMessage)
            {
                ((EstimateLatencyMessage)msg).setClientDepartureTime(System.currentTimeMillis());
            }

            ExtSerByteArray byteArray = new ExtSerByteArray(msg);

            // Set client/map id for intercepting at the service implementation
            if(msg.getClientId()!=null && msg.getCmapResId()!=null)
            {
                byteArray.setClientId(msg.getClientId().toString());
                byteArray.setMapId(msg.getCmapResId().toString());
            }

            // Send the object
            if(_commHelper != null)
            {
                _commHelper.sendObject(byteArray);
            }
        }
        catch (CommException commXcp)
        {
            System.out.println("ClientCommunicationHandler::sendMessage: CommException " +
                "while sending messages");
            handleServiceConnectionLost();
        }
        catch(Exception xcp)
        {
            System.out.println("ClientCommunicationHandler::sendMessage: Exception " +
                "while sending messages");

            xcp.printStackTrace();
            handleServiceConnectionLost();
        }
    }

    /**
     * Get TCP/IP's receive buffer size
     * @return The size of the receive buffer or a -1 on failure
     */
    public int getReceiveBufferSize()
    {
        try
        {
            return _commHelper.getSocket().getReceiveBufferSize();
        }
        catch(Exception xcp)
        {
            // Also returns -1 when no connection exists yet, because the null _commHelper throws.
            return -1;
        }
    }

    /**
     * Get TCP/IP's send  buffer size
     * @return The size of the send buffer or a -1 on failure
     */
    public int getSendBufferSize()
    {
        try
        {
            return _commHelper.getSocket().getSendBufferSize();
        }
        catch(Exception xcp)
        {
            return -1;
        }
    }

    /**
     * Get the CmapRes resource id associated with the CommHelper.
     */
    public ObjectId getCmapResId()
    {
        return ((CollaborationClient)_listener).getCmapResId();
    }

    /**
     * Check if the CommHelper's connection is closed
     */
    public boolean isCommHelperClosed()
    {
        if (_commHelper == null || _commHelper.getSocket().isClosed())
        {
            return true;
        }
        return false;
    }

    /**
     * Signal to the thread running receiveMessage that it should quit running.
     */
    public synchronized void stopReceiveThread()
    {
        _runReceiveThread = false;
    }

    /**
     * Close the commHelper's communication line and set the commHelper to null
     */
    public synchronized void closeCommHelper()
    {
        // Throws if no connection was ever made; handleServiceConnectionLost reaches this only
        // while the run flag is still set.
        _commHelper.closeConnection();
        _commHelper= null;
    }

    /**
     * Signal that the service connection has been lost.
     */
    public void handleServiceConnectionLost()
    {
        // Otherwise the communication endpoints have already
        // been closed thus we don't need to worry about reseting
        // them in the catch block.
        if (shouldRunReceiveThread())
        {
            // This will stop the receive thread.
            stopReceiveThread();
            closeCommHelper();
            _listener.disconnectClientFromService();
        }
    }

    /**
     * Returns the version number of this usage file version that may not be
     * the same as the data format version number.
     * @return double
     */
    public double getUsageVersionNumber()
    {
        return _usageVersionNumber;
    }

    /**
     * Returns whether the server to which this client connects has the
     * specified capability.
     */
    public boolean hasCollaborativeCapability(String capability)
    {
        return _collaborativeCapabilities.contains(capability);
    }

    /**
     * Determine if the receiving thread should run.
     */
    private synchronized boolean shouldRunReceiveThread()
    {
        // Synchronized so a flag cleared by a sending thread is seen by the receive thread.
        return _runReceiveThread;
    }

    // MessageListener who is notified when messages are received.
    private MessageListener _listener;
    // The CommHelper who allows communication between Listeners
    private CommHelper _commHelper;
    // Run the thread listening for messages as long as boolean is true.
    private boolean _runReceiveThread = true;
    // Usage file version number of the current service
    private double _usageVersionNumber;
    // Collaborative capabilities supported by the current service
    private Hashtable _collaborativeCapabilities;
}
