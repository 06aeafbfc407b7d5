package nlk.event.placeManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * Posted by the place manager when the information of a known server changed; its id may have
 * changed too.
 */
public class ServerChangedEvt extends ModuleEvt
{
    public ServerChangedEvt()
    {
        super(null);
    }

    /**
     * @param module the <code>Module</code> posting the event.
     * @param serviceType the service type of the server, e.g. "cmapV3".
     * @param scope the scope the server was located in; "" for none.
     * @param oldServerInfo the server as it was known before.
     * @param newServerInfo the server as it is now.
     */
    public ServerChangedEvt(Module module, String serviceType, String scope, ServerInfo oldServerInfo,
                            ServerInfo newServerInfo)
    {
        // Both ServerInfo objects are kept because the server's id may have changed. A receiver
        // should find its old entry through oldServerInfo and replace it with newServerInfo.
        super(module);
        _serviceType = serviceType;
        // scope is "" rather than null when the server was located in no scope.
        _scope = scope;
        _oldServerInfo = oldServerInfo;
        _newServerInfo = newServerInfo;
    }

    /** The service type of the server. */
    public String _serviceType = null;

    /** The scope the server was located in. */
    public String _scope = null;

    /** The server as it was known before. */
    public ServerInfo _oldServerInfo = null;

    /** The server as it is now. */
    public ServerInfo _newServerInfo = null;
}
