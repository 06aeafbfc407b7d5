package nlk.adminservice;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;
import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import nlk.base.AccountPassword;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.resio.CMapServerShell;
import nlk.resio.PrivServer;
import nlk.serverManager.ServerManager;
import nlk.util.ServerList;

import us.quadenia.admintool.common.AdminServiceReply;
import us.quadenia.admintool.common.AdminServiceRequest;
import us.quadenia.admintool.common.FileInfo;
import us.quadenia.admintool.util.AdminUtil;
import us.quadenia.slp.SLPConfig;

/**
 * The service through which the admin tool (nlk.adminservice.gui) administers a CmapServer: it
 * answers the AdminServiceRequests the tool's Connector sends ("getSettings",
 * "getListOfServices", "startService", "changeSettings", "getRFAdminAccounts", ...) with an
 * AdminServiceReply, and takes over the connection of "startLogging" to stream the server's log
 * to the tool. AdminServiceHelper does the work that touches the server, its logs and its mail.
 *
 * The server loads it like its other services, from the jar its services.jar setting names.
 */
public class AdminService extends Service implements AdminServiceConsts
{
    /** The jar, in the server's folder, holding this service's own settings window. */
    public static final String SERVICE_GUI_JAR_FILE = "asgui.jar";
    /**
     * Loaded from SERVICE_GUI_JAR_FILE when the tool asks for GET_GUI.
     */
    public static final String SERVICE_GUI_CLASS = "nlk.adminservice.gui.AdminServiceWnd";

    public static final String START_LOGGING = "startLogging";
    public static final String CHANGE_SETTINGS = "changeSettings";
    public static final String SEND_EMAIL = "sendEmail";
    public static final String SET_ADMIN_SERVICE_ACCOUNT = "setAdminServiceAccount";
    public static final String SET_RF_ADMIN_ACCOUNTS = "setRFAdminAccounts";

    /** Reply of changeSettings when the new settings take effect only after a restart. */
    public static final String RESTART_NEEDED = "restart";

    /** Client version under which the root folder's new ACL is merged (see Project.setProjectAclInfo). */
    private static final int ACL_CLIENT_VERSION = 3;

    /** Name of the logger AdminServiceHelper streams to the tools (see LogPrintStream). */
    public static final String REMOTE_LOGGER_NAME = "remoteLogger";

    private AdminServiceHelper _helper;
    private Logger _remoteLogger;

    /**
     * ADMIN_SERVICE_NAME comes from AdminServiceConsts.
     */
    public String getServiceName()
    {
        return ADMIN_SERVICE_NAME;
    }

    /** Not advertised: the admin tool reaches it at the server's own address. */
    public String getServiceType()
    {
        return null;
    }

    public Hashtable getAttributes()
    {
        return null;
    }

    public boolean initService()
    {
        // The log the admin tool shows: AdminServiceHelper adds a RemoteHandler per tool to this
        // logger, which the server's LogAdmin feeds with all it prints once its logger is enabled
        // (logger.enabled). The LogManager keeps loggers weakly, hence the field.
        _remoteLogger = Logger.getLogger(REMOTE_LOGGER_NAME);
        // Records go only to the handlers the helper adds for each tool, not to the parent
        // loggers. Level.ALL lets each handler do its own filtering.
        _remoteLogger.setUseParentHandlers(false);
        _remoteLogger.setLevel(Level.ALL);
        _helper = new AdminServiceHelper();
        return true;
    }

    /** Never stopped (see okToStopService), so there is nothing to start again. */
    public void restartService()
    {
    }

    /** The admin tool talks to the server through this service, so it stays on. */
    public boolean okToStopService()
    {
        return false;
    }

    /**
     * "startLogging": the rest of the connection carries the server's log records to the tool
     * (see edu.cyverix.utils.logger.RemoteHandler); the line is read here and the connection kept.
     */
    public void handleRequest(CommHelper commHelper, boolean isLocalRequest)
    {
        try
        {
            // Only "startLogging" is accepted. On success the connection is left open for the
            // helper to stream to; any other line or failure closes it.
            String command = commHelper.receiveLine();
            if (START_LOGGING.equals(command))
                _helper.startRemoteLogging(commHelper);
            else
            {
                System.out.println("AdminService: unknown command on a talk-to connection: " + command);
                commHelper.closeConnection();
            }
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
            commHelper.closeConnection();
        }
    }

