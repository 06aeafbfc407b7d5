// Stand-in for the web search server (service "wsServerCXL"), a server outside this project that
// mines the web for pages and concepts, written from its client here (WSClientCXL, reached through
// nlk.wsServer.client.WebSearchClient). It answers each ServiceRequest with the ServerReply the
// client reads, with nothing found: no pages and, when concepts are asked for, no concepts. Its
// PingService answers the client's status checks. It listens on 127.0.0.1, on the port given
// (default 4999, the client's default for -Dwebsearch.server.port).
package us.quadenia.cmapsearch.wsServer.server;

import edu.cyverix.io.CommHelper;
import edu.cyverix.net.socket.ConnHandlerThreadCache;
import edu.cyverix.net.socket.GenericTCPServer;
import edu.cyverix.server.ConnManager;
import edu.cyverix.server.Service;
import edu.cyverix.server.ServiceManager;
import edu.cyverix.server.exception.ServiceXcp;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ServerSocketFactory;

import nlk.resio.PingService;

import us.quadenia.cmapsearch.wsServer.client.WSClientCXL;
import us.quadenia.cmapsearch.wsServer.common.ServerReply;
import us.quadenia.cmapsearch.wsServer.common.ServiceRequest;

public class WebSearchServer extends ServiceManager {

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 4999;
        GenericTCPServer server = new GenericTCPServer(ServerSocketFactory.getDefault(),
                new ConnHandlerThreadCache(new ConnManager(new WebSearchServer())), port, 50,
                InetAddress.getLoopbackAddress());
        server.start();
        System.out.println("Web search server (stand-in, finds nothing) on 127.0.0.1:" + server.getPort());
    }

    public WebSearchServer() {
        _byName.put(PingService.SERVICE_NAME, new PingService());
        _byName.put(WSClientCXL.SERVICE_NAME, new WebSearchService());
    }

    public boolean isRepeatableRequest(String serviceName, Serializable request) {
        return false;
    }

    public Service getService(String serviceName) {
        return (Service)_byName.get(serviceName);
    }

    public Serializable requestToService(String serviceName, Serializable request, boolean isLocalRequest) {
        Service service = getService(serviceName);
        if (service == null)
            return new ServiceXcp(ServiceXcp.NO_SUCH_SERVICE, serviceName);
        return service.requestToService(request, isLocalRequest);
    }

    /** The web search service: each ServiceRequest gets its ServerReply, with nothing found. */
    public static class WebSearchService extends Service {

        public String getServiceName() {
            return WSClientCXL.SERVICE_NAME;
        }

        public String getServiceType() {
            return WSClientCXL.SERVICE_NAME;
        }

        public Hashtable getAttributes() {
            return null;
        }

        public boolean initService() {
            return true;
        }

        public void restartService() {
        }

        public boolean okToStopService() {
            return true;
        }

        public void handleRequest(CommHelper commHelper, boolean isLocalRequest) {
            commHelper.closeConnection();
        }

        public Serializable requestToService(Serializable request, boolean isLocalRequest) {
            ServiceRequest servReq = (ServiceRequest)request;
            System.out.println("WebSearchServer :: " + servReq.getMetaSearchQueryType() + " ["
                               + servReq.getMetaSearchQuery() + "]: nothing found");
            ServerReply reply = new ServerReply(servReq);
            if (servReq.getRequestConcepts())
                reply.setSuggConceptInfosV(new Vector());
            return reply;
        }
    }

    private final Hashtable _byName = new Hashtable();
}
