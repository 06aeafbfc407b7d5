package edu.cyverix.io;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.net.HostConnectionInfo;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.util.Vector;

import us.quadenia.net.HCISocketCreator;

/**
 * Client side of the request/reply wire served by edu.cyverix.server.ConnManager.
 *
 * A service request opens a connection, sends the line "ProcessServiceRequest:&lt;service&gt;"
 * and the request object, and reads back one reply object (which may be an exception object
 * sent by the server, returned as is). Talking to a service sends the lines "TalkToService" and
 * the service name; the server answers "OK" and the connection then belongs to the service.
 */
public class RequestSender {

    /** Request type given to listeners for a request/reply exchange. */
    public static final int SERVICE_REQUEST = 1;
    /** Request type given to listeners for a connection handed to a service. */
    public static final int TALK_TO_SERVICE = 2;

    /** Timeout used when none is given: 0, no limit. */
    public static final int NO_TIMEOUT = 0;

    /**
     * Sends request to the service serviceName of the server hci and returns its reply.
     *
     * @throws CommException when the connection or the exchange fails
     */
    public static Object sendServiceRequest(HostConnectionInfo hci, String serviceName, Serializable request)
        throws GenericXcp {
        return sendServiceRequest(hci, serviceName, request, NO_TIMEOUT);
    }

    /**
     * As sendServiceRequest(hci, serviceName, request); timeout (ms, 0 for none) bounds the
     * connection and each read of the reply.
     */
    public static Object sendServiceRequest(HostConnectionInfo hci, String serviceName, Serializable request,
                                            int timeout)
        throws GenericXcp {
        if (hci == null)
            throw new NullPointerException("hci");
        if (serviceName == null)
            throw new NullPointerException("serviceName");

        CommHelper helper = new CommHelper();
        try {
            Socket s = connect(hci, timeout);
            helper.initSocket(s);
            // The server reads the command line before the request object, so this order is part
            // of the wire.
            helper.sendLine(PROCESS_SERVICE_REQUEST + ":" + serviceName);
            helper.sendObject(request);
            // Listeners hear of the request once it is written and before the reply, so they are
            // told even if the reply then fails.
            fireRequestSent(hci, SERVICE_REQUEST);
            // An exception object sent by the server is returned, not thrown.
            return helper.receiveObject();
        }
        catch (IOException xcp) {
            throw new CommException("service request to " + serviceName + " at " + hci.getKey() + " failed: "
                                    + xcp.getMessage(), xcp);
        }
        finally {
            // Closed on every path; by then the reply has been read in full.
            helper.closeConnection();
        }
    }

    /**
     * Opens a connection to the service serviceName of the server hci and returns it once the
     * server has accepted it. The caller speaks the service's own protocol over it and closes it.
     *
     * @throws GenericXcp the server's exception when it refused (no such service), a
     *         CommException when the connection failed, a ProtocolException on an unexpected answer
     */
    public static CommHelper talkToService(HostConnectionInfo hci, String serviceName) throws GenericXcp {
        return talkToService(hci, serviceName, NO_TIMEOUT);
    }

    /**
     * As talkToService(hci, serviceName); timeout (ms, 0 for none) bounds the connection and the
     * wait for the server's answer. The returned connection keeps that read timeout.
     */
    public static CommHelper talkToService(HostConnectionInfo hci, String serviceName, int timeout)
        throws GenericXcp {
        if (hci == null)
            throw new NullPointerException("hci");
        if (serviceName == null)
            throw new NullPointerException("serviceName");

        CommHelper helper = new CommHelper();
        Object answer;
        try {
            Socket s = connect(hci, timeout);
            helper.initSocket(s);
            helper.sendLine(TALK_TO_SERVICE_COMMAND);
            helper.sendLine(serviceName);
            fireRequestSent(hci, TALK_TO_SERVICE);
            answer = helper.receiveObject();
        }
        catch (IOException xcp) {
            // Closed only on failure; on success the connection is handed to the caller.
            helper.closeConnection();
            throw new CommException("could not talk to " + serviceName + " at " + hci.getKey() + ": "
                                    + xcp.getMessage(), xcp);
        }

        // A null answer is not "OK" and ends as a ProtocolException.
        if (OK.equals(answer))
            return helper;

        helper.closeConnection();
        if (answer instanceof GenericXcp)
            throw (GenericXcp) answer;
        throw new ProtocolException("unexpected answer from " + serviceName + " at " + hci.getKey() + ": " + answer);
    }

    /** The creator of all sockets this class opens; its socket factories can be replaced. */
    public static HCISocketCreator getSocketCreator() {
        return _socketCreator;
    }

    public static void addRequestListener(RequestListener listener) {
        if (listener == null)
            throw new NullPointerException("listener");
        // A listener is added once; adding an equal one again does nothing.
        if (!_listeners.contains(listener))
            _listeners.addElement(listener);
    }

    private static Socket connect(HostConnectionInfo hci, int timeout) throws IOException {
        Socket s = _socketCreator.createSocket(hci, timeout);
        // The same timeout bounds the connect and every later read, including initSocket's wait
        // for the server's stream header; 0 means reads never time out.
        s.setSoTimeout(timeout);
        return s;
    }

    private static void fireRequestSent(HostConnectionInfo hci, int type) {
        // Listeners are called on a snapshot, so one added meanwhile does not disturb the loop. A
        // listener's RuntimeException is printed without stopping the others or the request.
        Object[] listeners = _listeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            try {
                ((RequestListener) listeners[i]).requestSent(hci, type);
            }
            catch (RuntimeException xcp) {
                xcp.printStackTrace();
            }
        }
    }

    private static final String PROCESS_SERVICE_REQUEST = "ProcessServiceRequest";
    private static final String TALK_TO_SERVICE_COMMAND = "TalkToService";
    private static final String OK = "OK";

    /**
     * One creator is shared by every request of this class, on all threads.
     */
    private static final HCISocketCreator _socketCreator = new HCISocketCreator();
    private static final Vector<RequestListener> _listeners = new Vector<RequestListener>();
}
