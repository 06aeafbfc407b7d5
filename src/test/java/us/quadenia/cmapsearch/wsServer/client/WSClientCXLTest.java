/*
 * Checks WSClientCXL end to end over a real connection. A LoopbackServer hosts a stub search
 * service whose reply is built from the request's query. The client's processRequest sends the
 * request, and the test checks the echoed query and the single page that comes back. A second test
 * points the client at a loopback port where nothing listens and expects null rather than an
 * exception.
 */
package us.quadenia.cmapsearch.wsServer.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import edu.cyverix.net.HostConnectionInfo;
import edu.cyverix.server.Service;

import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import us.quadenia.admintool.LoopbackServer;
import us.quadenia.cmapsearch.common.WebPageInfo;
import us.quadenia.cmapsearch.wsServer.common.ServerReply;
import us.quadenia.cmapsearch.wsServer.common.ServiceRequest;

/**
 * WSClientCXL sends its request to the web search service at the address it was given and
 * returns that service's reply; with no server there, it returns null.
 */
public class WSClientCXLTest
{
    /** A web search service finding one page for any query. */
    public static class LoopbackWebSearchService extends Service
    {
        /**
         * Takes its name from WSClientCXL.SERVICE_NAME so the service and the client agree on it;
         * the remaining lifecycle hooks are stubs that do nothing or report success.
         */
        public String getServiceName() { return WSClientCXL.SERVICE_NAME; }
        public String getServiceType() { return null; }
        public Hashtable getAttributes() { return null; }
        public boolean initService() { return true; }
        public void restartService() { }
        public boolean okToStopService() { return true; }
        public void handleRequest(edu.cyverix.io.CommHelper commHelper, boolean isLocalRequest) { }

        public Serializable requestToService(Serializable request, boolean isLocalRequest)
        {
            ServiceRequest req = (ServiceRequest)request;
            ServerReply reply = new ServerReply(req);
            try {
                WebPageInfo page = new WebPageInfo();
                page.setURL(new URL("http://www.example.org/" + req.getMetaSearchQuery()));
                page.setTitle("About " + req.getMetaSearchQuery());
                page.setRank(0.5f);
                Vector pages = new Vector();
                pages.add(page);
                reply.setPageInfosV(pages);
            }
            catch (Exception xcp) {
                // The URL constructor throws a checked exception that this method does not
                // declare, so it is rethrown unchecked.
                throw new RuntimeException(xcp);
            }
            return reply;
        }
    }

    @Test
    public void requestReachesTheServiceAndItsReplyComesBack() throws Exception
    {
        // Hosts the stub service on a loopback server; closing it in finally frees the socket even
        // when an assertion fails.
        LoopbackServer server = new LoopbackServer(LoopbackWebSearchService.class);
        try {
            ServiceRequest req = new ServiceRequest();
            req.setMetaSearchQuery("photosynthesis");
            req.setMetaSearchQueryType("web_search");
            req.setDoMetasearch(true);

            ServerReply reply = new WSClientCXL(server.getHostConnectionInfo()).processRequest(req);

            assertEquals("photosynthesis", reply.getServiceRequest().getMetaSearchQuery());
            assertEquals(1, reply.getPageInfosV().size());
            WebPageInfo page = (WebPageInfo)reply.getPageInfosV().get(0);
            assertEquals("http://www.example.org/photosynthesis", page.getURL().toExternalForm());
            assertEquals("About photosynthesis", page.getTitle());
            assertNull(reply.getSuggConceptInfosV());
        }
        finally {
            server.close();
        }
    }

    @Test
    public void noServerGivesNoReply() throws Exception
    {
        // Binding to port 0 and closing at once yields a local port with no listener, so the
        // client's connection is refused.
        java.net.ServerSocket ss = new java.net.ServerSocket(0);
        int port = ss.getLocalPort();
        ss.close();

        ServerReply reply = new WSClientCXL(new HostConnectionInfo("127.0.0.1", port))
            .processRequest(new ServiceRequest());

        assertNull(reply);
    }
}
