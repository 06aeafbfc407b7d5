/*
 * Forwards a search request to the web search server: each call asks the WSServerUtil instance for
 * server info, converts it to connection details and hands the request to a new WSClientCXL,
 * returning its reply.
 */
package nlk.wsServer.client;

import edu.cyverix.net.HostConnectionInfo;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.wsServer.util.WSServerUtil;

import us.quadenia.cmapsearch.wsServer.client.WSClientCXL;
import us.quadenia.cmapsearch.wsServer.common.ServerReply;
import us.quadenia.cmapsearch.wsServer.common.ServiceRequest;

/**
*
*  Project:			NLK-WebSearch
*  Application:		nlk.wsServer.client
*
*  Description: client for the web search server.
*
*/
public class WebSearchClient
{
  public static final int TIMEOUT = 120000; // 2 minutes

  /**
  * WebSearchClient constructor
  */
  public WebSearchClient() {
    System.out.println("new WebSearchClient object created.");
    _wsServerUtil = WSServerUtil.getInstance();
  }

  //------------------


  public ServerReply processRequest(ServiceRequest servReq) {
    System.out.println("WebSearchClient :: processRequest()");

    ServerReply servReply = null;
    ServerInfo sInfo = _wsServerUtil.getServerInfo();

    // With no server info the method returns null rather than throwing, so callers must null-check
    // the reply.
    if (sInfo == null) {
      System.out.println("\nWebSearchClient :: processRequest() >> WSServerUtil returned a null ServerInfo object. Cannot process the request.");
      return servReply;
    }

    HostConnectionInfo hci = sInfo.toHostConnectionInfo();
    // A new client is built per request, so each call uses the server info fetched for that call.
    WSClientCXL wsClient = new WSClientCXL(hci);
    servReply = wsClient.processRequest(servReq);

		return servReply;
  }


  //------------------


  public void cancelRequest()
  {
    System.out.println("WebSearchClient :: cancelRequest()");
  }

  //------------------

  //FIELDS

  public WSServerUtil _wsServerUtil = null;

}
