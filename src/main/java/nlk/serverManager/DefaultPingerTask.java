/*
 * Pings the entry's server with plain pings, trying each timeout in turn until one gets an answer,
 * then reports to the server manager either UP with the elapsed time or DOWN.
 */
package nlk.serverManager;

import edu.cyverix.net.HostConnectionInfo;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.PingHelper;

/**
 * Pings a server of another service type with a plain ping (an OK answer means it is up) and
 * records its status.
 */
public class DefaultPingerTask extends PingerTask
{
    public DefaultPingerTask(ServerManager slm, ServerEntry se, int[] tsArray)
    {
        super(slm, se, tsArray);
    }

    public void run()
    {
        ServerInfo si = _se.getServerInfoRef();
        // Prefers the address that last answered over the server's listed IP address.
        String addr = (si.getValidIpAddr() != null) ? si.getValidIpAddr() : si.getIPAddress();
        HostConnectionInfo hci = new HostConnectionInfo(addr, si.getPortNumber(), si.getWebserverPortNumber(),
                                                        si.getConnectionMode());
        // With no timeouts given, makes a single try of 5000 ms.
        int[] timeouts = (_tsArray != null && _tsArray.length > 0) ? _tsArray : new int[] { 5000 };
        Object reply = null;
        long start = System.currentTimeMillis();
        for (int t = 0; t < timeouts.length && reply == null; t++)
            reply = PingHelper.sendPing(hci, timeouts[t]);
        if (reply != null)
        {
            // The time counts every try, so timeouts {2000, 5000} with a first try that times out
            // and a second that answers after 300 ms record about 2300 ms.
            _slm.updateLastResponseTime(_se.getServiceType(), _se.getKey(), System.currentTimeMillis() - start);
            _slm.updateServerStatus(_se.getServiceType(), _se.getKey(), ServerInfo.STATUS_UP);
        }
        else
        {
            _slm.updateServerStatus(_se.getServiceType(), _se.getKey(), ServerInfo.STATUS_DOWN);
        }
    }
}
