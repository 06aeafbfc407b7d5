/*
 * Client-side access to the DiscussionThreadService on another server. Both public paths first
 * pass checkForService, which rejects the local server and any server whose advertised services
 * lack that name. createDiscussionThread posts a DTServiceRequestEvt through an EventSynchronizer
 * and blocks for the matching DTServiceRequestRepEvt. When the reply's result is Boolean true, it
 * hands off to getDiscussionThread, which returns a dynamic DiscussionThread proxy from
 * ServiceProxyCreator. The only state is the local server id given at construction.
 */
package nlk.dtservice.client;

import core.base.Core;
import core.base.Module;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.EventSynchronizer;

import java.util.Enumeration;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.dtservice.DiscussionThread;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.event.DTServiceRequestEvt;
import nlk.dtservice.event.DTServiceRequestRepEvt;
import nlk.exception.dt.DTXcp;
import nlk.exception.dt.NullParameterXcp;
import nlk.util.ServerList;

public class DTProxy {
    /**
     * Id of the server this client runs on; while it is null, checkForService skips the
     * local-server rejection.
     */
    private ObjectId _localServerId = null;
    
    
    
    public DTProxy(ObjectId serverId) {
        
        _localServerId = serverId;
    }
    
    
    

    /**
     * Utility method -- checks for the existence of the DiscussionThreadService on a server.
     * 
     * @throws DTXcp if the server is the local one or the DiscussionThreadService is not defined on it
     */

    protected void checkForService(ObjectId serverId) throws DTXcp {

        System.out.println("Local serverId=" + _localServerId);
        System.out.println("ServerId=" + serverId);
        // A request aimed at the local server is refused here; a null serverId passes this test
        // and is left to the server list lookup.
        if ((_localServerId != null) && (serverId != null)
            && (_localServerId.equals(serverId))) {
            throw new DTXcp(DTXcp.NO_DT_SERVICE_ON_SERVER);
        }
        
        // The server must be known to the ServerList; an unknown id yields null info and the same
        // NO_DT_SERVICE_ON_SERVER error as a missing service.
        ServerInfo info = ServerList.getServerList().getServerInfo(serverId);
        if (info != null) {
            boolean found = false;

            Enumeration e = info.getServices();
            // Scans the advertised service names, stopping at the first exact match of the string
            // DiscussionThreadService.
            while ((!found) && (e.hasMoreElements())) {
                if (e.nextElement().equals("DiscussionThreadService")) {
                    found = true;
                }
            }

            if (!found) {
                throw new DTXcp(DTXcp.NO_DT_SERVICE_ON_SERVER);
            }
        } else {
            throw new DTXcp(DTXcp.NO_DT_SERVICE_ON_SERVER);
        }
    }
    
    
    /**
     * Shorthand that sends the create method with bypassPermissions false.
     */
    public DiscussionThread createDiscussionThread(ObjectId serverId,
                                          ObjectId projectId,
                                          ResourceInfo resourceInfo,
                                          DTProperties props,
                                          String account,
                                          String password,
                                          Module module,
                                          Core core) throws DTXcp {
        return createDiscussionThread(serverId, projectId, resourceInfo, props, account, password, module, core, "create", false);
    }
    
    /**
     * Same as above, but the caller chooses bypassPermissions; the method name sent is still
     * create.
     */
    public DiscussionThread createDiscussionThread(ObjectId serverId,
                                          ObjectId projectId,
                                          ResourceInfo resourceInfo,
                                          DTProperties props,
                                          String account,
                                          String password,
                                          Module module,
                                          Core core,
                                          boolean bypassPermissions) throws DTXcp {
        return createDiscussionThread(serverId, projectId, resourceInfo, props, account, password, module, core, "create", bypassPermissions);
    }
    

