/*
 * Holds the listener registrations for one service type in a table keyed by ServerListener, each
 * mapped to a ListenerInfo that carries its location and status periods.
 */
package nlk.serverManager;

import java.util.Enumeration;
import java.util.Hashtable;

public class ListenerList
{
    public ListenerList(String serviceType)
    {
        _serviceType = serviceType;
        _list = new Hashtable();
    }

    public String getServiceType() { return _serviceType; }

    public boolean containsListener(ServerListener listener)
    {
        return _list.containsKey(listener);
    }

    public void addListener(ServerListener listener, long locationPeriod, long statusPeriod)
    {
        ListenerInfo slInfo = new ListenerInfo(_serviceType, listener, locationPeriod, statusPeriod);

        // Registering the same listener again replaces its earlier periods instead of adding a
        // duplicate.
        _list.put(listener, slInfo);
    }

    public void removeListener(ServerListener listener) { _list.remove(listener); }

    public int size() { return _list.size(); }

    public Enumeration getListeners() { return _list.elements(); }

    String _serviceType;
    Hashtable _list;
}
