package nlk.resio;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;

import edu.cyverix.utils.AppSettings;

import nlk.util.CmapMailer;

/**
 * Watches the start of a CmapServer (CMapServerShell): checks what must be right before the
 * server and its web server start (the configuration file, the administrator account, free
 * ports, a resolvable host name) and that the web server answers once started. A check that
 * fails for good stops the server with a message (abort); a problem the server can run with is
 * noted (notify). When the start is done, or the server stops, the notes go out as a status
 * message: on the console and, when the settings name status recipients (mail.*), by email.
 */
public class StartupMonitor
{
    /** How long (ms) a started web server is given to accept a connection. */
    public static final int WEB_SERVER_CHECK_TIMEOUT = 5000;

    private StartupMonitor()
    {
    }

    /**
     * The configuration file (serverconfig.txt in the working directory, or the file named by
     * the system property cmapserver.config.file) must be there and readable.
     */
    public static void checkServerConfigurationFile()
    {
        String name = System.getProperty(CMapServerSettings.CONFIG_FILE_PROPERTY, Config.DEFAULT_SERVER_CONFIG_FILE_PATH);
        // A relative name is resolved against the working directory, so the messages show the full
        // path.
        File f = new File(name).getAbsoluteFile();
        if (!f.isFile())
            abort("The configuration file " + f + " was not found. Start the CmapServer in the folder that holds "
                  + Config.DEFAULT_SERVER_CONFIG_FILE_PATH + ", or name the file with -D"
                  + CMapServerSettings.CONFIG_FILE_PROPERTY + "=<file>.");
        if (!f.canRead())
            abort("The configuration file " + f + " cannot be read. Please check its permissions.");
        System.out.println("StartupMonitor: using configuration file " + f);
    }

    /**
     * Takes the server's settings (for the checks and the mail of the status messages) and the
     * naming context that resolves host names (may be null: the name is not checked then).
     */
    public static synchronized void init(AppSettings settings, DirContext dnsContext)
    {
        // Until init runs, setting() returns null for every key: checkAdminAccount would abort and
        // the host name would not be checked.
        _settings = settings;
        _dnsContext = dnsContext;
        _startTime = System.currentTimeMillis();
    }

    /** The administrator account (admin.account, admin.password) must be set. */
    public static void checkAdminAccount()
    {
        String account = setting(Config.ADMIN_ACCOUNT);
        String password = setting(Config.ADMIN_PASSWORD);
        // abort ends in System.exit, so the equals below never sees a null.
        if (account == null || password == null)
            abort("The administrator account is not set. Please set " + Config.ADMIN_ACCOUNT + " and "
                  + Config.ADMIN_PASSWORD + " in the configuration file.");
        if (account.equals(password))
            notify("The administrator's password is the same as the account name; please change "
                   + Config.ADMIN_PASSWORD + " in the configuration file.", null);
    }

    /**
     * The port the server answers requests on must be free on its bind address, and the host
     * name it is advertised with (server.hostname) should resolve.
     */
    public static void checkPreServerStartup(int port)
    {
        // The server port must be 1..31999, a narrower range than the web server's 1..65535.
        if (port <= 0 || port >= 32000)
            abort("Invalid server port " + port + ": server.port must be between 1 and 31999.");
        checkPortIsFree(port, "server.port");
        checkHostname();
    }

    /** The port of the web server must be free on the bind address and differ from the server's. */
    public static void checkPreWebServerStartup(int port)
    {
        if (port <= 0 || port > 65535)
            abort("Invalid web server port " + port + ". Please check webserver.port in the configuration file.");
        String serverPort = setting("server.port");
        // The two ports are compared as text, with the setting already trimmed.
        if (serverPort != null && serverPort.equals(String.valueOf(port)))
            abort("The web server cannot use the port of the CmapServer (" + port
                  + "). Please set different values for server.port and webserver.port.");
        checkPortIsFree(port, "webserver.port");
    }

    /** The web server, just started, must accept connections on its port. */
    public static void checkPostWebServerStartup(int port, boolean https)
    {
        // A missing or wildcard bind address is tested through loopback.
        InetAddress addr = checkAddress();
        try (Socket s = new Socket())
        {
            // A web server that does not accept within 5000 ms is only noted; the start goes on.
            s.connect(new InetSocketAddress(addr, port), WEB_SERVER_CHECK_TIMEOUT);
            System.out.println("StartupMonitor: the web server answers on port " + port + (https ? " (HTTPS)." : " (HTTP)."));
        }
        catch (IOException xcp)
        {
            notify("The web server does not answer on " + addr.getHostAddress() + ":" + port + " (" + xcp.getMessage()
                   + "). Web pages and links to resources of this server will not work.", null);
        }
    }

    /** A problem the server can run with: printed now and reported when the start is done. */
    public static void notify(String msg, Throwable xcp)
    {
        System.out.println("StartupMonitor: WARNING: " + msg);
        if (xcp != null)
            xcp.printStackTrace(System.out);
        // Notes may come from several threads; the vector has its own lock, apart from the class
        // lock.
        synchronized (_notes)
        {
            _notes.addElement(msg + (xcp != null ? " (" + xcp + ")" : ""));
        }
    }

    /** Stops the server: it cannot run as it is set up. */
    public static void abort(String msg)
    {
        abort(msg, null);
    }

