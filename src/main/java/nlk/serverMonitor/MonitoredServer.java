/*
 * Describes one watched server, built from "prefix.*" configuration entries by
 * parseMonitoredServer, and keeps what the monitor records about it between checks. Besides its
 * fixed settings (type, name, host, ports, checklist, DoP list), it holds the last server and web
 * status with a timestamp, the possible causes and exceptions collected for a failure, an
 * internal-error flag and message, a per-DoP RegistrationStatus table and a 24-slot count of
 * failures by hour of day. RegistrationChecker matches a server against directory listings through
 * getKey, filters it with getChecklist and getDops, and updates its per-DoP state through
 * getRegStatus. reset clears only the failure details; the statuses, the registration table and
 * the hourly counts stay until changed through their own setters or resetFailureCounter.
 */
package nlk.serverMonitor;

import java.net.InetAddress;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;

import us.quadenia.util.ConfigHandler;

public class MonitoredServer {

    /**
     * The server and web statuses both start as UNKNOWN_STATUS and change only through
     * setLastStatus and setLastWebStatus.
     */
    public static final String UNKNOWN_STATUS = "unknown";
    public static final String UP_STATUS = "up";
    public static final String DOWN_STATUS = "down";

    // possible causes (when server is not responding)
    public static final String PC_OUT_OF_MEMORY = "Server may be out of memory.";
    /**
     * These texts are meant for addPossibleCause, which skips a text already present, so adding
     * the same constant twice keeps one copy.
     */
    public static final String PC_NOT_RUNNING = "Server may not be running.";
    public static final String PC_LOST_NETWORK = "Server may have lost network connection.";
    public static final String PC_BACKLOG_FULL= "Server's socket queue (backlog) may be full due to: \n" +
    		"  - Deadlock state, or\n" +
    		"  - Very intensive CPU usage that causes clients to wait in the queue for a very long time, or\n" +
    		"  - A high number of clients are trying to access the server simultaneously (server is too busy).";
    // error reported when the server runs out of memory
    public static final String NO_MEMORY_ERROR = "Server is OUT OF MEMORY.";

    // an error that occurs when no reply is read from the server
    public static final String TIMEOUT_ERROR = "Failed to read reply from server after 3 attempts.";

    // key based on type, host and port
    private String _key;

    // monitored server data
    private String _serverType;
    private String _serverName;
    private String _serverHost;
    /**
     * Starts as the configured host and is replaced by its numeric IP text when the constructor
     * can resolve it; otherwise it keeps the host name.
     */
    private String _serverAddress;  
    private int _serverPort;
    private int _serverWebServerPort;
    /**
     * RegistrationChecker searches this text for the substring "registration" to decide whether
     * this server gets the registration check.
     */
    private String _serverChecklist;
    /**
     * Either "*" for every DoP, or text that RegistrationChecker searches for the DoP host as a
     * substring.
     */
    private String _serverDops;

    // current status (up or down). It may be UNKNOWN
    private String _lastStatus;
    private String _lastWebStatus;
    private long _lastStatusTimestamp;
    /**
     * Maps each DoPInfo to this server's RegistrationStatus at that DoP; getRegStatus creates
     * entries on first use.
     */
    private Hashtable _regStatus;

    // a vector of Strings, identifying few possible causes
    // of the server's current status.
    private Vector _pCauses;

    //error message (if there was some internal error)
    private String _errorMessage;
    private boolean _internalError;

    // exceptions recorded for this server
    private Vector _xcps;

