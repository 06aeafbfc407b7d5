package nlk.event.placeManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * Posted by the place manager when a server of the given service type is no longer available.
 */
public class ServerRemovedEvt extends ModuleEvt
{
    public ServerRemovedEvt()
    {
        super(null);
    }

    /**
     * @param module the <code>Module</code> posting the event.
     * @param serviceType the service type of the server, e.g. "cmapV3".
     * @param scope the scope the server was located in; "" for none.
     * @param serverInfo the server.
     */
    public ServerRemovedEvt(Module module, String serviceType, String scope, ServerInfo serverInfo)
    {
        // The values are stored as given. A listener should find the server to remove by comparing
        // with its own entries, matching on serviceType and scope as well as serverInfo.
        super(module);
        _serviceType = serviceType;
        _scope = scope;
        _serverInfo = serverInfo;
    }

    /** The service type of the server. */
    public String _serviceType = null;

    /** The scope the server was located in. */
    public String _scope = null;

    /** The server. */
    public ServerInfo _serverInfo = null;
}
