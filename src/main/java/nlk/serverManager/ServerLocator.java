package nlk.serverManager;

import java.util.Enumeration;

/**
 * Finds servers of one service type (by broadcast, through a directory of places, ...). The
 * ServerManager's location task runs its locators and adds what they return.
 */
public abstract class ServerLocator
{
    public ServerLocator(String serviceType)
    {
        if (serviceType == null)
            throw new NullPointerException("serviceType");
        // The service type is fixed when the locator is made. A null type is refused, so
        // getServiceType never returns null.
        _serviceType = serviceType;
    }

    public String getServiceType()
    {
        return _serviceType;
    }

    /** Starts a search; the ServerEntries found are returned as they come. */
    public abstract Enumeration findServers();

    /** Stops a search under way. */
    public abstract void cancel();

    protected final String _serviceType;
}
