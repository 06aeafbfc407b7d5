/*
 * Runs a LoopbackServer with an AdminService that answers from fixed data, and checks that
 * Connector's methods turn those replies into the values the admin tool reads. Each test gets a
 * fresh server and Connector. The account is kept in the service's static field between requests,
 * so within a test the set call must come before the get call.
 */
package us.quadenia.admintool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import edu.cyverix.server.Service;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.adminservice.ChangeAdminUserRequest;
import nlk.adminservice.gui.Connector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import us.quadenia.admintool.common.AdminServiceReply;
import us.quadenia.admintool.common.AdminServiceRequest;
import us.quadenia.admintool.common.FileInfo;

/**
 * The admin tool's Connector sends its requests to the AdminService of a server on loopback
 * and reads the service's replies: build kind, services and their states, log files, account.
 */
public class ConnectorLoopbackTest
{
    /** An AdminService answering from fixed data, as the server's would from its own state. */
    public static class LoopbackAdminService extends Service
    {
        /**
         * Static because the server creates the service from its class, so the test cannot reach
         * an instance; it outlives each test and is replaced on every set request.
         */
        static Hashtable _account = new Hashtable();

        /**
         * Connector addresses the service by this exact name.
         */
        public String getServiceName() { return "AdminService"; }
        public String getServiceType() { return null; }
        public Hashtable getAttributes() { return null; }
        public boolean initService() { return true; }
        public void restartService() { }
        public boolean okToStopService() { return true; }
        public void handleRequest(edu.cyverix.io.CommHelper commHelper, boolean isLocalRequest) { }

        public Serializable requestToService(Serializable request, boolean isLocalRequest)
        {
            AdminServiceRequest req = (AdminServiceRequest)request;
            String f = req.getServiceFunction();
            // The set request and any unknown function get a reply whose _rply is left unset.
            AdminServiceReply rep = new AdminServiceReply();
            if (f.equals("getBuildVersion")) {
                // The test below expects Connector to report the public build for this value.
                rep._rply = Integer.valueOf(2);
            }
            else if (f.equals("getListOfServices")) {
                Hashtable services = new Hashtable();
                // isRunning reads these strings, with "on" counting as running and "off" as not.
                services.put("AdminService", "on");
                services.put("IndexChangeService", "off");
                rep._rply = services;
            }
            else if (f.equals("getLogFileInfos")) {
                // The test reads the second entry's file name and its last-modified value of 2000.
                rep._rply = new FileInfo[] {new FileInfo("cmapserver0.log", 120, 1000L),
                                            new FileInfo("cmapserver1.log", 80, 2000L)};
            }
            else if (f.equals("setAdminServiceAccount")) {
                // The cast expects Connector to send a ChangeAdminUserRequest for this function.
                _account = ((ChangeAdminUserRequest)req).getAdminUserInfo();
            }
            else if (f.equals("getAdminServiceAccount")) {
                rep._rply = _account;
            }
            return rep;
        }
    }

    private LoopbackServer _server;
    private Connector _connector;

    @Before
    public void setUp() throws Exception
    {
        _server = new LoopbackServer(LoopbackAdminService.class);
        // Connector gets only the server's loopback host and port.
        _connector = new Connector(_server.getHostConnectionInfo());
    }

    @After
    public void tearDown() throws Exception
    {
        _server.close();
    }

    @Test
    public void requestsAreAnsweredByTheAdminService() throws Exception
    {
        assertTrue(_connector.isPublicVersion());

        Hashtable services = _connector.getListOfServices();
        // Both entries of the service table must arrive, not just the running one.
        assertEquals(2, services.size());
        assertTrue(_connector.isRunning("AdminService"));
        assertTrue(!_connector.isRunning("IndexChangeService"));

        FileInfo[] logs = _connector.getLogFileInfos();
        assertEquals(2, logs.length);
        assertEquals("cmapserver1.log", logs[1]._filename);
        assertEquals(2000L, logs[1]._lastModified);
    }

    @Test
    public void accountSentIsTheAccountReadBack() throws Exception
    {
        Vector info = new Vector();
        info.add("admin");
        info.add("admin@example.org");
        info.add("secret");
        // Three values are sent in order; Vector equality compares element by element, so their
        // count and order must survive the round trip.
        _connector.setAdminServiceAccount(info);

        assertEquals(info, _connector.getAdminServiceAccount());
    }
}