    public Serializable requestToService(Serializable request, boolean isLocalRequest)
    {
        // A wrong request type is answered with an exception inside the reply, never thrown, so
        // the caller always receives an AdminServiceReply.
        if (!(request instanceof AdminServiceRequest))
        {
            AdminServiceReply rep = new AdminServiceReply();
            rep._exception = new GenericXcp("AdminService: not an admin request: "
                                            + (request == null ? null : request.getClass().getName()));
            return rep;
        }
        AdminServiceRequest req = (AdminServiceRequest) request;
        String function = req.getServiceFunction();

        // The token is the address the tool reached the server at: it must be one of this
        // machine's own.
        if (!isLocalRequest && !isTokenLocal(req._token))
        {
            AdminServiceReply rep = new AdminServiceReply();
            rep._exception = new GenericXcp("AdminService: request for " + req._token
                                            + ", which is not an address of this server");
            return rep;
        }

        // the service's own settings window
        if (GET_VERSION.equals(function))
            return AdminUtil.getVersion(SERVICE_GUI_JAR_FILE);
        if (GET_GUI.equals(function))
            return AdminUtil.getGui(SERVICE_GUI_JAR_FILE, SERVICE_GUI_CLASS);

        AdminServiceReply rep = new AdminServiceReply();
        try
        {
            // The cast fails for a result that is not Serializable. That failure is reported as a
            // failed function.
            rep._rply = (Serializable) perform(req, function);
        }
        catch (GenericXcp xcp)
        {
            rep._exception = xcp;
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
            rep._exception = new GenericXcp(xcp, "AdminService: " + function + " failed");
        }
        return rep;
    }

    /**
     * Checks run in order and the first match wins. A SET_* or CHANGE_SETTINGS request of the
     * wrong class falls through to the "unknown function" error.
     */
    private Object perform(AdminServiceRequest req, String function) throws Exception
    {
        PrivServer privServer = PrivServer.getPrivServer();

        if (GET_LIST_OF_SERVICES.equals(function))
            return privServer.getStatusOfAllServices();
        if (GET_BUILD_VERSION.equals(function))
            return Integer.valueOf(getBuildVersion());
        if (GET_DEFAULT_PUBLIC_SCOPE.equals(function))
            return CMapServerShell.getDefaultPublicScope();
        if (GET_SETTINGS.equals(function))
            return getServerInfo(privServer);
        if (START_SERVICE.equals(function))
        {
            privServer.startService(req.getDestinationServiceName());
            return null;
        }
        if (STOP_SERVICE.equals(function))
        {
            privServer.stopService(req.getDestinationServiceName());
            return null;
        }
        if (SHUTDOWN_SERVER.equals(function))
        {
            // The reply goes out before the server exits.
            Thread t = new Thread("AdminService-shutdown")
            {
                public void run()
                {
                    try
                    {
                        // Half a second gives the reply time to go out. An interrupt only shortens
                        // the wait, and the server is still shut down.
                        sleep(500);
                    }
                    catch (InterruptedException xcp)
                    {
                        // exit now
                    }
                    _helper.shutdownServer();
                }
            };
            t.start();
            return null;
        }
        if (GET_LOG_FILE_INFOS.equals(function))
        {
            File[] files = _helper.logFiles();
            // With no log files, the tool gets an empty array rather than null.
            if (files == null)
                files = new File[0];
            FileInfo[] infos = new FileInfo[files.length];
            for (int i = 0; i < files.length; i++)
                infos[i] = new FileInfo(files[i]);
            return infos;
        }
        if (SEND_EMAIL.equals(function))
        {
            _helper.sendEmail(req);
            return null;
        }
        if (GET_ADMIN_SERVICE_ACCOUNT.equals(function))
        {
            AppSettings settings = PrivServer.getAppSettings();
            // an unset value is sent as "" (the tool's dialog compares each one)
            Hashtable account = new Hashtable();
            String[] keys = { "admin.account", "admin.email.address", "admin.password" };
            for (int i = 0; i < keys.length; i++)
            {
                Object value = settings.get(keys[i]);
                account.put(keys[i], value == null ? "" : value.toString());
            }
            return account;
        }
        if (SET_ADMIN_SERVICE_ACCOUNT.equals(function) && req instanceof ChangeAdminUserRequest)
        {
            setAdminAccount(((ChangeAdminUserRequest) req).getAdminUserInfo());
            return null;
        }
        if (GET_RF_ADMIN_ACCOUNTS.equals(function))
            return getRootFolderAdmins(privServer);
        if (SET_RF_ADMIN_ACCOUNTS.equals(function) && req instanceof ChangeRFAccountsRequest)
        {
            setRootFolderAdmins(privServer, ((ChangeRFAccountsRequest) req).getRFAccounts());
            return null;
        }
        if (CHANGE_SETTINGS.equals(function) && req instanceof ChangeSettingsRequest)
            return changeSettings(((ChangeSettingsRequest) req).getSettings());

        throw new GenericXcp("AdminService: unknown function " + function);
    }