    /**
     * Constructor
     * @param type server type
     * @param name a name used in error messages
     * @param host server host
     * @param port server port
     * @param wsPort web server port
     * @param checklist - checks to perform (e.g. registration)
     * @param dops - might be '*' or a comma seperated list of dops
     */
    public MonitoredServer(String type,
                           String name,
                           String host,
                           int port,
                           int wsPort,
                           String checklist,
                           String dops) {
        _serverType = type;
        _serverName = name;
        _serverHost = host;
        _serverPort = port;
        _serverWebServerPort = wsPort;
        _serverChecklist = checklist;
        _serverDops = dops;
        _lastStatus = UNKNOWN_STATUS;
        _lastWebStatus = UNKNOWN_STATUS;
        _lastStatusTimestamp = 0;
        _errorMessage = null;
        _internalError = false;
        _pCauses = new Vector();
        _xcps = new Vector();
        _regStatus = new Hashtable();
        _serverAddress = host;
        // A resolution failure is only printed, so construction still succeeds and the address
        // stays the host name.
        try {
            InetAddress ia = InetAddress.getByName(_serverAddress);
            if(ia != null) {
                _serverAddress = ia.getHostAddress();
            }
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }

    public String getKey() {
        if(_key == null) {
            String host = _serverHost;
            try {
                InetAddress ia = InetAddress.getByName(_serverHost);
                if(ia != null) host = ia.getHostAddress();
            } catch (Exception xcp) {
                xcp.printStackTrace();
            }
             
            // The host is resolved again here instead of reusing _serverAddress, and the key is
            // computed only once, so later changes in name resolution are not reflected.
            _key = _serverType + "://"+ host +":"+_serverPort;
        }
        return _key;
    }

    /*
     * Getters, setters and other stuff =======================================
     */

    public String getServerType() {
        return _serverType;
    }

    public String getServerName() {
        return _serverName;
    }

    public String getServerHost() {
        return _serverHost;
    }

    public String getServerAddress() {
        return _serverAddress;
    }    

    public int getServerPort() {
        return _serverPort;
    }
    public int getWebServerPort() {
        return _serverWebServerPort;
    }

    public String getChecklist() {
        return _serverChecklist;
    }

    public String getDops() {
        return _serverDops;
    }

    public String getLastStatus() {
        return _lastStatus;
    }

    public void setLastStatus(String status) {
        _lastStatus = status;
    }

    public long getLastStatusTimestamp() {
        return _lastStatusTimestamp;
    }

    public void setLastStatusTimestamp(long ts) {
        _lastStatusTimestamp = ts;
    }
    
    public void setLastWebStatus(String status) {
        _lastWebStatus = status;
    }

    public String getLastWebStatus() {
        return _lastWebStatus;
    }
    
    /**
     * Stays null until setServerInfo is called.
     */
    public ServerInfo getServerInfo() {
        return _serverInfo;
    }

    public void setServerInfo(ServerInfo si) {
        _serverInfo = si;
    }

    public void setInternalError(boolean b) {
        _internalError = b;
    }

    public boolean hasInternalError() {
        return _internalError;
    }

    public void setErrorMessage(String e) {
        _errorMessage = e;
    }

    public String getErrorMessage() {
        return _errorMessage;
    }

    /**
     * Combines name, host and both ports; hashCode follows this text, so servers with the same
     * four values hash alike.
     */
    public String toString() {
        return _serverName + " [" + _serverHost + ":" + _serverPort + ":" + _serverWebServerPort + "]";
    }

    public int hashCode() {
        return toString().hashCode();
    }

    // clears error state, possible causes and exceptions
    public void reset() {
        // Only the error message, the internal-error flag, the possible causes and the exceptions
        // are cleared here.
        _errorMessage = null;
        _internalError = false;
        _pCauses.clear();
        _xcps.clear();
    }

    public void addPossibleCause(String c) {
        // Vector.contains compares with equals, so equal cause texts are stored once, in
        // first-added order.
        if(!_pCauses.contains(c)) {
            _pCauses.add(c);
        }
    }

    public Enumeration getPossibleCauses() {
        return _pCauses.elements();
    }

    public void addException(Throwable t) {
        // Throwable does not override equals, so only the same exception object is skipped; two
        // separate exceptions with the same message are both kept.
        if(!_xcps.contains(t)) {
            _xcps.add(t);
        }
    }

    public Enumeration getXcps() {
        return _xcps.elements();
    }

    public void increaseFailureCounter() {
        Calendar c = Calendar.getInstance();
        // The slot is the hour of day (0 to 23) in the default time zone, so a failure at 14:30
        // increments slot 14.
        _nFailed[c.get(Calendar.HOUR_OF_DAY)]++;
    }

    public int[] getFailureCounter() {
        // Returns the array itself, not a copy, so a caller sees later increments, and writes by
        // the caller change the counts.
        return _nFailed;
    }

    public void resetFailureCounter() {
        // Zeroes the slots in place, so arrays already returned by getFailureCounter also show the
        // reset.
        for(int i=0; i< _nFailed.length; i++) {
            _nFailed[i] = 0;
        }
    }


     // parse a server from a (Properties like) entry
    public static MonitoredServer parseMonitoredServer(String prefix, ConfigHandler p) {

        String type = p.getString(prefix + ".type");
        // A missing type, or a missing or blank host, means there is no usable entry, so null is
        // returned.
        if(type == null) return null;

        String host = p.getString(prefix + ".host");
        String name = p.getString(prefix + ".name");
        if(host == null || host.trim().length() == 0) return null;

        host = host.trim();

        // A missing or blank name falls back to the trimmed host.
        if(name == null || name.trim().length() == 0) {
            name = host;
        } 

        name = name.trim();
        
        // Defaults: an empty checklist (so no registration check), DoPs "*", port 4447 and web
        // port 80. With only prefix.type and prefix.host set, the server is named after its host
        // and checked against every DoP.
        String checklist = p.getString(prefix + ".checklist",
                                    "");

        String dops = p.getString(prefix + ".dops",
                                    "*");
        
        int port = p.getInt(prefix + ".port", 4447);
        int wsPort = p.getInt(prefix + ".webserverport", 80);
        return new MonitoredServer(type,name,host,port, wsPort, checklist, dops);
    }

    public String getUserFriendlyInfo(String prefix) {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix).append("URL:             ").append(getURL()).append("\n");
        sb.append(prefix).append("Name:            ").append(_serverName).append("\n");
        sb.append(prefix).append("Host:            ").append(_serverHost).append("\n");
        sb.append(prefix).append("Port:            ").append(_serverPort).append("\n");
        sb.append(prefix).append("Web Server Port: ").append(_serverWebServerPort).append("\n");
        sb.append(prefix).append("Checklist:       ").append(_serverChecklist).append("\n");

        // The DoPs line appears only when the list is limited, not when it is "*".
        if(!_serverDops.equals("*")) {
            sb.append(prefix).append("DoPs:            ").append(_serverDops).append("\n");
        }

        return sb.toString();
    }

    /**
     * The status is created on first lookup with RegistrationStatus.UNKNOWN. From that state, a
     * failed registration check still leads RegistrationChecker to report "not registered", while
     * a successful one does not report "registered".
     */
    public RegistrationStatus getRegStatus(DoPInfo dopInfo) {

        RegistrationStatus rs = (RegistrationStatus) _regStatus.get(dopInfo);
        if(rs == null) {
            rs = new RegistrationStatus(dopInfo);
            _regStatus.put(dopInfo, rs);
        }
        return rs;
    }

    public String getURL() {
        // Same rule as DoPInfo.getURL: port 80 is omitted from the link.
        return "http://" + _serverHost + (_serverWebServerPort == 80 ? "" : ":" + _serverWebServerPort);
    }

    /*
     * Instance variables =====================================================
     */

    // server info of this server
    private ServerInfo _serverInfo;

    // this array will hold the number of times a server has been reported as
     // down during a given hour. (Each slot represents an hour of the day)
    private int[] _nFailed = new int[24];

}
