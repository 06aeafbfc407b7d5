package nlk.serverManager;

/**
 * Encapsulates the ServerListener that is subscribed to receive notification of
 * server availability for a particular service type. The subscription has 2
 * settings, the location period and the status period. The location period
 * specifies, in millis, how often to run the server locators and notify the
 * listener of only new servers (servers that have previously not been reported
 * as available. If location periodic notification is not desired, set the
 * location period to -1. The status period specifies, in millis, how often to
 * ping servers that are currently available and notify the listener of only
 * changes in server availability. If status periodic notification is not
 * desired, set the status period to -1.
 */
public class ListenerInfo
{
    /**
     * Period values are in milliseconds, and -1 turns that kind of notification off;
     * ListenerListManager treats any status period at or below zero as no status updates.
     */
    public ListenerInfo(String serviceType, ServerListener listener,
                        long locationPeriod, long statusPeriod)
    {
        _serviceType = serviceType;
        _listener = listener;
        _locationPeriod = locationPeriod;
        _statusPeriod = statusPeriod;
    }

    public String getServiceType() { return _serviceType; }

    public ServerListener getListener() { return _listener; }

    public long getLocationPeriod() { return _locationPeriod; }

    public long getStatusPeriod() { return _statusPeriod; }
    
    private String _serviceType;
    private ServerListener _listener;
    private long _locationPeriod;
    private long _statusPeriod;
}
