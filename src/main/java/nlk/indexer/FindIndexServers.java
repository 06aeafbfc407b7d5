/*
 * Tracks the indexer servers currently reported as up, through a single shared instance that
 * ServerManager notifies as a ServerListener. handleServerEvent adds and removes entries by server
 * id, and the other methods read the list, most of them under the _lock monitor. getISForServer
 * picks the listed server whose IP address string agrees most, character by character, with a
 * given address.
 */
package nlk.indexer;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.serverManager.ServerEvent;
import nlk.serverManager.ServerListener;
import nlk.serverManager.ServerManager;
import nlk.util.GeneralUtils;

public class FindIndexServers implements ServerListener {

    private Vector _allIS;

    private FindIndexServers () {
	_allIS = new Vector();
	// Also sets the static instance, so getInstance returns this object once it has been built.
	_this = this;
    }


    /**
     * Static synchronized locks on the class, so two threads calling this first cannot build two
     * instances.
     */
    public synchronized static FindIndexServers getInstance() {
        String funcname = "ICS::FindIndexServers::getInstance:";

        if (_this == null) {
            _this = new FindIndexServers();
        }
        GeneralUtils.log("Returning _this == " + _this, funcname);
        return _this;
    }


    public void refresh() {
        try {
            ServerManager slm = ServerManager.getInstance();
            // Asks ServerManager to refresh its "indexer" entries; any exception is printed and
            // swallowed.
            slm.refresh("indexer");
        }
        catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }


    public void show() {
        String funcname = "ICS::FindIndexServers::show:";

        if (_allIS.isEmpty()) {
            GeneralUtils.log("There are not available IndexServers.", funcname);
            return;
        }
        
        GeneralUtils.log("Available IndexServers are: ", funcname);
        for (int i = 0; i < _allIS.size(); i++)
        {
            ServerInfo sinfo;
            sinfo = getIndexServer(i);
            GeneralUtils.log(i + ". " + sinfo.getServerName(), funcname);
        }
    }


    public ServerInfo getIndexServer(int indx) {
        // Uses the Vector's own monitor, not _lock. An index past the end returns null instead of
        // throwing.
        synchronized (_allIS)
        {
            if (indx < _allIS.size())
            {
                return (ServerInfo) _allIS.elementAt(indx);
            }
            else
            {
                return null;
            }
        }
    }


    public Enumeration getIndexServers() {
        synchronized(_lock)
        {
            // The lock covers only the creation of the enumeration; the caller walks the live
            // Vector afterwards without it.
            return _allIS.elements();
        }
    }


    public int numIndexServers() {
        return _allIS.size();
    }


    // picks the index server whose IP address shares the most characters with ipAddr
    public ServerInfo getISForServer(String sid, String ipAddr) {
        // Empty list gives null.
        if (_allIS.isEmpty()) {
            return null;
        }

        if (numIndexServers() == 1) {
            // With one server it is returned without comparing addresses, even if they share no
            // characters.
            return getIndexServer(0);
        }

        ServerInfo bestIS = null;
        synchronized(_lock) {
            double percentMatches, bestMatch;
            bestMatch = 0.0;
            percentMatches = 0.0;

            for (Enumeration e = _allIS.elements(); e.hasMoreElements();) {
                ServerInfo sinfo = (ServerInfo)e.nextElement();
                percentMatches = percentPrefixMatches(ipAddr, sinfo.getIPAddress());
                // Strict greater-than keeps the earlier server on a tie, and if every score is 0
                // bestIS stays null.
                if (percentMatches > bestMatch) {
                    bestMatch = percentMatches;
                    bestIS = sinfo;
                }
            }
        }

        return bestIS;
    }


    public void handleServerEvent (ServerEvent event) {
        String funcname = "ICS::FindIndexServers::handleServerEvent:";

        // The type codes 1, 2 and 3 are handled as separate cases below; any other code, or a
        // service type other than "indexer", changes nothing.
        int eventType = event._type;
        ServerInfo indexServer = event._serverEntry.getServerInfoRef();
        String status = event._serverEntry.getServerInfoRef().getStatus();

        /*
         * Check if entry is for an indexer, and if for an indexer
         * and status has changed, then remove it if status is down;
         * else, add it if it's up.
         *
         */
        if (event._serverEntry.getServiceType().equals("indexer"))
        {
            if (eventType == 2)
            {
                // An event of type 2 whose status is unchanged does nothing, so repeated "up"
                // reports do not reach addIndexServer.
                if (!status.equals(event._oldServerEntry.getServerInfoRef().getStatus()))
                {
                    if (status.equals("up"))
                    {
                        GeneralUtils.log("IndexServer is now available: " + indexServer, funcname);
                        addIndexServer(indexServer);
                    }
                    else if (status.equals("down"))
                    {
                        // The old entry's info is used for removal; removeIndexServer matches by
                        // server id only.
                        indexServer = event._oldServerEntry.getServerInfoRef();
                        GeneralUtils.log("IndexServer is not available anymore: " + indexServer, funcname);
                        removeIndexServer(indexServer);
                    }
                }
            }
            else if (eventType == 3)
            {
                GeneralUtils.log("removing IndexServer: " + indexServer, funcname);
                removeIndexServer(indexServer);
            }
            else if ((eventType == 1) && (status.equals("up")))
            {
                GeneralUtils.log("IndexServer is now available: " + indexServer, funcname);
                addIndexServer(indexServer);
            }
        }
    }


    private void addIndexServer (ServerInfo indexServer) {
        // The check and the add run under the same lock, so two concurrent events cannot add the
        // same server id twice.
        synchronized(_lock) {
            if (!containsIndexServer(indexServer))
            {
                _allIS.add(indexServer);
            }
        }
    }


    private boolean containsIndexServer (ServerInfo indexServer) {
        synchronized(_lock) {
            // Called from inside addIndexServer's synchronized block; Java monitors are reentrant,
            // so taking _lock again does not block.
            for (Enumeration e = _allIS.elements(); e.hasMoreElements();) {
                ServerInfo si = (ServerInfo) e.nextElement();
                if (si.getServerId().equals(indexServer.getServerId())) {
                    return true;
                }
            }
        }
        return false;
    }


    private void removeIndexServer(ServerInfo indexServer) {
        synchronized(_lock)
        {
            for (Iterator it = _allIS.iterator(); it.hasNext();)
            {
                ServerInfo si = (ServerInfo) it.next();
                if (si.getServerId().equals(indexServer.getServerId()))
                {
                    // Iterator.remove is used so the Vector can shrink during the loop, and every
                    // entry with that id is removed, not just the first.
                    it.remove();
                }
            }
        }
    }


    private double percentPrefixMatches (String thisIP, String isIP) {
        StringBuffer ip1 = new StringBuffer(thisIP);
        StringBuffer ip2 = new StringBuffer(isIP);
        int len = ip1.length();
        double res = 0.0;

        for (int i = 0; i < ip1.length(); i++) {
            if (i < ip2.length()) {
                if (ip1.charAt(i) == ip2.charAt(i))
                    res += 1.0;
            }
        }
        return (res/len);
    }


    /**
     * Instance field initializers run before the constructor body, so _lock exists before any
     * method can use it.
     */
    private final Object _lock = new Object();
    private static final boolean _debug = true;
    private static FindIndexServers _this = null;
}
