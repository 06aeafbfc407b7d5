/*
 * Backs the dynamic DiscussionThread proxies built by LocalDTProxy. Each interface call becomes a
 * DTServiceRequestEvt that is handed to this process's DiscussionThreadService through
 * PrivServer.requestToService, without an event synchronizer. The constructor resolves the
 * ResourceInfo once from the project and resource ids. Every later call reuses it together with
 * the stored account and password.
 */
package nlk.dtservice.client;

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
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;

public class LocalServiceInvocationHandler implements InvocationHandler {
	protected ObjectId _projectId;
    protected ObjectId _resourceId;
    protected ResourceInfo _resourceInfo;
	protected String _account;
	protected String _password;
	
	
	public LocalServiceInvocationHandler(ObjectId projectId, ObjectId resourceId, String account, String password) throws ResioXcp {
		super();
		PrivServer server = null;
		
		_projectId = projectId;
		_resourceId = resourceId;
		_account = account;
		_password = password;
		
		server = PrivServer.getPrivServer();
		// Resource lookup happens at construction, so a failed lookup surfaces as ResioXcp before
		// any proxy exists.
		_resourceInfo = server.getResourceInfo(_projectId, _resourceId);
	}
	
	
	
	/**
	 * @param proxy
	 * @param method
	 * @param args the array of arguments, transfered, by reference, onto the server.
	 * @throws DTXcp
	 * @throws NullParameterXcp
	 * @return The return value, if any
	 */
	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        PrivServer server =  PrivServer.getPrivServer();
		// No module is passed, and the target is the PrivServer's own server id.
		DTServiceRequestEvt rqstEvt = new DTServiceRequestEvt(new DTServiceRequestRepEvt(), null, server.getServerId(), _projectId,
				                                              _resourceInfo, method.getName(), _account, _password);

        if (args != null) {
          for (int i = 0; i < args.length; i++) {
            // Null arguments are replaced by NullParameter markers in the caller's own array; each
            // argument is then stored under its position as a string key, 0, 1 and so on.
            if (args[i] == null) {
              args[i] = new NullParameter();
            }
            rqstEvt.put(Integer.toString(i), (Serializable)args[i]);
          }
        }

        Object result = null;
        try {
            ServiceRequest rqst = new ServiceRequest();
            rqst.setServiceParam(rqstEvt);
            DTServiceRequestRepEvt repEvt = (DTServiceRequestRepEvt)server.requestToService("DiscussionThreadService", rqst, true);
            
            if (repEvt._exception != null) {
                // DT errors from the service pass through unchanged; other exceptions are printed
                // and wrapped as INTERNAL_SERVER_ERROR.
                if (repEvt._exception instanceof DTXcp || repEvt._exception instanceof NullParameterXcp) {
                  throw repEvt._exception;
                } else {
                  repEvt._exception.printStackTrace();
                  throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, repEvt._exception.getMessage());
                }
            } else {
                result = repEvt.get("result");
                return result;
            }

        } catch (ResioXcp resioXcp) {
            // Access-denied errors skip the stack trace, but every ResioXcp still becomes an
            // INTERNAL_SERVER_ERROR DTXcp.
            if (resioXcp.getCode() != ResioXcp.ACCESS_DENIED) {
                resioXcp.printStackTrace();
            }
            throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, resioXcp.getMessage());
        }
	}

}