    /**
     * methodName picks the server-side operation, so a request other than create gets the same
     * reply handling. Returns null when no reply arrives, when the synchronizer fails, when the
     * result is not Boolean true, or when fetching the proxy afterwards throws.
     */
    public DiscussionThread createDiscussionThread(ObjectId serverId,
                                          ObjectId projectId,
                                          ResourceInfo resourceInfo,
                                          DTProperties props,
                                          String account,
                                          String password,
                                          Module module,
                                          Core core,
                                          String methodName,
                                          boolean bypassPermissions) throws DTXcp {

       final String funcname = "DTProxy::createDiscussionThread: ";

       checkForService(serverId);

       DiscussionThread dt = null;

       DTServiceRequestEvt rqstEvt =
           new DTServiceRequestEvt(new DTServiceRequestRepEvt(), module, serverId, projectId, resourceInfo, methodName, account, password);
       
       rqstEvt.setBypassPermissions(bypassPermissions);
       
       // The thread properties travel in the request under the key properties.
       rqstEvt.put("properties",props);
       
       // Kept so the loop can tell this request's reply from other replies arriving on the same
       // event path.
       ObjectId requestId = rqstEvt.getRequestId();
       DTServiceRequestRepEvt repEvt = null;
       
       Object result = null;
       try{
        try {
          // Fire off request and wait for reply event
          EventSynchronizer eventSync = new EventSynchronizer(core, module);
        
          boolean endRequest = false;
          // Loops until a reply with this request id, or with no request id at all, comes back; a
          // reply for another request makes the same event be posted again.
          while (!endRequest) {
            eventSync.reset();
            eventSync.addEventToPost(rqstEvt);
            eventSync.addExpectedReplyEvent(new DTServiceRequestRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

            repEvt = (DTServiceRequestRepEvt)eventSync.getReplyEvent();
            System.out.println("\tDT: GOT REP EVT BACK");

            // No reply ends the loop with result still null, so the method returns null rather
            // than throwing.
            if (repEvt == null) {
                System.out.println("\tDT: REPEVT IS NULL");
              endRequest = true;
            } else {
              if (repEvt.getRequestId() == null || repEvt.getRequestId().equals(requestId)) {
                endRequest = true;
                if (repEvt._exception != null) {
                  // DT errors are rethrown here and land in the outer catch, which copies code and
                  // information into a new DTXcp; any other exception from the reply is printed
                  // and turned into a DTXcp.
                  if (repEvt._exception instanceof DTXcp || repEvt._exception instanceof NullParameterXcp) {
                    throw repEvt._exception;
                  } else {
                    repEvt._exception.printStackTrace();
                    if(repEvt._exception.getCode() == 55)
                        throw new DTXcp(15,repEvt._exception.getMessage());
                    else throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, repEvt._exception.getMessage());
                  }
                }
                result = repEvt.get("result");
              }
            }
          }
        } catch (InvalidParameterXcp ipx) {
          // Synchronizer setup and no-reply failures are only logged; result stays null and the
          // method returns null.
          System.err.println("DTServiceInvocationHandler : Problem creating EventSynchronizer: " + ipx.toString());
          repEvt = null;
        } catch (NoReplyEvtXcp nrex) {
          System.err.println("DTServiceInvocationHandler : No DTServiceRequestRepEvt returned: " + nrex.toString());
          repEvt = null;
        }
        } catch (DTXcp xcp) {
          throw new DTXcp(xcp.getCode(), xcp.getInformation());
        } catch (Throwable t) {
          // Anything else thrown during the request phase, unchecked exceptions included, becomes
          // an INTERNAL_SERVER_ERROR DTXcp carrying its message.
          throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, t.getMessage());
        }
       
       // if the DT was succesfully created, lets get a reference to it before we leave (if we are succesful, otherwise return null);
       if(result != null) {
           // The server reports creation as a Boolean; any other result type leaves dt null.
           if(result instanceof Boolean) {
               Boolean created = (Boolean)result;
               
               //we got a DT created
               if(created.equals(true)) {
                   try {
                       // A second step reaches the new thread by building a proxy for the same
                       // server, project and resource; any exception here is discarded and null is
                       // returned.
                       dt = getDiscussionThread(serverId, projectId, resourceInfo, account, password, module, core, bypassPermissions);
                   } catch (Exception exception) {
                       
                   }
               }
           }
       }
       
       return dt;
    }

    public DiscussionThread getDiscussionThread(ObjectId serverId,
                                        ObjectId projectId,
                                        ResourceInfo resourceInfo,
                                        String account,
                                        String password,
                                        Module module,
                                        Core core,
                                        boolean bypassPermissions) throws Exception {
    	
    	// checkForService runs again because this method is also public; the returned proxy sends
    	// each DiscussionThread call through ServiceInvocationHandler.
    	checkForService(serverId);
        return ServiceProxyCreator.createProxy(serverId, projectId, resourceInfo, account, password, module, core, bypassPermissions);
    }
}
