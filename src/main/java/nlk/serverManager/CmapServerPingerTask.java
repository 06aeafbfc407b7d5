package nlk.serverManager;

import java.util.Vector;

import edu.cyverix.net.HostConnectionInfo;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * Pings a CmapServer (or index server) of the server manager's lists through its ping service,
 * trying the timeouts in turn, and records the result: the server's fresh description and "up",
 * or "down".
 */
public class CmapServerPingerTask extends PingerTask
{
    public CmapServerPingerTask(ServerManager slm, ServerEntry se, int[] tsArray)
    {
        super(slm, se, tsArray);
    }

    public void run()
    {
        ServerInfo si = _se.getServerInfoRef();
        String serviceType = _se.getServiceType();
        String key = _se.getKey();

        // Addresses are tried in this order: the last one that answered, the listed one, then the
        // registered one. Repeats are dropped so no address is tried twice per timeout.
        Vector addrs = new Vector();
        if (si.getValidIpAddr() != null)
            addrs.add(si.getValidIpAddr());
        if (!addrs.contains(si.getIPAddress()))
            addrs.add(si.getIPAddress());
        if (si.getRegIPAddress() != null && !addrs.contains(si.getRegIPAddress()))
            addrs.add(si.getRegIPAddress());

        // With no timeouts given, a single try with 5000 is used.
        int[] timeouts = (_tsArray != null && _tsArray.length > 0) ? _tsArray : new int[] { 5000 };
        ServerInfo reply = null;
        long start = System.currentTimeMillis();
        // Every address is tried with one timeout before any with the next, stopping at the first
        // reply. For example, 2 timeouts and 3 addresses give at most 6 pings.
        for (int t = 0; t < timeouts.length && reply == null; t++)
            for (int a = 0; a < addrs.size() && reply == null; a++)
                reply = ping((String) addrs.elementAt(a), timeouts[t]);
        // Elapsed time covers every try, including those that failed before the answer.
        long elapsed = System.currentTimeMillis() - start;

        if (reply != null)
        {
            _slm.updateLastResponseTime(serviceType, key, elapsed);
            // The update may give the entry a new key, so the status goes under that key when one
            // is returned.
            String newKey = _slm.updateServerInfo(serviceType, key, reply);
            _slm.updateServerStatus(serviceType, newKey != null ? newKey : key, ServerInfo.STATUS_UP);
        }
        else
        {
            _slm.updateServerStatus(serviceType, key, ServerInfo.STATUS_DOWN);
        }
    }

    /** The server's description of the service, got by pinging it at ipAddress; null when it did not answer. */
    protected ServerInfo ping(String ipAddress, int timeout)
    {
        ServerInfo si = _se.getServerInfoRef();
        HostConnectionInfo hci = new HostConnectionInfo(ipAddress, si.getPortNumber(), si.getWebserverPortNumber(),
                                                        si.getConnectionMode());
        Object reply = ProxyConnection.sendPing(si.getServiceType(), hci, timeout);
        ServerInfo found = ServerValidator.pickReply(reply, si);
        if (found != null)
        {
            // A registered address starting with "127" is replaced by the address the server was
            // actually reached at.
            if (found.getRegIPAddress().startsWith("127"))
                found.setRegIPAddress(ipAddress);
            // Kept so that the next run tries this address first.
            found.setValidIpAddr(ipAddress);
        }
        return found;
    }
}
