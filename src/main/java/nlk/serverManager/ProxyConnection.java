package nlk.serverManager;

import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;

/**
 * The ProxyConnection class provides a mechanism to send CMAP ping or create
 * socket connections with remote host connection information. This class caches
 * failed connection attempts to prevent hanging an application that attempts to
 * connect to a non-reachable host, especially over a lower speed interface like
 * a proxy server. A cached failure expires after 15 seconds.
 */
public class ProxyConnection
{
    /**
     * Returns null without trying when the same target failed within the last 15 seconds with an
     * equal or longer timeout.
     */
    public static Object sendPing(String serviceType, HostConnectionInfo hci, int timeout)
    {
        // first lookup in the cache
        if (!checkAddress(hci, timeout))
            return null;

        Object reply = CmapPingClient.sendPing(serviceType, hci, timeout);

        boolean failed = (reply == null);

        updateCache(hci, timeout, failed);
        
        return reply;
    }

    /**
     * Throws SocketException at once for a target that failed recently; a real failure is recorded
     * and rethrown.
     */
    public static Socket createSocket(HostConnectionInfo hci, int timeout) throws IOException
    {
        // first lookup in the cache
        if (!checkAddress(hci, timeout))
            throw new SocketException("Connection failed recently.");

        try
        {
            Socket s = RequestSender.getSocketCreator().createSocket(hci, timeout);

            // we get here on success
            updateCache(hci, timeout, false);

            return s;
        }
        catch (IOException ioXcp)
        {
            updateCache(hci, timeout, true);

            throw ioXcp;
        }
    }

    public static void clearCache()
    {
        _failedAddrs.clear();
    }

    // returns true if key is not in the cache so the connection should be retried
    // otherwise it returns false
    private static boolean checkAddress(HostConnectionInfo hci, int timeout)
    {
        String key = hci.getConnectionMode() +
            "://" +
            hci.getIPAddress() +
            ":" +
            hci.getPortNumber() +
            ":" +
            hci.getWebserverPortNumber();

        AddrInfo aInfo = (AddrInfo)ProxyConnection._failedAddrs.get(key);

        if (aInfo != null)
        {
            // An entry stays in force for 15000 ms after its latest failure; a later failure
            // restarts that period.
            if ((System.currentTimeMillis() - aInfo.getTimestamp()) >= MAX_FAILED_ADDR_CACHE_TIME)
            {
                // expired, remove it from the cache
                _failedAddrs.remove(key);
            }
            else
            {
                // a recent failure with an equal or longer timeout blocks the
                // attempt; a longer timeout than the failed one is retried
                if (aInfo.getTimeout() >= timeout)
                    return false;
            }
        }

        return true;
    }

    // if failed param is true then it adds the failed address to the hashtable
    // of failed addresses, otherwise the address is removed from the hashtable
    private static void updateCache(HostConnectionInfo hci, int timeout, boolean failed)
    {
        String key = hci.getConnectionMode() +
            "://" +
            hci.getIPAddress() +
            ":" +
            hci.getPortNumber() +
            ":" +
            hci.getWebserverPortNumber();

        if (failed)
        {
            AddrInfo aInfo = (AddrInfo)ProxyConnection._failedAddrs.get(key);

            if (aInfo != null)
            {
                // if the previous timeout value was smaller then update to the
                // larger value
                if (aInfo.getTimeout() < timeout)
                    aInfo.setTimeout(timeout);

                aInfo.setTimestamp(System.currentTimeMillis());
            }
            else
                aInfo = new AddrInfo(timeout);

            ProxyConnection._failedAddrs.put(key, aInfo);
        }
        else
            ProxyConnection._failedAddrs.remove(key);

    }

    /**
     * Shared static table; Hashtable synchronizes single calls, but the check followed by the
     * update is not atomic.
     */
    private static final Hashtable _failedAddrs = new Hashtable();

    static final int MAX_FAILED_ADDR_CACHE_TIME = 15000;

    // contains info pertaining to an address that failed for either sendPing or createSocket
    private static class AddrInfo
    {
        public AddrInfo(int timeout)
        {
            setTimeout(timeout);
            setTimestamp(System.currentTimeMillis());
        }

        public int getTimeout() { return _timeout; }

        public long getTimestamp() { return _timestamp; }

        public void setTimeout(int timeout) { _timeout = timeout; }

        public void setTimestamp(long timestamp) { _timestamp = timestamp; }

        private int _timeout;
        private long _timestamp;
    }
}