    // ------------------------------------------------------------------ settings

    private static int getBuildVersion()
    {
        // Internal is checked before commercial, so a build reporting both counts as internal.
        if (ServerManager.isInternalVersion())
            return INTERNAL_BUILD;
        if (ServerManager.isCommercialVersion())
            return COMMERCIAL_BUILD;
        return PUBLIC_BUILD;
    }

    /**
     * The server as it registered itself, with the location settings the tool shows: "scope",
     * "BROADCAST" (answers multicast requests), "REGISTER_WITH" (registers with directory
     * agents) and "DIRPLACES" (those agents).
     */
    private static ServerInfo getServerInfo(PrivServer privServer)
    {
        ServerInfo registered = null;
        // The shell's own list is tried first, then the global ServerList. Settings are used only
        // when neither knows this server.
        if (CMapServerShell._serverList != null && CMapServerShell._serverId != null)
            registered = CMapServerShell._serverList.getServerInfo(CMapServerShell._serverId);
        if (registered == null && CMapServerShell._serverId != null)
            registered = ServerList.getServerList().getServerInfo(CMapServerShell._serverId);

        ServerInfo si;
        if (registered != null)
            si = registered.getCopy();
        else
        {
            Hashtable attrs = new Hashtable();
            putIfSet(attrs, "webserverPortNumber", privServer.getSetting("webserver.port"));
            putIfSet(attrs, "serverVersion", privServer.getSetting("serverVersion"));
            putIfSet(attrs, "serverStartup", privServer.getSetting("serverStartup"));
            si = new ServerInfo(privServer.getServerName(), privServer.getSetting("server.org"),
                                privServer.getSetting("server.hostname"), privServer.getSetting("server.ip.address"),
                                privServer.getPort(), privServer.getSetting("server.id"),
                                privServer.getNamesOfAllServices(), ServerManager.CMAPV3_SERVICE_TYPE, attrs);
        }

        SLPConfig slp = SLPConfig.getSLPConfig();
        String das = slp.get(SLPConfig.DA_ADDRESSES_KEY);
        String multicast = slp.get(SLPConfig.MULTICAST_ADDRESS_KEY);
        si.put("scope", slp.getScopeString());
        // Stored as the text "true" or "false": true when the multicast address is not blank.
        si.put("BROADCAST", String.valueOf(multicast != null && multicast.trim().length() > 0));
        si.put("REGISTER_WITH", String.valueOf(das != null && das.trim().length() > 0));
        si.put("DIRPLACES", das == null ? "" : das);
        return si;
    }

