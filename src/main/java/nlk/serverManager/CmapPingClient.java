package nlk.serverManager;

import edu.cyverix.net.HostConnectionInfo;

import nlk.resio.PingHelper;
import nlk.util.ServerRegistrar;

/**
 * Pings a server's ping service asking for the services of a type it runs; the answer is a Vector
 * of their ServerInfos, or null when the server did not answer.
 */
public class CmapPingClient
{
    private CmapPingClient()
    {
    }

    public static Object sendPing(String serviceType, HostConnectionInfo hci, int timeout)
    {
        // Both are checked first, so a null fails here rather than while the request is built or
        // sent.
        if (serviceType == null)
            throw new NullPointerException("serviceType");
        if (hci == null)
            throw new NullPointerException("hci");
        String request = ServerRegistrar.createServicesRequest(serviceType, "");
        // Returns the raw ping answer; callers pick the matching ServerInfo from it.
        return PingHelper.sendPingString(null, hci, request, timeout);
    }
}
