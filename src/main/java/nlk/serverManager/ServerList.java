/*
 * Maps server keys to the ServerEntries of one service type, which is fixed and non-null from
 * construction; get casts each stored value to ServerEntry.
 */
package nlk.serverManager;

import java.util.Hashtable;

/**
 * The servers of one service type known to the ServerManager: ServerEntries by key.
 */
public class ServerList extends Hashtable
{
    public ServerList(String serviceType)
    {
        if (serviceType == null)
            throw new NullPointerException("serviceType");
        _serviceType = serviceType;
    }

    public String getServiceType()
    {
        return _serviceType;
    }

    /**
     * Returns null for an absent key; a value that is not a ServerEntry throws ClassCastException.
     */
    public ServerEntry get(String key)
    {
        return (ServerEntry) super.get(key);
    }

    public boolean containsKey(String key)
    {
        return super.containsKey(key);
    }

    private final String _serviceType;
    private static final long serialVersionUID = 8812077354125618395L;
}
