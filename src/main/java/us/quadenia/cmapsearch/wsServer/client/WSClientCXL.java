package us.quadenia.cmapsearch.wsServer.client;

import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

import us.quadenia.cmapsearch.wsServer.common.ServerReply;
import us.quadenia.cmapsearch.wsServer.common.ServiceRequest;

/**
 * Client of one web search server, the server at the address it was built with (the server
 * found or configured for the "wsServerCXL" service type). Each request goes over its own
 * connection to the server's service of that name (see edu.cyverix.io.RequestSender) and waits
 * at most TIMEOUT for the reply.
 */
public class WSClientCXL
{
    /** Name of the web search service on its server. */
    public static final String SERVICE_NAME = "wsServerCXL";

    /** Two minutes, in milliseconds. */
    public static final int TIMEOUT = 120000;

    public WSClientCXL(HostConnectionInfo hci)
    {
        _hci = hci;
    }

    /**
     * Sends servReq to the server and returns its reply, or null when the server could not be
     * reached or did not answer with a ServerReply (the reason is printed).
     */
    public ServerReply processRequest(ServiceRequest servReq)
    {
        Object reply;
        try {
            // Any failure, a timeout included, turns into null, so callers cannot tell an
            // unreachable server from a wrong reply.
            reply = RequestSender.sendServiceRequest(_hci, SERVICE_NAME, servReq, TIMEOUT);
        }
        catch (Exception xcp) {
            System.out.println("WSClientCXL :: processRequest() >> request to " + _hci.getKey()
                               + " failed: " + xcp);
            return null;
        }

        // The server may send back any object; only a ServerReply is returned, and a Throwable is
        // also printed with its stack trace.
        if (reply instanceof ServerReply) {
            return (ServerReply)reply;
        }

        System.out.println("WSClientCXL :: processRequest() >> unexpected reply from " + _hci.getKey()
                           + ": " + reply);
        if (reply instanceof Throwable) {
            ((Throwable)reply).printStackTrace();
        }
        return null;
    }

    private final HostConnectionInfo _hci;
}
