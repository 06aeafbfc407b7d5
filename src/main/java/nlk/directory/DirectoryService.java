/*
 * Answers directory lookups for server lists. initService gets the ServerManager singleton and
 * asks it to cache server lists for every type in ServerManager.SERVICE_TYPES; requestToService
 * later filters those cached lists for callers. Connections handed to handleRequest are closed
 * without being read, so lookups reach this service only as Serializable requests. initService
 * must succeed before requestToService is called, because _sm is set only there.
 */
package nlk.directory;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.ServiceRequest;
import nlk.serverManager.ServerManager;

public class DirectoryService extends Service
{
  public static final String SERVICE_NAME = "DirectoryService";
  public static final String SERVICE_TYPE_KEY = "serviceType";
  public static final String SCOPE_LIST_KEY = "scopeList";
  public static final String AGENT_INFO_KEY = "agentInfo";
  private static final int DEFAULT_LOCATION_PERIOD = 1800000;
  private ServerManager _sm;


  public Hashtable getAttributes()
  {
    return null;
  }



  public String getServiceName()
  {
    return SERVICE_NAME;
  }




  public String getServiceType()
  {
    return null;
  }





  public void handleRequest(CommHelper commHelper, boolean trusted)
  {
    commHelper.closeConnection();
  }




  /**
   * If getting the ServerManager fails, the error is printed, _sm stays null and the method
   * returns false. On success, each service type gets one cacheList call with the fixed
   * DEFAULT_LOCATION_PERIOD and 0 as its last argument.
   */
  public boolean initService()
  {
    try
    {
      _sm = ServerManager.getInstance();
    }
    catch(Exception xcp)
    {
      xcp.printStackTrace();
      return false;
    }

    for(int i=0; i<ServerManager.SERVICE_TYPES.length; ++i)
      _sm.cacheList(ServerManager.SERVICE_TYPES[i], DEFAULT_LOCATION_PERIOD, 0);

    return true;
  }



  public boolean okToStopService()
  {
    return true;
  }



  public Serializable requestToService(Serializable request, boolean trusted)
  {
    Vector reply = null;
    String serviceType = null;
    String scopeList = null;
    String agentInfo = null;

    // Returns null, not an empty Vector, when the request is not a ServiceRequest or carries no
    // serviceType parameter. An empty Vector means a type was given but no cached server passed
    // the filters below.
    if (request == null || !(request instanceof ServiceRequest))
      return reply;

    reply = new Vector();
    ServiceRequest serviceRequest = (ServiceRequest)request;
    Hashtable requestParams = (Hashtable)serviceRequest.get("service.param");

    if (requestParams != null)
    {
      serviceType = (String)requestParams.get(SERVICE_TYPE_KEY);
      scopeList = (String)requestParams.get(SCOPE_LIST_KEY);
      agentInfo = (String)requestParams.get(AGENT_INFO_KEY);
    }

    if (serviceType == null)
      return null;

    if (agentInfo != null)
      _sm.addClientAgentInfo(serviceType, agentInfo);

    ServerInfo si;
    String scope;
    Enumeration e = _sm.getCachedListOfServers(serviceType);
    while (e.hasMoreElements())
    {
      si = (ServerInfo)e.nextElement();

      if (si.isPreferred())
        continue;

      // The status is set on the object getCopy returns, not on the enumerated cached entry;
      // preferred servers have already been skipped above.
      si = si.getCopy();
      si.setStatus("havent_tried");

      scope = (String)si.getAttributes().get("scope");

      // scopeList is compared with the whole scope attribute, ignoring case: "Public" matches a
      // scope of "public" but not "public,private". A server with no scope is dropped whenever
      // scopeList is given.
      if (scopeList != null && (scope == null || !scope.equalsIgnoreCase(scopeList)))
        continue;

      reply.add(si);
    }

    return(reply);
  }



  public void restartService()
  {
  }

}
