package nlk.serverManager;

import java.util.Vector;

import edu.cyverix.net.HostConnectionInfo;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * Checks that a place (a server a user typed in) answers, with a given connection mode.
 */
public class ServerValidator
{
    /** How long to wait for the server's answer, in ms. */
    public static final int TIMEOUT = 10000;

    private ServerValidator()
    {
    }

    /**
     * Pings the server of sinfo with connMode.
     *
     * @return the server's own description of the service (with the address that answered), or
     * null when it did not answer
     */
    public static ServerInfo checkServer(ServerInfo sinfo, String connMode)
    {
        if (sinfo == null)
            throw new NullPointerException("sinfo");
        HostConnectionInfo hci = new HostConnectionInfo(sinfo.getIPAddress(), sinfo.getPortNumber(),
                                                        sinfo.getWebserverPortNumber(),
                                                        connMode != null ? connMode : HostConnectionInfo.NORMAL_CONN_MODE);
        Object reply = CmapPingClient.sendPing(sinfo.getServiceType(), hci, TIMEOUT);
        ServerInfo found = pickReply(reply, sinfo);
        if (found != null)
        {
            // A loopback address (127...) is only meaningful on the server's own host, so the
            // address that was pinged replaces it.
            if (found.getRegIPAddress().startsWith("127"))
                found.setRegIPAddress(sinfo.getIPAddress());
            // Records the address that answered; DefaultPingerTask pings this address in
            // preference to the advertised one.
            found.setValidIpAddr(sinfo.getIPAddress());
            found.setStatus(ServerInfo.STATUS_UP);
        }
        return found;
    }

    /**
     * The ServerInfo in a ping reply that describes the pinged server: the one with its id, else
     * the one on its port, else the first.
     */
    public static ServerInfo pickReply(Object reply, ServerInfo pinged)
    {
        // No reply (null), or a reply of another type, counts as no answer.
        if (!(reply instanceof Vector))
            return null;
        Vector v = (Vector) reply;
        ServerInfo first = null, samePort = null;
        for (int i = 0; i < v.size(); i++)
        {
            if (!(v.elementAt(i) instanceof ServerInfo))
                continue;
            ServerInfo s = (ServerInfo) v.elementAt(i);
            if (first == null)
                first = s;
            // A matching id wins at once. Otherwise the first ServerInfo on the pinged port is
            // used, and failing that the first ServerInfo of all. A reply with no ServerInfo gives
            // null.
            if (pinged.getServerId() != null && pinged.getServerId().equals(s.getServerId()))
                return s;
            if (samePort == null && s.getPortNumber() == pinged.getPortNumber())
                samePort = s;
        }
        return (samePort != null) ? samePort : first;
    }
}
