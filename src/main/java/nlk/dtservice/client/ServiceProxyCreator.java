/*
 * Static factory for remote DiscussionThread objects. createProxy wraps the server, project,
 * resource, credentials, module and core in a ServiceInvocationHandler and returns a
 * java.lang.reflect.Proxy, so every DiscussionThread call becomes a request event to that server.
 */
package nlk.dtservice.client;

import core.base.Core;
import core.base.Module;

import java.lang.reflect.Proxy;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.DiscussionThread;

public class ServiceProxyCreator {
    private static final Class[] _interfaceClass = { DiscussionThread.class };
    /**
     * Proxies are defined in the class loader of the DiscussionThread interface.
     */
    public static final ClassLoader _loader = _interfaceClass[0].getClassLoader();
    
    
    /**
     * Protected, so only the package and subclasses can instantiate it; callers use the static
     * factory.
     */
    protected ServiceProxyCreator() {}
    
    
    public static DiscussionThread
        createProxy(ObjectId serverId,
                        ObjectId projectId,
                        ResourceInfo resourceInfo,
                        String account,
                        String password,
                        Module module,
                        Core core,
                        boolean bypassPermissions) throws Exception {
        
        DiscussionThread dt = null;
        ServiceInvocationHandler handler = null;
        
        handler = new ServiceInvocationHandler(serverId, projectId, resourceInfo, account, password, module, core, bypassPermissions);
        dt = (DiscussionThread)Proxy.newProxyInstance(_loader, _interfaceClass, handler);
        
        return dt;
    }
}
