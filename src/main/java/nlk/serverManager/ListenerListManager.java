package nlk.serverManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The ListenerListManager class manages the list of listeners that are notified when 
 * servers, of a specific service type, become available or when they are no longer
 * available. Listeners can be added to or removed from this list by specifying
 * the ServerListener, service type, location period and the status period.
 */
class ListenerListManager
{
    /**
     * Maps a service type to its ListenerList; a type with no listeners left has no entry at all.
     */
    public ListenerListManager() { _listeners = new Hashtable(); }

    /**
     * Adds a server listener to the list.
     */
    public synchronized void addServerListener(String serviceType, ServerListener listener,
                                               long locationPeriod, long statusPeriod)
    {
        ListenerList listenerList = (ListenerList)_listeners.get(serviceType);

        if (listenerList == null)
        {
            listenerList = new ListenerList(serviceType);
            _listeners.put(serviceType, listenerList);
        }

        listenerList.addListener(listener, locationPeriod, statusPeriod);
    }

    /**
     * Remove a server listener from the list.
     */
    public synchronized void removeServerListener(String serviceType, ServerListener listener)
    {
        ListenerList listenerList = (ListenerList)_listeners.get(serviceType);

        if (listenerList != null)
        {
            listenerList.removeListener(listener);

            // Removing the empty list lets hasListeners rely on the key being present.
            if (listenerList.size() == 0)
                _listeners.remove(serviceType);
        }
    }

    /**
     * Check if the specified service type contains registered server listeners.
     */
    public synchronized boolean hasListeners(String serviceType)
    {
        if (_listeners.containsKey(serviceType))
        {
            return true;
        }

        return false;
    }

    /**
     * Check if the specified service type contains a listener registered to receive
     * status updates.
     */
    public synchronized boolean hasListenersForStatus(String serviceType)
    {
        ListenerList listenerList = (ListenerList)_listeners.get(serviceType);

        if (listenerList != null)
        {
            for (Enumeration e = listenerList.getListeners(); e.hasMoreElements();)
            {
                ListenerInfo li = (ListenerInfo)e.nextElement();
                // Only a positive status period counts; 0 and -1 both mean no status updates.
                if (li.getStatusPeriod() > 0)
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Determines if the specified listener is registered for the given service
     * type.
     */
    public synchronized boolean isRegistered(ServerListener listener, String serviceType)
    {
        Enumeration e = getListeners(serviceType);
        while (e.hasMoreElements())
        {
            ServerListener aListener = (ServerListener)e.nextElement();
            if (aListener.equals(listener))
                return true;
        }

        return false;
    }

    /**
     * Get an Enumeration of registered listeners for the specified service type.
     * Note: Any changes in registration may not affect the returned Enumeration
     * (i.e not dynamic when further modifications to the list of listeners using
     * addServerListener and removeServerListener).
     * @return an Enumeration of registered listeners
     */
    public synchronized Enumeration getListeners(String serviceType)
    {
        // Copied into a new Vector so callers can iterate without holding the monitor.
        Vector listeners = new Vector();

        ListenerList listenerList = (ListenerList)_listeners.get(serviceType);

        if (listenerList != null)
        {
            for (Enumeration e = listenerList.getListeners(); e.hasMoreElements();)
            {
                ListenerInfo li = (ListenerInfo)e.nextElement();
                listeners.add(li.getListener());
            }
        }

        return listeners.elements();
    }

    private Hashtable _listeners;
}