    /**
     * Stores the settings the tool's edit dialog sends (see ChangeSettingsRequest) in the server's
     * and the SLP configuration files.
     *
     * @return RESTART_NEEDED when a setting read only at start-up changed, otherwise null
     */
    private Object changeSettings(Hashtable settings) throws Exception
    {
        AppSettings appSettings = PrivServer.getAppSettings();
        boolean restart = false;
        // "|=" does not stop at the first change, so every setting is still stored. A change to
        // any of these four asks for a restart.
        restart |= store(appSettings, "server.name", settings.get(ChangeSettingsRequest.PLACE_NAME));
        restart |= store(appSettings, "server.org", settings.get(ChangeSettingsRequest.PLACE_ORG));
        restart |= store(appSettings, "server.port", settings.get(ChangeSettingsRequest.PORT_NUMBER));
        restart |= store(appSettings, "webserver.port", settings.get(ChangeSettingsRequest.WS_PORT_NUMBER));

        SLPConfig slp = SLPConfig.getSLPConfig();
        boolean slpChanged = false;
        Object scopes = settings.get(ChangeSettingsRequest.SLP_SCOPES);
        // A null scope value means the tool sent no scopes, and the SLP configuration is left
        // alone.
        if (scopes != null && !scopes.toString().equals(slp.getScopeString()))
        {
            slp.put(SLPConfig.SCOPES_KEY, scopes.toString());
            slpChanged = true;
        }
        // Directory agents are kept only while the server registers with them.
        Object registerWith = settings.get(ChangeSettingsRequest.SLP_REGISTER_WITH_DAS);
        Object dps = settings.get(ChangeSettingsRequest.SLP_DAS);
        // Without the register flag, the agent list is not touched at all.
        if (registerWith != null)
        {
            String old = slp.get(SLPConfig.DA_ADDRESSES_KEY);
            if (old == null)
                old = "";
            // the tool sends the list only when it changed
            String das = old;
            // Registration off clears the list. On with a Vector stores the joined list. On
            // without a Vector keeps the old list.
            if (Boolean.FALSE.equals(registerWith))
                das = "";
            else if (dps instanceof Vector)
                das = join((Vector) dps);
            if (!das.equals(old))
            {
                slp.put(SLPConfig.DA_ADDRESSES_KEY, das);
                slpChanged = true;
            }
        }
        // Answering multicast requests needs the multicast address of slp.conf; turning it off
        // clears it.
        Object broadcast = settings.get(ChangeSettingsRequest.SLP_ANSWER_BROADCAST);
        String multicast = slp.get(SLPConfig.MULTICAST_ADDRESS_KEY);
        // Only turning answering off changes the file. A true value leaves the multicast address
        // as it is.
        if (Boolean.FALSE.equals(broadcast) && multicast != null && multicast.trim().length() > 0)
        {
            slp.put(SLPConfig.MULTICAST_ADDRESS_KEY, "");
            slpChanged = true;
        }

        if (slpChanged)
        {
            try
            {
                _helper.resetSLP();
            }
            catch (Exception xcp)
            {
                // registered again at the next start
                xcp.printStackTrace();
                // A failed reset is printed and turned into a restart request instead of an error.
                restart = true;
            }
        }
        return restart ? RESTART_NEEDED : null;
    }

    private static boolean store(AppSettings settings, String key, Object value)
    {
        // A value the tool did not send leaves the setting unchanged and needs no restart.
        if (value == null)
            return false;
        String s = value.toString();
        Object old = settings.get(key);
        // Equal text counts as no change, so resending the same value does not ask for a restart.
        if (old != null && old.toString().equals(s))
            return false;
        settings.put(key, s);
        return true;
    }

    private static void setAdminAccount(Hashtable info)
    {
        AppSettings settings = PrivServer.getAppSettings();
        String[] keys = { "admin.account", "admin.email.address", "admin.password" };
        for (int i = 0; i < keys.length; i++)
        {
            Object value = info.get(keys[i]);
            // Only the keys present in info are changed, so a partial table keeps the other
            // values.
            if (value != null)
                settings.put(keys[i], value.toString());
        }
    }

    // ------------------------------------------------------------------ root folder administrators