    /**
     * The report, with the notes gathered so far, is mailed before the exit. _aborted makes
     * notifyExiting send nothing during that exit.
     */
    public static void abort(String msg, Throwable xcp)
    {
        System.out.println();
        System.out.println("***** The CmapServer cannot continue: " + msg);
        if (xcp != null)
            xcp.printStackTrace(System.out);
        StringBuffer report = new StringBuffer();
        report.append("The CmapServer ").append(serverName()).append(" failed to start at ").append(new Date())
              .append(":\n").append(msg).append('\n');
        if (xcp != null)
            report.append(xcp).append('\n');
        appendNotes(report);
        synchronized (StartupMonitor.class)
        {
            _aborted = true;
        }
        sendStatus(report.toString());
        // Exit status 1 marks a failed start.
        System.exit(1);
    }

    /** The start is complete. */
    public static void done()
    {
        StringBuffer report = new StringBuffer();
        report.append("The CmapServer ").append(serverName()).append(" started at ").append(new Date());
        synchronized (StartupMonitor.class)
        {
            _started = true;
            // _startTime is 0 only when init never ran; then no duration is given. 12400 ms reads
            // "(in 12 s)", since the division truncates.
            if (_startTime > 0)
                report.append(" (in ").append((System.currentTimeMillis() - _startTime) / 1000).append(" s)");
        }
        report.append(".\n");
        appendNotes(report);
        System.out.print("StartupMonitor: " + report);
        sendStatus(report.toString());
    }

    /** The server is going down (shutdown report); reported only for a server that had started. */
    public static void notifyExiting(String msg)
    {
        synchronized (StartupMonitor.class)
        {
            // No stop message goes out for a server that never finished starting or that aborted.
            if (!_started || _aborted)
                return;
        }
        sendStatus("The CmapServer " + serverName() + " stopped at " + new Date() + ".\n" + (msg != null ? msg : ""));
    }

    //------------------------------------------------------------------ checks

    private static void checkPortIsFree(int port, String key)
    {
        InetAddress addr = bindAddress();
        try (ServerSocket s = new ServerSocket())
        {
            // SO_REUSEADDR, set before bind, keeps a port left in TIME_WAIT by an earlier run from
            // being reported in use. The test socket closes at the end of the try, leaving the
            // port to the real server.
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(addr, port));
        }
        catch (IOException xcp)
        {
            abort("Port " + port + " is in use on " + (addr != null ? addr.getHostAddress() : "this machine")
                  + " (" + xcp.getMessage() + "). Another program (or another CmapServer) may be using it; stop it or change "
                  + key + " in the configuration file.");
        }
    }

    /** The host name the server is advertised with should be known to the name service. */
    private static void checkHostname()
    {
        String host = setting("server.hostname");
        DirContext ctx;
        synchronized (StartupMonitor.class)
        {
            ctx = _dnsContext;
        }
        // Nothing to check when no name is set, there is no naming context, the name is a literal
        // address, or the name is localhost.
        if (host == null || ctx == null || isAddress(host) || host.equalsIgnoreCase("localhost"))
            return;
        try
        {
            // An empty answer is only a warning: the server still runs by address.
            Attributes attrs = ctx.getAttributes(host, new String[] { "A", "AAAA", "CNAME" });
            if (attrs == null || attrs.size() == 0)
                notify("The host name " + host + " (server.hostname) has no address in the name service; clients may not reach this server by its name.", null);
        }
        catch (NamingException xcp)
        {
            notify("The host name " + host + " (server.hostname) could not be resolved: " + xcp.getMessage()
                   + ". Clients may not reach this server by its name.", null);
        }
    }

    private static boolean isAddress(String host)
    {
        return host.matches("[0-9.]+") || host.indexOf(':') >= 0;
    }

    /** The address the server binds to (server.bind.address), or null for all addresses. */
    private static InetAddress bindAddress()
    {
        String bind = setting("server.bind.address");
        if (bind == null)
            return null;
        try
        {
            return InetAddress.getByName(bind);
        }
        catch (IOException xcp)
        {
            abort("The bind address " + bind + " (server.bind.address) is not an address of this machine.", xcp);
            // Never reached: abort exits.
            return null;
        }
    }

    /** Where the server itself reaches its web server: the bind address, or loopback. */
    private static InetAddress checkAddress()
    {
        InetAddress addr = bindAddress();
        return (addr == null || addr.isAnyLocalAddress()) ? InetAddress.getLoopbackAddress() : addr;
    }

    //------------------------------------------------------------------ reporting

    private static void appendNotes(StringBuffer report)
    {
        synchronized (_notes)
        {
            if (_notes.isEmpty())
                return;
            report.append("Warnings:\n");
            for (int i = 0; i < _notes.size(); i++)
                report.append("  - ").append(_notes.elementAt(i)).append('\n');
        }
    }

    private static void sendStatus(String report)
    {
        try
        {
            // Any failure to mail is only printed; it never stops a start, an abort or a shutdown.
            CmapMailer.sendCmapServerStatusEmail("CmapServer status", report);
        }
        catch (Throwable t)
        {
            System.out.println("StartupMonitor: could not send the status message: " + t);
        }
    }

    private static String serverName()
    {
        String name = setting("server.name");
        return (name != null) ? "\"" + name + "\"" : "";
    }

    /** A setting's value, trimmed, or null when it is missing or empty (or before init). */
    private static String setting(String key)
    {
        AppSettings s;
        synchronized (StartupMonitor.class)
        {
            // Read under the class lock because init may run on another thread; the lookup itself
            // happens outside the lock.
            s = _settings;
        }
        if (s == null)
            return null;
        Object v = s.get(key);
        if (v == null)
            return null;
        String str = v.toString().trim();
        // A blank value counts as missing.
        return (str.length() > 0) ? str : null;
    }

    private static AppSettings _settings;
    private static DirContext _dnsContext;
    private static long _startTime;
    /**
     * _started and _aborted are guarded by the class lock.
     */
    private static boolean _started = false;
    private static boolean _aborted = false;
    private static final Vector _notes = new Vector();
}
