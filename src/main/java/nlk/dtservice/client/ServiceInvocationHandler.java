/*
 * Backs the remote DiscussionThread proxies made by ServiceProxyCreator. Each interface call
 * becomes a DTServiceRequestEvt that names the called method and stores the arguments by position.
 * The event is posted through an EventSynchronizer until a reply with the same request id arrives.
 * The reply's result entry is returned, and reply-side exceptions reach the caller as DTXcp. All
 * fields are fixed at construction, so one handler serves every call on its proxy.
 */
package nlk.dtservice.client;

import core.base.Core;
import core.base.Module;
import core.exception.InvalidParameterXcp;
import core.exception.NoReplyEvtXcp;
import core.util.EventSynchronizer;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.event.DTServiceRequestEvt;
import nlk.dtservice.event.DTServiceRequestRepEvt;
import nlk.dtservice.utils.NullParameter;
import nlk.exception.dt.DTXcp;
import nlk.exception.dt.NullParameterXcp;

public class ServiceInvocationHandler implements InvocationHandler {
    private ObjectId _serverId;
    private ObjectId _projectId;
    private ResourceInfo _resourceInfo;
    private String _account;
    private String _password;
    private Module _module;
    private Core _core;
    
    
    
    public ServiceInvocationHandler(ObjectId serverId,
                                   ObjectId projectId,
                                   ResourceInfo resourceInfo,
                                   String account,
                                   String password,
                                   Module module,
                                   Core core,
                                   boolean bypassPermissions) {
        _serverId = serverId;
        _projectId = projectId;
        _resourceInfo = resourceInfo;
        _account = account;
        _password = password;
        _module = module;
        _core = core;
        _bypassPermissions = bypassPermissions;
    }

    

    /**
     * @param obj
     * @param method
     * @param args the array of arguments, transfered, by reference, onto the server.
     * @throws DTXcp
     * @throws NullParameterXcp
     * @return The return value, if any
     */
    @Override
    public Object invoke(Object obj, Method method, Object[] args) throws Throwable {

        DTServiceRequestRepEvt repEvt = new DTServiceRequestRepEvt();
        DTServiceRequestEvt rqstEvt = new DTServiceRequestEvt(repEvt, _module, _serverId, _projectId,
                                              _resourceInfo, method.getName(), _account, _password);
        rqstEvt.setBypassPermissions(_bypassPermissions);
        // The reply given to the constructor is replaced by one built from the finished request,
        // and the request is then pointed at that new reply.
        repEvt = new DTServiceRequestRepEvt(rqstEvt);
        rqstEvt.setServiceRequestRepEvt(repEvt);

        if (args != null) {
          for (int i = 0; i < args.length; i++) {
            // Nulls become NullParameter markers in the caller's array, stored under keys 0, 1 and
            // so on. A non-Serializable argument fails the cast with ClassCastException before
            // anything is sent, outside the wrapping try, so it reaches the caller unwrapped.
            if (args[i] == null) {
              args[i] = new NullParameter();
            }
            rqstEvt.put(Integer.toString(i), (Serializable)args[i]);
          }
        }

        ObjectId requestId = rqstEvt.getRequestId();

        repEvt = null;

        Object result = null;
        try {
        try {
          // Fire off request and wait for reply event
          EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
        
          boolean endRequest = false;
          // Reposts the same request until a reply with a matching non-null request id comes back;
          // unlike DTProxy, a reply without an id does not end the loop.
          while (!endRequest) {
            eventSync.reset();
            eventSync.addEventToPost(rqstEvt);
            eventSync.addExpectedReplyEvent(new DTServiceRequestRepEvt());
            eventSync.setNrExpectedReplies(1);
            eventSync.setTimeout(-1);
            eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

            repEvt = (DTServiceRequestRepEvt)eventSync.getReplyEvent();

            if (repEvt == null) {
              // Here a missing reply is a COMMUNICATION_FAILURE rather than a null result.
              throw new DTXcp(DTXcp.COMMUNICATION_FAILURE);
            } else {
              if (repEvt.getRequestId() != null && repEvt.getRequestId().equals(requestId)) {
                endRequest = true;
                if (repEvt._exception != null) {
                  if (repEvt._exception instanceof DTXcp || repEvt._exception instanceof NullParameterXcp) {
                    throw repEvt._exception;
                  } else {
                    repEvt._exception.printStackTrace();
                    throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, repEvt._exception.getMessage());
                  }
                }
                // The value under key result is what the proxy call returns.
                result = repEvt.get("result");
              }
            }
          }
        } catch (InvalidParameterXcp ipx) {
          System.err.println("DTServiceInvocationHandler : Problem creating EventSynchronizer: " + ipx.toString());
          repEvt = null;
          throw new DTXcp(DTXcp.COMMUNICATION_FAILURE, ipx.toString());
        } catch (NoReplyEvtXcp nrex) {
          System.err.println("DTServiceInvocationHandler : No DTServiceRequestRepEvt returned: " + nrex.toString());
          repEvt = null;
          throw new DTXcp(DTXcp.COMMUNICATION_FAILURE, nrex.toString());
        }
        return result;
        } catch (Throwable t) {
          // anything other than a DTXcp is wrapped into one
          if (!(t instanceof DTXcp)) {
            // DTXcp instances pass through unchanged, including the synchronizer failures mapped
            // above and DT errors from the reply; anything else becomes COMMUNICATION_FAILURE with
            // its message.
            throw new DTXcp(DTXcp.COMMUNICATION_FAILURE, t.getMessage());
          }
          throw t;
        }
      }

    /**
     * Declared after the constructor, but field initialisers run before the constructor body, so
     * the value set in the constructor is what invoke reads.
     */
    private boolean _bypassPermissions = false;

}
