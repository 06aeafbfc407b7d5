/*
 * Starts one TCP server on a loopback port for the whole class and drives it through
 * RequestSender's static calls. The server is a ConnManager over a service manager that holds a
 * single EchoService. Two tests send one request and check the object that comes back: the echo
 * text, or a ServiceXcp when the service name is not registered. Two tests open a conversation
 * with talkToService: one exchanges lines and objects, the other expects a ServiceXcp to be
 * thrown. startServer runs once before all tests and stopServer once after them, so every test
 * shares the same server and port.
 */
package edu.cyverix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestListener;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.net.socket.GenericTCPServer;
import edu.cyverix.server.exception.ServiceXcp;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests and replies through RequestSender (client) and ConnManager (server) on loopback.
 */
public class RequestSenderLoopbackTest {

    /** Replies "echo:" + request; on a taken-over connection answers each line with "got:" + line. */
    public static class EchoService extends Service {
        public String getServiceName() { return "EchoService"; }
        public String getServiceType() { return null; }
        public Hashtable getAttributes() { return null; }
        public boolean initService() { return true; }
        public void restartService() { }
        public boolean okToStopService() { return true; }

        /**
         * A Hashtable request is answered with its "function.name" entry, so
         * {"function.name"="ping"} yields "echo:ping". Any other request is turned into text, so
         * "x" yields "echo:x".
         */
        public Serializable requestToService(Serializable request, boolean isLocalRequest) {
            if (request instanceof Hashtable)
                return "echo:" + ((Hashtable) request).get("function.name");
            return "echo:" + request;
        }

        /**
         * Reads exactly one line, answers it, then sends a two-element Vector; the client must
         * read in this same order. The finally block closes the connection also when the exchange
         * throws.
         */
        public void handleRequest(CommHelper commHelper, boolean isLocalRequest) {
            try {
                String line = commHelper.receiveLine();
                commHelper.sendLine("got:" + line);
                commHelper.sendObject(new Vector(java.util.Arrays.asList("a", "b")));
            }
            catch (IOException | edu.cyverix.io.CommException xcp) {
                xcp.printStackTrace();
            }
            finally {
                commHelper.closeConnection();
            }
        }
    }

    /**
     * Exists only to answer isRepeatableRequest with false for every service and request. Services
     * are put straight into its _services table.
     */
    static class TestServiceManager extends ServiceManager {
        public boolean isRepeatableRequest(String serviceName, Serializable serviceRequest) {
            return false;
        }
    }

    private static GenericTCPServer _server;
    private static HostConnectionInfo _hci;

    @BeforeClass
    public static void startServer() throws Exception {
        TestServiceManager sm = new TestServiceManager();
        EchoService echo = new EchoService();
        assertTrue(echo.initService());
        // The key is the service's own name "EchoService", which is what the tests pass to
        // sendServiceRequest and talkToService.
        sm._services.put(echo.getServiceName(), echo);

        // GenericTCPServer only binds ports below 32000; it tries the ports from the given one on.
        int port = 20000 + new java.util.Random().nextInt(10000);
        _server = new GenericTCPServer(javax.net.ServerSocketFactory.getDefault(), new ConnManager(sm), port, 10,
                                       InetAddress.getLoopbackAddress(), 100);
        // The port actually bound can be higher than the one asked for, so the client address is
        // built from what getPort reports.
        port = _server.getPort();
        // As a daemon thread the server does not keep the JVM running after the tests end.
        _server.setDaemon(true);
        _server.start();
        _hci = new HostConnectionInfo(InetAddress.getLoopbackAddress().getHostAddress(), port);
    }

    @AfterClass
    public static void stopServer() {
        _server.terminate();
    }

    @Test
    public void requestAndReply() throws Exception {
        // A Vector because the listener may be called from the sender's threads. Only the presence
        // of SERVICE_REQUEST is checked, so other request types reported here do not matter.
        final Vector<Integer> sent = new Vector<Integer>();
        RequestSender.addRequestListener(new RequestListener() {
            public void requestSent(HostConnectionInfo hci, int type) {
                sent.add(type);
            }
        });
        Hashtable<String, String> request = new Hashtable<String, String>();
        request.put("function.name", "ping");
        // Blocks until the reply object arrives; EchoService.requestToService builds that reply
        // from the "function.name" entry.
        Object reply = RequestSender.sendServiceRequest(_hci, "EchoService", request, 10000);
        assertEquals("echo:ping", reply);
        assertTrue(sent.contains(RequestSender.SERVICE_REQUEST));
    }

    @Test
    public void unknownServiceRepliesWithServiceXcp() throws Exception {
        // A plain String request to a name that is not registered. The failure comes back as the
        // reply object rather than as a thrown exception, and it carries the requested name as its
        // information.
        Object reply = RequestSender.sendServiceRequest(_hci, "NoSuchService", "x", 10000);
        assertTrue(reply instanceof ServiceXcp);
        assertEquals(ServiceXcp.NO_SUCH_SERVICE, ((ServiceXcp) reply).getCode());
        assertEquals("NoSuchService", ((ServiceXcp) reply).getInformation());
    }

    @Test
    public void talkToServiceCarriesLinesAndObjects() throws Exception {
        // Returns an open CommHelper on which EchoService.handleRequest already waits for one
        // line.
        CommHelper helper = RequestSender.talkToService(_hci, "EchoService", 10000);
        try {
            helper.sendLine("hello");
            // The read order here (one line, then one object) must mirror the writes in
            // handleRequest, or the client would block or read the wrong kind of data.
            assertEquals("got:hello", helper.receiveLine());
            assertEquals(new Vector(java.util.Arrays.asList("a", "b")), helper.receiveObject());
        }
        finally {
            // Closed in finally so the connection is released also when an assertion fails.
            helper.closeConnection();
        }
    }

    @Test
    public void talkToUnknownServiceThrows() throws Exception {
        try {
            // For an unknown service talkToService throws instead of returning a helper.
            // closeConnection runs only if a helper is returned, and then fail reports it.
            RequestSender.talkToService(_hci, "NoSuchService", 10000).closeConnection();
            fail("no exception");
        }
        catch (ServiceXcp xcp) {
            assertEquals(ServiceXcp.NO_SUCH_SERVICE, xcp.getCode());
        }
    }
}
