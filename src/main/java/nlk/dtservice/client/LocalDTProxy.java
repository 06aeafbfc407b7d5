package nlk.dtservice.client;

import java.lang.reflect.Proxy;

import nlk.base.ObjectId;
import nlk.dtservice.DiscussionThread;

/**
 * Builds DiscussionThread proxies whose calls reach the DiscussionThreadService through PrivServer
 * instead of posted events.
 */
public class LocalDTProxy {
	private static final Class[] _interfaceClass = { DiscussionThread.class };
	private static final ClassLoader _loader = _interfaceClass[0].getClassLoader();
	
	public LocalDTProxy() { }
	
	/**
	 * @return a DiscussionThread proxy forwarding calls to the local DiscussionThreadService
	 * @throws ResioXcp if the resource info cannot be obtained
	 */
	public DiscussionThread getDiscussionThread(ObjectId projectId, ObjectId resourceId, String account, String password) throws Exception {
		DiscussionThread dt = null;
		LocalServiceInvocationHandler handler = null;
		
		// The handler looks up the resource info, so a ResioXcp surfaces from this call.
		handler = new LocalServiceInvocationHandler(projectId, resourceId, account, password);
		dt = (DiscussionThread)Proxy.newProxyInstance(_loader, _interfaceClass, handler);
		
		return dt;
	}
}