    /** The accounts with administration of the root folder, account name to password. */
    private static Hashtable getRootFolderAdmins(PrivServer privServer) throws Exception
    {
        ProjectAclInfo acl = privServer.getProjectAclInfo(privServer.getRootFolderId());
        Hashtable accounts = new Hashtable();
        Vector admins = acl.getAdminAccountsPasswords();
        for (int i = 0; i < admins.size(); i++)
        {
            AccountPassword ap = (AccountPassword) admins.elementAt(i);
            // A null password is sent as "", since the tool's table holds text.
            accounts.put(ap._account, ap._password == null ? "" : ap._password);
        }
        return accounts;
    }

    /**
     * Makes the given accounts (name to password) the administrators of the root folder: accounts
     * that are no longer listed lose their entry, listed ones get administration and the given
     * password. Directory principals are left as they are.
     */
    private static void setRootFolderAdmins(PrivServer privServer, Hashtable accounts) throws Exception
    {
        // An empty or missing table is refused, so the root folder is never left without an
        // administrator.
        if (accounts == null || accounts.isEmpty())
            throw new GenericXcp("The root folder must keep at least one administrator.");
        ObjectId rootId = privServer.getRootFolderId();
        // Works on a clone, so the live ACL changes only at setProjectAclInfo and stays as it was
        // if anything fails before then.
        ProjectAclInfo acl = (ProjectAclInfo) privServer.getProjectAclInfo(rootId).clone();

        Hashtable current = acl.getAllEntriesContainingPermission(ProjectAclInfo.ADMIN_PERMISSION);
        for (Enumeration e = current.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            // Only account entries, keyed by String, are removed. removeEntry drops the whole
            // entry, with all its other permissions too.
            if (key instanceof String && !accounts.containsKey(key))
                acl.removeEntry((String) key);
        }
        for (Enumeration e = accounts.keys(); e.hasMoreElements();)
        {
            String account = (String) e.nextElement();
            String password = (String) accounts.get(account);
            Vector perms = acl.getPermissionsForEntry(account);
            if (perms == null)
            {
                perms = new Vector();
                perms.addElement(ProjectAclInfo.ADMIN_PERMISSION);
                // A new account gets administration only.
                acl.addEntry(account, password, perms);
            }
            else
            {
                if (!perms.contains(ProjectAclInfo.ADMIN_PERMISSION))
                {
                    // A new Vector holds the added permission, so the Vector read from the ACL is
                    // not changed in place. Existing permissions are kept.
                    Vector v = new Vector(perms);
                    v.addElement(ProjectAclInfo.ADMIN_PERMISSION);
                    acl.setPermissionsForEntry(account, v);
                }
                acl.setPasswordForEntry(account, password);
            }
        }
        privServer.setProjectAclInfo(rootId, acl, ACL_CLIENT_VERSION);
    }

    // ------------------------------------------------------------------ helpers

    /** Whether the token ("address:port" the tool connected to) names an address of this machine. */
    private boolean isTokenLocal(Object token)
    {
        if (!(token instanceof String))
            return false;
        String s = (String) token;
        int colon = s.lastIndexOf(':');
        // "name:port" gives "name". A token without a colon, or one starting with a colon, is used
        // whole.
        String address = (colon > 0) ? s.substring(0, colon) : s;
        try
        {
            address = java.net.InetAddress.getByName(address).getHostAddress();
        }
        catch (Exception xcp)
        {
            // A name that cannot be resolved is treated as not local, so the request is refused.
            return false;
        }
        return _helper.checkLocal(address);
    }

    private static void putIfSet(Hashtable h, String key, Object value)
    {
        if (value != null)
            h.put(key, value);
    }

    private static String join(Vector v)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++)
        {
            // Items are trimmed and blanks dropped: [" a ", "", "b"] gives "a,b".
            String item = String.valueOf(v.elementAt(i)).trim();
            if (item.length() == 0)
                continue;
            if (sb.length() > 0)
                sb.append(',');
            sb.append(item);
        }
        return sb.toString();
    }
}
