/*
 * Client side of DirectoryService: getListOfServers puts serviceType and the optional scopeList
 * and agentInfo under DirectoryService's key constants, sends them to that service on the given
 * server through RequestHandler, and returns the reply when it is a Vector.
 */
package nlk.directory;

import edu.cyverix.exception.GenericXcp;

import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.RequestHandler;

public class DirectoryServiceClient
{



  public static Vector getListOfServers(ServerInfo serverInfo, String serviceType, String scopeList, String agentInfo)
  {
    if (serverInfo == null)
      throw new NullPointerException("serverInfo");

    if (serviceType == null)
      throw new NullPointerException("serviceType");

    Object reply;
    Hashtable serviceParam = new Hashtable();
    serviceParam.put(DirectoryService.SERVICE_TYPE_KEY, serviceType);

    if (scopeList != null)
      serviceParam.put(DirectoryService.SCOPE_LIST_KEY, scopeList);

    if (agentInfo != null)
      serviceParam.put(DirectoryService.AGENT_INFO_KEY, agentInfo);

    try
    {
      reply = RequestHandler.sendServerRequest(   serverInfo,
                                                  DirectoryService.SERVICE_NAME,
                                                  serviceParam,
                                                  null,
                                                  null);

      // A GenericXcp is printed rather than thrown, so null stands both for a failed request and
      // for a reply that is not a Vector; callers cannot tell the two apart.
      if (reply != null && reply instanceof Vector)
        return((Vector)reply);
    }
    catch(GenericXcp xcp)
    {
      xcp.printStackTrace();
    }

    return(null);
  }

}
