package nlk.serverManager;

import edu.cyverix.net.HostConnectionInfo;

import java.util.Enumeration;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;

/**
 * The PrivateCmapServerPingerTask class is derived from the
 * CmapServerPingerTask class and provides the ability to ping private CMAP
 * servers not discovered using an SLP locator. It does this by attempting to
 * ping cmap servers of different connection modes.
 */
public class PrivateCmapServerPingerTask extends CmapServerPingerTask
{
    public PrivateCmapServerPingerTask(ServerManager slm, ServerEntry se, int[] tsArray)
    {
        super(slm, se, tsArray);
        
        initConnModes();
    }

    /**
     * Creates list of connection modes to try by first looking at the
     * server's serverConnectionMode value, then appending "normal", "pki"
     * and "ssl" if they are not already in the list.
     */
    private void initConnModes()
    {
        // add the user's connection mode, if any
        ServerInfo sInfo = _se.getServerInfoRef();
        String cm = (String)sInfo.get("serverConnectionMode");
        if (cm != null)
            _connModes.add(cm);

        // add remaining connection modes from known modes of connection

        if (!_connModes.contains("normal"))
            _connModes.add("normal");

        if (!_connModes.contains("pki"))
            _connModes.add("pki");

        if (!_connModes.contains("ssl"))
            _connModes.add("ssl");
    }

    /**
     * Returns the first reply that succeeds; null only when every connection mode fails.
     */
    protected ServerInfo ping(String ipAddress, int timeout)
    {
        for (Enumeration e = _connModes.elements(); e.hasMoreElements();)
        {
            String connMode = (String)e.nextElement();

            ServerInfo sinfo = pingAux(ipAddress, timeout, connMode);
            if (sinfo != null)  // success
                return sinfo;
        }

        return null;   // fail
    }

    private ServerInfo pingAux(String ipAddress, int timeout, String connMode)
    {
        ServerInfo sInfo = _se.getServerInfoRef();
        String serviceType = sInfo.getServiceType();
        int port = sInfo.getPortNumber();
        int webserverPort = sInfo.getWebserverPortNumber();

        HostConnectionInfo hci = new HostConnectionInfo(ipAddress, port, webserverPort, connMode);
        // Goes through ProxyConnection, so a mode that failed recently may be skipped without any
        // network attempt.
        Object reply = ProxyConnection.sendPing(serviceType, hci, timeout);

        if ((reply != null) &&
            (reply instanceof Vector))
        {
            Vector v = (Vector)reply;

            if (v.size() > 0)
            {
                Object obj = v.get(0);
                if (obj instanceof ServerInfo)
                {
                    ServerInfo sinfo = (ServerInfo)obj;
                    // A registered address starting with "127" is a loopback address and useless
                    // remotely, so the address that was pinged is used instead.
                    if (sinfo.getRegIPAddress().startsWith("127"))
                        sinfo.setRegIPAddress(ipAddress);

                    // remember the address that answered for future status updates
                    sinfo.setValidIpAddr(hci.getIPAddress());

                    // for a user-added server that is not down, keep the
                    // port numbers that were used for the ping
                    if (_se.getSourceInfoRef().isFoundViaUserAdded() &&
                        !_se.getServerInfoRef().getStatus().equals("down"))
                    {
                        sinfo.setPortNumber(port);
                        sinfo.setWebserverPortNumber(webserverPort);
                    }
                    
                    return sinfo;
                }
            }
        }

        return null;
    }

    private Vector _connModes = new Vector();

}
