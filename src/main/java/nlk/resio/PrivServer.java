package nlk.resio;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.net.ServerSocketFactory;

import edu.cyverix.net.socket.GenericTCPServer;
import edu.cyverix.server.ConnManager;
import edu.cyverix.server.Service;
import edu.cyverix.server.ServiceManager;
import edu.cyverix.utils.AppSettings;

import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.base.ServerId;
import nlk.exception.resio.ResioXcp;

/**
 * The store behind a resource server: the folders and resources under the root folder
 * (server.rootfolder), kept through the ProjectManager, the services the server runs (the
 * "Resource" service among them), the listeners told of every change, and the socket on which
 * clients' requests are answered. LocalServer and RemoteServer each own one; the last one built is
 * reachable with getPrivServer().
 */
public class PrivServer extends ServiceManager
{
    /** The sub-directory of each folder that holds the thumbnails of its resources. */
    public static final String THUMBNAILS_DIR_NAME = ".thumbnails";
    public static final String THUMBNAIL_EXTENSION = ".gif";

    public static final String RESOURCE_SERVICE_NAME = "Resource";

    /** Where a server with no server.port setting starts looking for a free port. */
    public static final int DEFAULT_PORT = 4447;
    private static final int PORT_SCAN_LIMIT = 1000;

    public PrivServer(AppSettings settings, String urlPrefix, Server server)
    {
        if (settings == null)
            throw new NullPointerException("settings");
        if (urlPrefix == null)
            throw new NullPointerException("urlPrefix");
        if (server == null)
            throw new NullPointerException("server");
        _settings = settings;
        _urlPrefix = urlPrefix;
        _server = server;
        // Any server other than a LocalServer counts as remote. This decides the bind address, the
        // form of reader URLs and whether the index change service is added.
        _isRemote = !(server instanceof LocalServer);
        // The static instance and settings are those of the newest PrivServer built. They are set
        // under the same lock that getPrivServer and getAppSettings take.
        synchronized (PrivServer.class)
        {
            _privServer = this;
            _appSettings = settings;
        }
        // The services are there before the server listens, so that they can be advertised.
        addBuiltInService(new ResourceService(this));
        addBuiltInService(new PingService());
        // The index change service runs on a local server only.
        if (!_isRemote)
            addBuiltInService(new nlk.indexer.IndexChangeService());
        // Jar services are loaded after the built-in ones. Because getService looks in the
        // built-in ones first, a jar service with a built-in name is never returned by it.
        String servicesJar = getSetting("services.jar");
        if (servicesJar != null && servicesJar.trim().length() > 0)
            loadServices(this, servicesJar.trim());
    }

    // ------------------------------------------------------------------ the running instance

    public static synchronized PrivServer getPrivServer()
    {
        return _privServer;
    }

    /** The settings of the running server (the caller's own settings type, e.g. CMapSettings on a client). */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends AppSettings> T getAppSettings()
    {
        // The cast is unchecked: a caller asking for the wrong settings type gets a
        // ClassCastException where it assigns the result.
        return (T) _appSettings;
    }

    /** The working directory of the settings of the running server (its profile directory). */
    public static String getWorkingDirectory()
    {
        // Before any PrivServer is built, the process's working directory is used.
        AppSettings s = PrivServer.<AppSettings>getAppSettings();
        if (s == null)
            return System.getProperty("user.dir");
        return s.getWorkingDirectory();
    }

    // ------------------------------------------------------------------ lifecycle

    /**
     * Listens for requests on the port of the setting server.port, on the interface of
     * server.bind.address (a local server, and a remote one without that setting, on loopback
     * only; with no port set, on the first free port from DEFAULT_PORT on). The services
     * (the built-in Resource and ping services, and those of the jar named by the setting
     * services.jar) are started when the server is made.
     */
    public synchronized void startup() throws ResioXcp
    {
        // A second call while already listening does nothing.
        if (_tcpServer != null)
            return;

        // A missing or non-numeric server.port gives 0, which means a free port is looked for.
        int port = getIntSetting("server.port", 0);
        try
        {
            // A remote server listens on the interface of server.bind.address (0.0.0.0 for all
            // of them), on loopback when it is not set.
            InetAddress bindAddr = InetAddress.getLoopbackAddress();
            if (_isRemote)
            {
                String bind = getSetting("server.bind.address");
                if (bind != null && bind.trim().length() > 0)
                    bindAddr = InetAddress.getByName(bind.trim());
            }
            // The socket server binds ports below 32000 only: with no port set, the first free
            // one from DEFAULT_PORT on is taken.
            int scanLimit = 1;
            // An explicit port is tried alone, with a scan limit of 1. With no port, up to
            // PORT_SCAN_LIMIT ports from DEFAULT_PORT on may be tried.
            if (port <= 0)
            {
                port = DEFAULT_PORT;
                scanLimit = PORT_SCAN_LIMIT;
            }
            else if (port >= 32000)
                throw new ResioXcp(ResioXcp.GENERAL_ERROR, "server.port must be below 32000: " + port);
            // Built before the handler: each connection thread reads the field when the thread
            // runs.
            _connManager = new ConnManager(this);
            // Each client connection is served on a thread of its own (a connection may carry
            // several requests), so the accepting thread is free for the next client.
            GenericTCPServer.ConnHandler handler = new GenericTCPServer.ConnHandler()
            {
                public void handleConnection(final java.net.Socket s)
                {
                    Thread t = new Thread(() -> _connManager.handleConnection(s), "PrivServer-client");
                    t.setDaemon(true);
                    t.start();
                }
            };
            _tcpServer = new GenericTCPServer(ServerSocketFactory.getDefault(), handler, port, 50, bindAddr, scanLimit);
            _tcpServer.setDaemon(true);
            _tcpServer.start();
            // The port is read back from the socket server, because a scan may end on a port other
            // than DEFAULT_PORT. It stays -1 until startup succeeds.
            _port = _tcpServer.getPort();
            System.out.println("PrivServer::startup: listening for requests on port " + _port);
        }
        catch (IOException xcp)
        {
            // On failure _tcpServer stays null, so startup may be called again.
            throw new ResioXcp(xcp);
        }
    }

    public synchronized void shutdown()
    {
        // Clearing _tcpServer lets a later startup listen again.
        if (_tcpServer != null)
        {
            _tcpServer.terminate();
            _tcpServer = null;
        }
        // ProjectManager is shut down even if the server never listened. Errors are only printed,
        // so shutdown never throws.
        try
        {
            ProjectManager.shutdown();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public int getPort()
    {
        return _port;
    }

    /**
     * Same value as getPort: -1 before startup.
     */
    public int getServerPort()
    {
        return _port;
    }

    // ------------------------------------------------------------------ services

    /** Adds a service that comes with the server (not loaded from the services jar). */
    public void addBuiltInService(Service service)
    {
        if (service == null)
            throw new NullPointerException("service");
        // A service without a name is dropped silently.
        if (service.getServiceName() == null)
            return;
        try
        {
            // A service is registered only when initService returns true. A failure or throw is
            // printed, the service is left out, and construction goes on.
            if (service.initService())
                _builtInServices.put(service.getServiceName(), service);
            else
                System.out.println("PrivServer: initService (" + service.getServiceName() + ") failed");
        }
        catch (Throwable t)
        {
            System.out.println("PrivServer: initService (" + service.getServiceName() + ") threw " + t);
            t.printStackTrace();
        }
    }

    public Service getService(String serviceName)
    {
        Service s = (Service) _builtInServices.get(serviceName);
        // The built-in services shadow same-named services of the ServiceManager.
        return (s != null) ? s : super.getService(serviceName);
    }

    public Vector getNamesOfRunningServices()
    {
        // The built-in names come first; a name known to both appears twice.
        Vector v = new Vector(_builtInServices.keySet());
        v.addAll(super.getNamesOfRunningServices());
        return v;
    }

    public Vector getNamesOfAllServices()
    {
        Vector v = new Vector(_builtInServices.keySet());
        v.addAll(super.getNamesOfAllServices());
        return v;
    }

    public Hashtable getAllServices()
    {
        Hashtable h = super.getAllServices();
        // Added last, so a built-in service takes the place of a same-named one in the table.
        h.putAll(_builtInServices);
        return h;
    }

    public Hashtable getStatusOfAllServices()
    {
        Hashtable h = super.getStatusOfAllServices();
        for (Enumeration e = _builtInServices.keys(); e.hasMoreElements();)
            h.put(e.nextElement(), "on");
        return h;
    }

    public Serializable requestToService(String serviceName, Serializable serviceRequest, boolean isLocalRequest)
    {
        Service s = (Service) _builtInServices.get(serviceName);
        if (s == null)
            return super.requestToService(serviceName, serviceRequest, isLocalRequest);
        try
        {
            return s.requestToService(serviceRequest, isLocalRequest);
        }
        catch (Throwable t)
        {
            // A built-in service's error is returned as a ResioXcp object, the response the caller
            // receives, instead of being thrown.
            return new ResioXcp(t);
        }
    }

    public Serializable requestToService(String serviceName, ServiceRequest serviceRequest, boolean isLocalRequest)
    {
        // The cast selects the Serializable overload; without it this method would call itself.
        return requestToService(serviceName, (Serializable) serviceRequest, isLocalRequest);
    }

    /** Reads of resources and metadata may be sent again on a reused connection. */
    public boolean isRepeatableRequest(String serviceName, Serializable serviceRequest)
    {
        if (!(serviceRequest instanceof ServiceRequest))
            return false;
        Object param = ((ServiceRequest) serviceRequest).getServiceParam();
        if (!(param instanceof Hashtable))
            return false;
        Object fn = ((Hashtable) param).get("function.name");
        if (!(fn instanceof String))
            return false;
        String f = (String) fn;
        // The match is case-sensitive: "getFolderTOC" counts because it starts with "get".
        // "GetResourceReader" is listed on its own because its capital G fails that test, and
        // "writePart" does not count.
        return f.startsWith("get") || f.equals("readResourceBytes") || f.equals("GetResourceReader");
    }

    // ------------------------------------------------------------------ identity and settings

    public boolean isRemote()
    {
        return _isRemote;
    }

    public Server getServer()
    {
        return _server;
    }

    public String getUrlPrefix()
    {
        return _urlPrefix;
    }

    public ObjectId getServerId()
    {
        String id = getSetting("server.id");
        // Null while server.id is not set.
        if (id == null)
            return null;
        // The cached ServerId is rebuilt whenever server.id has other text, so a changed setting
        // takes effect on the next call.
        if (_serverId == null || !_serverId.toString().equals(id))
            _serverId = new ServerId(id);
        return _serverId;
    }

    public String getServerIdStr()
    {
        return getSetting("server.id");
    }

    public String getServerName()
    {
        String name = getSetting("server.name");
        // An empty string, never null, when server.name is not set.
        return (name != null) ? name : "";
    }

    public String getHostname()
    {
        String h = getSetting("server.hostname");
        return (h != null) ? h : "localhost";
    }

    public String getServerIPAddr()
    {
        String ip = getSetting("server.ip.address");
        return (ip != null) ? ip : InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** The port of the server's web server (setting webserver.port), or null. */
    public String getWebServerPortNumber()
    {
        return getSetting("webserver.port");
    }

    /** A setting of this server as text, or null. */
    public String getSetting(String key)
    {
        Object v = _settings.get(key);
        return (v != null) ? v.toString() : null;
    }

    private int getIntSetting(String key, int dflt)
    {
        String v = getSetting(key);
        if (v == null)
            return dflt;
        try
        {
            // The value is trimmed first. A value that does not parse silently gives the default.
            return Integer.parseInt(v.trim());
        }
        catch (NumberFormatException xcp)
        {
            return dflt;
        }
    }

    private boolean getBooleanSetting(String key, boolean dflt)
    {
        String v = getSetting(key);
        // Any value other than "true" (in any case) is false: "yes" gives false, not the default.
        return (v == null) ? dflt : Boolean.valueOf(v.trim()).booleanValue();
    }

    private Vector getListSetting(String key, String dflt)
    {
        String v = getSetting(key);
        if (v == null)
            v = dflt;
        Vector result = new Vector();
        if (v != null)
        {
            // Spaces and commas both separate: "read, write" gives [read, write]. An empty setting
            // gives an empty Vector.
            StringTokenizer st = new StringTokenizer(v, " ,");
            while (st.hasMoreTokens())
                result.add(st.nextToken());
        }
        return result;
    }

    public String getRootFolderPath()
    {
        return getSetting("server.rootfolder");
    }

    public String getRootFolderAccount()
    {
        return getSetting("root.folder.account");
    }

    public String getRootFolderPassword()
    {
        return getSetting("root.folder.password");
    }

    public String getLdapRootFolderAccount()
    {
        return getSetting("ldap.root.folder.account");
    }

    public String getLdapRootFolderPassword()
    {
        return getSetting("ldap.root.folder.password");
    }

    public boolean generateThumbnails()
    {
        return getBooleanSetting("generate.thumbnails", true);
    }

    public boolean useCmapImageService()
    {
        return getBooleanSetting("cmap.image.service", false);
    }

    public boolean eraseThumbnails()
    {
        return getBooleanSetting("erase.thumbnails", false);
    }

    /** How many clients the server serves at once (0 for no limit). */
    public int getConcurrentClientLimit()
    {
        // 200 when the setting is missing or not a number.
        return getIntSetting(Config.CONCURRENT_CLIENT_LIMIT, 200);
    }

    public boolean saveAsXML()
    {
        return getBooleanSetting("save.as.xml", false);
    }

    public boolean verifyXML()
    {
        return getBooleanSetting("verify.xml", false);
    }

    // ------------------------------------------------------------------ home folders

    /** Path of the directory under which users' home folders are made (cloud.folders.directory), or null. */
    public String getHomeFoldersDirectory()
    {
        String dir = getSetting("cloud.folders.directory");
        if (dir == null || dir.trim().length() == 0)
            return null;
        File f = new File(dir.trim());
        // A relative path is taken under the root folder: "cloud" with root /data/cmaps gives
        // /data/cmaps/cloud. With no root folder set, it is taken under the working directory.
        if (!f.isAbsolute() && getRootFolderPath() != null)
            f = new File(getRootFolderPath(), dir.trim());
        return f.getAbsolutePath();
    }

    /** The id the home folders directory has or gets (cloud.folders.directory.id). */
    public String getHomeFoldersDirectoryId()
    {
        String id = getSetting("cloud.folders.directory.id");
        if (id == null || id.trim().length() == 0)
        {
            // The generated id is stored so later calls return the same id. If storing fails, it
            // is kept as a transient value for this run only.
            id = new ObjectId().toString();
            try
            {
                _settings.put("cloud.folders.directory.id", id);
            }
            catch (Exception xcp)
            {
                _settings.putTransient("cloud.folders.directory.id", id);
            }
        }
        return id.trim();
    }

    /** The folder id of the home folders directory when it exists as a folder, else null. */
    public ObjectId getHomeFoldersDirectoryFolderId()
    {
        String path = getHomeFoldersDirectory();
        if (path == null)
            return null;
        try
        {
            ObjectId id = new ObjectId(getHomeFoldersDirectoryId());
            // The id counts only once a pathname is found for it. Any error, such as an id that
            // does not parse, gives null.
            if (ProjectManager.findPathnameNoXcp(id) != null)
                return id;
        }
        catch (Throwable t)
        {
            // not a folder yet
        }
        return null;
    }

    public String getHomeFoldersAdminUser()
    {
        return getSetting("home.folders.admin.user");
    }

    public String getHomeFoldersAdminPassword()
    {
        return getSetting("home.folders.admin.password");
    }

    public Vector getHomeFoldersDirectoryGuestPermissions()
    {
        // The defaults are read-only guests on the directory, no guest rights on each home folder,
        // and admin rights for owners.
        return getListSetting("home.folders.directory.guest.permissions", "read");
    }

    public Vector getHomeFolderGuestPermissions()
    {
        return getListSetting("home.folder.guest.permissions", "");
    }

    public Vector getHomeFoldersOwnerPermissions()
    {
        return getListSetting("home.folders.owner.permissions", "admin");
    }

    // ------------------------------------------------------------------ folders

    public ObjectId getRootFolderId()
    {
        return ProjectManager.getRootFolderId();
    }

    public ResourceInfo getRootResourceInfo() throws ResioXcp
    {
        return ProjectManager.getRootResourceInfo();
    }

    public Vector getRootFolderTOC() throws ResioXcp
    {
        return getFolderTOC(getRootFolderId());
    }

    /** The ResourceInfos of the resources in the folder, sorted as the folder sorts them, in a
        Vector of their own: callers of the local place take entries out of it. */
    public Vector getFolderTOC(ObjectId folderId) throws ResioXcp
    {
        if (folderId == null)
            throw new NullPointerException("folderId");
        Project project = ProjectManager.getProject(folderId);
        if (project == null)
            throw new ResioXcp(ResioXcp.RESOURCE_ID_NOT_FOUND, folderId.toString());
        // A new Vector so callers can remove entries without changing the project. The
        // ResourceInfos themselves are shared, and each is marked with this folder.
        Vector toc = new Vector(project.getSortedResourceInfos());
        for (int i = 0; i < toc.size(); i++)
            ((ResourceInfo) toc.elementAt(i)).cacheProjectId(folderId);
        return toc;
    }

    public ResourceInfo createFolder(ObjectId containerId, ResourceInfo resourceInfo, ProjectAclInfo projectAclInfo)
        throws ResioXcp
    {
        if (containerId == null)
            throw new NullPointerException("containerId");
        if (resourceInfo == null)
            throw new NullPointerException("resourceInfo");
        // With no access list given, the container's default one is used.
        if (projectAclInfo == null)
            projectAclInfo = getDefaultProjectAclInfo(containerId);
        // The name check ignores case, and is made before anything is created.
        if (findConflictingResourceId(containerId, resourceInfo) != null)
            throw new ResioXcp(ResioXcp.DUPLICATE_RESOURCE, resourceInfo.getResourceName());
        // A folder with no filename is stored under its resource name.
        if (resourceInfo.getFilename() == null || resourceInfo.getFilename().length() == 0)
            resourceInfo.setFilename(resourceInfo.getResourceName());
        ResourceInfo ri = ProjectManager.createProjectInFolder(containerId, resourceInfo, projectAclInfo);
        // The container is marked for recaching so its listing shows the new folder.
        ProjectManager.markFolderForRecache(containerId, "PrivServer::createFolder: ");
        return ri;
    }

    /** Deletes a folder with everything in it. */
    public void deleteFolder(ObjectId folderId) throws ResioXcp
    {
        // The parent is taken while the folder is still known. With no parent (null), there is
        // nothing to recache.
        ObjectId parentId = ProjectManager.getParentIdNoXcp(folderId);
        ProjectManager.scheduleForDelete(folderId);
        ProjectManager.removeFromCache(folderId);
        if (parentId != null)
            ProjectManager.markFolderForRecache(parentId, "PrivServer::deleteFolder: ");
    }

    public void setProjectInfo(ObjectId folderId, ResourceInfo newProps) throws ResioXcp
    {
        Project project = ProjectManager.getProject(folderId);
        ResourceInfo ri = project.getResourceInfoRef();
        copyDescriptiveInfo(newProps, ri);
        ProjectManager.saveProject(ProjectManager.findPathname(folderId), project, true);
        // The root folder is not synced, as the code excludes it; other folders have their info
        // synced.
        if (!folderId.equals(getRootFolderId()))
            ProjectManager.syncResourceInfo(ri);
    }

    public ProjectACL getProjectACL(ObjectId folderId) throws ResioXcp
    {
        return getProjectAclInfo(folderId).toProjectACL();
    }

    /** Replaces the folder's access list; the accounts of newAccountPasswords get the passwords given. */
    public void setProjectACL(ObjectId folderId, ProjectACL acl, Vector newAccountPasswords) throws ResioXcp
    {
        // The project stores its ProjectAclInfo and makes its ACL from it, so the ACL's entries go
        // in as a ProjectAclInfo; an account given without a password keeps the one it has.
        nlk.base.AccountsPasswords passwords = toAccountsPasswords(newAccountPasswords == null ? new Vector()
                                                                   : newAccountPasswords);
        ProjectAclInfo info = new ProjectAclInfo();
        for (Enumeration en = acl.entries(); en.hasMoreElements(); )
        {
            us.quadenia.security.acl.AclEntry entry = (us.quadenia.security.acl.AclEntry) en.nextElement();
            // Negative entries are not carried over; only grants go into the ProjectAclInfo.
            if (entry.isNegative())
                continue;
            Vector perms = new Vector();
            for (Enumeration pe = entry.permissions(); pe.hasMoreElements(); )
                perms.add(pe.nextElement().toString());
            java.security.Principal principal = entry.getPrincipal();
            // The test is on the exact class: only plain PrincipalImpl entries are stored by name
            // with a password. Other principals, subclasses included, are stored as they are.
            if (principal.getClass() == nlk.acl.PrincipalImpl.class)
                info.addEntry(principal.getName(), passwords.getPassword(principal.getName()), perms);
            else
                info.addEntry(principal, perms);
        }
        info.setInherit(acl.getInheritFromParentACL());
        Project project = ProjectManager.getProject(folderId);
        // The info is changed and saved under the project's lock. The cache is cleared and
        // listeners told only after the lock is released.
        synchronized (project)
        {
            // as a client before version 2: the subfolder defaults stay as they are
            project.setProjectAclInfo(info, 1);
            ProjectManager.saveProject(ProjectManager.findPathname(folderId), project, true);
        }
        ProjectManager.removeFromCache(folderId);
        notifyServiceProjectAclModified(folderId);
    }

    /** Accounts given as AccountPassword objects or as (account, password) Vectors. */
    private static nlk.base.AccountsPasswords toAccountsPasswords(Vector accounts)
    {
        nlk.base.AccountsPasswords aps = new nlk.base.AccountsPasswords();
        for (int i = 0; i < accounts.size(); i++)
        {
            Object o = accounts.elementAt(i);
            // Elements of any other type, and Vectors with fewer than two elements, are skipped
            // silently.
            if (o instanceof nlk.base.AccountPassword)
                aps.add(((nlk.base.AccountPassword) o)._account, ((nlk.base.AccountPassword) o)._password);
            else if (o instanceof Vector && ((Vector) o).size() >= 2)
                aps.add((String) ((Vector) o).elementAt(0), (String) ((Vector) o).elementAt(1));
        }
        return aps;
    }

    public ProjectAclInfo getProjectAclInfo(ObjectId folderId) throws ResioXcp
    {
        return ProjectManager.getProject(folderId).getProjectAclInfo();
    }

    public ProjectAclInfo getDefaultProjectAclInfo(ObjectId folderId) throws ResioXcp
    {
        return ProjectManager.getDefaultProjectAclInfo(folderId);
    }

    public void setProjectAclInfo(ObjectId folderId, ProjectAclInfo projectAclInfo, int clientVersion) throws ResioXcp
    {
        Project project = ProjectManager.getProject(folderId);
        // Same order as setProjectACL: change and save under the lock, then clear the cache and
        // notify.
        synchronized (project)
        {
            project.setProjectAclInfo(projectAclInfo, clientVersion);
            ProjectManager.saveProject(ProjectManager.findPathname(folderId), project, true);
        }
        ProjectManager.removeFromCache(folderId);
        notifyServiceProjectAclModified(folderId);
    }

    /** Sets the folder's size to the number of resources in it and stores it in its parent. */
    public void determineFolderSize(ResourceInfo folderInfo) throws ResioXcp
    {
        // Does nothing for null or for a resource that is not a folder.
        if (folderInfo == null || !folderInfo.isProject())
            return;
        Project project = ProjectManager.getProject(folderInfo.getResourceId());
        long size = project.getSize();
        // Synced only when the size changed, and never for the root folder.
        if (folderInfo.getResourceSize() != size)
        {
            folderInfo.setResourceSize(size);
            if (!folderInfo.getResourceId().equals(getRootFolderId()))
                ProjectManager.syncResourceInfo(folderInfo);
        }
    }

    // ------------------------------------------------------------------ resource info

    public ResourceInfo getResourceInfo(ObjectId resourceId) throws ResioXcp
    {
        if (resourceId == null)
            throw new NullPointerException("resourceId");
        return ProjectManager.getResourceInfo(resourceId);
    }

    /** The ResourceInfo of a resource of a folder; with no folder the resource's own folder is used. */
    public ResourceInfo getResourceInfo(ObjectId folderId, ObjectId resourceId) throws ResioXcp
    {
        // The root folder has no containing folder, so it is looked up by id alone. A null
        // resourceId fails with a NullPointerException on either path.
        if (folderId == null || resourceId.equals(getRootFolderId()))
            return getResourceInfo(resourceId);
        Project project = ProjectManager.getProject(folderId);
        ResourceInfo ri = resourceInfoIn(project, resourceId);
        // Records the folder the info was looked up in.
        ri.cacheProjectId(folderId);
        return ri;
    }

    public void setResourceInfo(ObjectId folderId, ObjectId resourceId, ResourceInfo resourceInfo) throws ResioXcp
    {
        setResourceInfo(folderId, resourceId, resourceInfo, null);
    }

    /**
     * Changes the descriptive information of a resource; a new name renames its file (or folder)
     * on disk as well.
     */
    public void setResourceInfo(ObjectId folderId, ObjectId resourceId, ResourceInfo resourceInfo, ObjectId clientId)
        throws ResioXcp
    {
        if (resourceId == null)
            throw new NullPointerException("resourceId");
        if (resourceInfo == null)
            throw new NullPointerException("resourceInfo");
        if (folderId == null)
            folderId = ProjectManager.getParentId(resourceId);
        Project container = ProjectManager.getProject(folderId);
        // Renaming, copying the fields and saving happen under the container's lock, so two
        // changes to the same folder do not interleave.
        synchronized (container)
        {
            ResourceInfo current = resourceInfoIn(container, resourceId);
            String oldName = current.getResourceName();
            String newName = resourceInfo.getResourceName();
            if (newName != null && oldName != null && !newName.equals(oldName))
            {
                // A change of case only ("Map" to "map") skips the duplicate check; any other
                // conflict is refused unless it is the resource itself.
                if (!newName.equalsIgnoreCase(oldName))
                {
                    ObjectId conflict = findConflictingResourceId(folderId, resourceInfo);
                    if (conflict != null && !conflict.equals(resourceId))
                        throw new ResioXcp(ResioXcp.DUPLICATE_RESOURCE, newName);
                }
                String oldFilename = current.getFilename();
                // A folder's filename is its name. A file keeps its extension: "old.cmap" renamed
                // "New" becomes "New.cmap".
                String newFilename = current.isProject() ? newName : replaceBaseName(oldFilename, newName);
                // rename names the resource's entry (and a folder's own project) after the ResourceInfo it is given
                ResourceInfo renamed;
                try
                {
                    // The rename works on a clone, so the stored info is changed only after
                    // ProjectManager.rename succeeded.
                    renamed = (ResourceInfo) current.clone();
                }
                catch (CloneNotSupportedException xcp)
                {
                    throw new ResioXcp(xcp);
                }
                renamed.setResourceName(newName);
                renamed.setFilename(newFilename);
                ProjectManager.rename(container, folderId, resourceId, renamed, oldFilename, newFilename);
                current.setResourceName(newName);
                current.setFilename(newFilename);
            }
            copyDescriptiveInfo(resourceInfo, current);
            ProjectManager.saveProject(ProjectManager.findPathname(folderId), container, true);
        }
        // Recached outside the lock, after the save.
        ProjectManager.markFolderForRecache(folderId, "PrivServer::setResourceInfo: ");
    }

    /** The ResourceInfo of a resource of the folder's project; ResioXcp 32 when it is not there. */
    private static ResourceInfo resourceInfoIn(Project project, ObjectId resourceId) throws ResioXcp
    {
        try
        {
            // A missing entry is reported as the same ResioXcp whether it comes back null or as
            // ItemNotFoundXcp.
            ResourceInfo ri = project.getResourceInfoRef(resourceId);
            if (ri == null)
                throw new ResioXcp(ResioXcp.RESOURCE_FILE_NOT_FOUND, resourceId.toString());
            return ri;
        }
        catch (nlk.exception.ItemNotFoundXcp xcp)
        {
            throw new ResioXcp(ResioXcp.RESOURCE_FILE_NOT_FOUND, resourceId.toString());
        }
    }

    private static String replaceBaseName(String oldFilename, String newName)
    {
        if (oldFilename == null)
            return newName;
        int dot = oldFilename.lastIndexOf('.');
        // With no dot, or only a leading one (".notes"), the new name is used as it is. So is a
        // new name already ending in the old extension in any case ("B.CMAP" for "a.cmap").
        if (dot <= 0 || newName.toLowerCase().endsWith(oldFilename.substring(dot).toLowerCase()))
            return newName;
        return newName + oldFilename.substring(dot);
    }

    private static void copyDescriptiveInfo(ResourceInfo from, ResourceInfo to)
    {
        // The same object is left untouched, its modified time included.
        if (from == to)
            return;
        // A null field in the source leaves the target's value as it is.
        if (from.getResourceDescription() != null)
            to.setResourceDescription(from.getResourceDescription());
        if (from.getKeywords() != null)
            to.setKeywords(from.getKeywords());
        if (from.getResourceOwner() != null)
            to.setResourceOwner(from.getResourceOwner());
        if (from.getResourceAuthor() != null)
            to.setResourceAuthor(from.getResourceAuthor());
        if (from.getLocale() != null)
            to.setLocale(from.getLocale());
        if (from.getURLToResource() != null)
            to.setURLToResource(from.getURLToResource());
        // a knowledge model's root-map mark on a map is set and taken away as the client sends it
        if (from.get(nlk.util.IconMapper.ROOT_MAP_KEY) != null)
            to.put(nlk.util.IconMapper.ROOT_MAP_KEY, from.get(nlk.util.IconMapper.ROOT_MAP_KEY));
        else
            to.remove(nlk.util.IconMapper.ROOT_MAP_KEY);
        // Every copy marks the target as modified now.
        to.setTimeResourceModifiedRef(new nlk.base.ExtDate());
    }

    public Vector getResourceInfoPathToResource(ObjectId folderId, ObjectId resourceId) throws ResioXcp
    {
        return ProjectManager.getResourceInfoPathToResource(resourceId);
    }

    /**
     * The ids of the folders holding the resource, nearest first and the root last; a folder
     * starts the list itself.
     */
    public Vector getFolderIdPathToResource(ObjectId folderId, ObjectId resourceId) throws ResioXcp
    {
        Vector path = ProjectManager.getIdPathSequence(resourceId);
        // The resource itself heads the list only when it is a folder or the root. A plain
        // resource is dropped, so the list starts with its folder.
        if (path.size() > 0 && resourceId.equals(path.firstElement()))
        {
            ResourceEntry re = ProjectManager.getResourceEntry(resourceId);
            if (re != null && !re.isFolder() && !resourceId.equals(getRootFolderId()))
                path.removeElementAt(0);
        }
        return path;
    }

    public Vector getFolderPathToResource(ObjectId folderId, ObjectId resourceId) throws ResioXcp
    {
        // names from the resource (from its folder while it is not stored yet) up to the root,
        // whose path comes last
        if (ProjectManager.getResourceEntry(resourceId) != null)
            return ProjectManager.getPathSequence(resourceId);
        return ProjectManager.getPathSequence(folderId);
    }

    /** The id of the resource of the folder with that name (ignoring case) and MIME type, or null. */
    public ObjectId findResourceIdByNameAndMIMEType(ObjectId folderId, String resourceName, nlk.base.MIMEType mimeType)
        throws ResioXcp
    {
        ResourceInfo ri = WriteManager.findResourceInfoByNameAndMIMEType(folderId, resourceName, mimeType, false);
        return (ri != null) ? ri.getResourceId() : null;
    }

    /** The id of a resource of the folder whose name equals (ignoring case) the given one, or null. */
    public ObjectId findConflictingResourceId(ObjectId folderId, ResourceInfo resourceInfo) throws ResioXcp
    {
        String name = resourceInfo.getResourceName();
        if (name == null)
            return null;
        Project project = ProjectManager.getProject(folderId);
        for (Enumeration e = project.getResourceInfoRefs(); e.hasMoreElements();)
        {
            ResourceInfo ri = (ResourceInfo) e.nextElement();
            // Only a resource of the same kind conflicts: a folder "Maps" does not clash with a
            // map "maps". A source with no MIME type counts as a plain resource. A null name never
            // conflicts.
            if (name.equalsIgnoreCase(ri.getResourceName())
                && ri.isProject() == (resourceInfo.getResourceMIMETypeRef() != null && resourceInfo.isProject()))
                return ri.getResourceId();
        }
        return null;
    }

    // ------------------------------------------------------------------ deleting, copying, moving

    public void deleteResourceFromFolder(ObjectId resourceId) throws ResioXcp
    {
        // The folder is found from the resource's parent.
        deleteResourceFromFolder(ProjectManager.getParentId(resourceId), resourceId);
    }

    public void deleteResourceFromFolder(ObjectId folderId, ObjectId resourceId) throws ResioXcp
    {
        deleteResourceFromFolder(folderId, resourceId, null, true);
    }

    /**
     * Refuses (ResourceAlreadyLockedXcp, carrying the holder's LockInfo) a change to a resource
     * whose edit lock a client other than clientId holds.
     */
    public void checkNotLockedByOther(ObjectId resourceId, ObjectId clientId) throws ResioXcp
    {
        // null when the resource is unlocked or locked by clientId itself.
        LockInfo holder = _lockManager.getLockHeldByOther(getServerId(), resourceId, clientId);
        if (holder != null)
            throw new nlk.exception.resio.ResourceAlreadyLockedXcp(holder);
    }

    /**
     * Removes a resource (not a folder) from its folder and deletes its file and thumbnail. Unless
     * ignoreClientLock is set, a resource locked by a client other than clientId is refused
     * (ResourceAlreadyLockedXcp).
     */
    public void deleteResourceFromFolder(ObjectId folderId, ObjectId resourceId, ObjectId clientId, boolean ignoreClientLock)
        throws ResioXcp
    {
        if (folderId == null)
            folderId = ProjectManager.getParentId(resourceId);
        ResourceInfo ri = getResourceInfo(folderId, resourceId);
        // A folder goes to deleteFolder without the lock check.
        if (ri.isProject())
        {
            deleteFolder(resourceId);
            return;
        }
        if (!ignoreClientLock)
            checkNotLockedByOther(resourceId, clientId); // a resource another client is editing stays
        String folderPath = ProjectManager.findPathname(folderId);
        String pathname = ProjectManager.makePathname(folderPath, ri.getFilename());
        // The entries are removed before the file. A file that cannot be deleted has its tokens
        // reported and is deleted when the JVM exits.
        ProjectManager.deleteResourceInfoFromFolder(folderId, resourceId);
        ProjectManager.deleteResourceEntry(resourceId);
        File f = new File(pathname);
        if (f.exists() && !f.delete())
        {
            ResourceTokenManager.getInstance().reportProblemTokensByPathname(pathname);
            f.deleteOnExit();
        }
        // A missing thumbnail is not an error; the result is ignored.
        new File(thumbnailPath(folderPath, resourceId)).delete();
        ProjectManager.markFolderForRecache(folderId, "PrivServer::deleteResourceFromFolder: ");
    }

    public ResourceInfo copyResource(ObjectId srcResourceId, ObjectId dstFolderId, ResourceInfo dstResourceInfo,
                                     ObjectId clientId, boolean overwrite) throws ResioXcp
    {
        return copyOrMoveResource(srcResourceId, dstFolderId, dstResourceInfo, clientId, overwrite, true);
    }

    public ResourceInfo moveResource(ObjectId srcResourceId, ObjectId dstFolderId, ObjectId clientId, boolean overwrite)
        throws ResioXcp
    {
        return copyOrMoveResource(srcResourceId, dstFolderId, null, clientId, overwrite, false);
    }

    /**
     * Copies (under a new id) or moves (keeping its id) a resource or folder into dstFolderId. A
     * resource of the same name there is replaced when overwrite is set, otherwise the request
     * fails. isCopy is true for a copy and false for a move, as ResourceHelper passes it.
     */
    public ResourceInfo copyOrMoveResource(ObjectId srcResourceId, ObjectId dstFolderId, ResourceInfo dstResourceInfo,
                                           ObjectId clientId, boolean overwrite, boolean isCopy) throws ResioXcp
    {
        boolean isMove = !isCopy;
        if (srcResourceId == null)
            throw new NullPointerException("srcResourceId");
        if (dstFolderId == null)
            throw new NullPointerException("dstFolderId");
        ObjectId srcFolderId = ProjectManager.getParentId(srcResourceId);
        ResourceInfo srcInfo = getResourceInfo(srcFolderId, srcResourceId);
        // A folder cannot go into itself or any folder below it, for example a folder A into A/B.
        if (srcInfo.isProject() && (srcResourceId.equals(dstFolderId) || ProjectManager.isChildFolder(srcResourceId, dstFolderId)))
            throw new ResioXcp(ResioXcp.GENERAL_ERROR, "a folder cannot be copied or moved into itself: " + srcResourceId);
        // Moving within the same folder changes nothing and returns the current info.
        if (isMove && srcFolderId.equals(dstFolderId))
            return srcInfo;

        ResourceInfo newInfo;
        try
        {
            // The source info is cloned, so the stored source stays unchanged.
            newInfo = (ResourceInfo) srcInfo.clone();
        }
        catch (CloneNotSupportedException xcp)
        {
            throw new ResioXcp(xcp);
        }
        // A new name is taken only from dstResourceInfo; a move passes null and keeps the name.
        if (dstResourceInfo != null && dstResourceInfo.getResourceName() != null)
        {
            newInfo.setResourceName(dstResourceInfo.getResourceName());
            newInfo.setFilename(srcInfo.isProject() ? dstResourceInfo.getResourceName()
                                                    : replaceBaseName(srcInfo.getFilename(), dstResourceInfo.getResourceName()));
        }
        // A copy gets a new id; a move keeps its id.
        if (!isMove)
            newInfo.setNewResourceId(new ObjectId());

        ObjectId conflict = findConflictingResourceId(dstFolderId, newInfo);
        if (conflict != null)
        {
            if (!overwrite)
                throw new ResioXcp(ResioXcp.DUPLICATE_RESOURCE, newInfo.getResourceName());
            // Overwriting the source with itself (a copy under the same name in the same folder)
            // returns the source without copying.
            if (conflict.equals(srcResourceId))
                return srcInfo;
            // The clash is deleted with the lock check on, so a resource another client holds
            // stops the request.
            deleteResourceFromFolder(dstFolderId, conflict, clientId, false);
        }

        if (srcInfo.isProject() && !isMove)
        {
            // A copied folder is a new folder (new id, same access list) holding copies of the
            // resources of the original.
            ProjectAclInfo pai = (ProjectAclInfo) getProjectAclInfo(srcResourceId).clone();
            // The size starts at 0 and is recounted once the children are copied.
            newInfo.setResourceSize(0);
            ResourceInfo created = createFolder(dstFolderId, newInfo, pai);
            Vector children = getFolderTOC(srcResourceId);
            for (int i = 0; i < children.size(); i++)
            {
                ResourceInfo child = (ResourceInfo) children.elementAt(i);
                // Each child is copied with the same overwrite flag, recursively for subfolders.
                copyOrMoveResource(child.getResourceId(), created.getResourceId(), null, clientId, overwrite, true);
            }
            determineFolderSize(created);
            return created;
        }

        String srcPath = srcInfo.isProject() ? ProjectManager.findPathname(srcResourceId)
                                             : ProjectManager.findResourcePathname(srcResourceId);
        String dstPath = ProjectManager.makePathname(ProjectManager.findPathname(dstFolderId), newInfo.getFilename());
        try
        {
            if (isMove)
            {
                // The move does not replace an existing file: a file already at dstPath makes it
                // fail before the store is changed.
                Files.move(new File(srcPath).toPath(), new File(dstPath).toPath());
                // The source entry is removed only after the file has moved.
                ProjectManager.deleteResourceInfoFromFolder(srcFolderId, srcResourceId);
                moveThumbnail(srcFolderId, dstFolderId, srcResourceId, srcResourceId, true);
                ProjectManager.markFolderForRecache(srcFolderId, "PrivServer::moveResource: ");
                if (srcInfo.isProject())
                    ProjectManager.removeFromCache(srcResourceId);
            }
            else
            {
                // A copy replaces any file already at the destination.
                copyRecursively(new File(srcPath), new File(dstPath));
                moveThumbnail(srcFolderId, dstFolderId, srcResourceId, newInfo.getResourceId(), false);
            }
        }
        catch (IOException xcp)
        {
            throw new ResioXcp(xcp);
        }
        // The new entry is added only once the file is in place.
        ProjectManager.addResourceInfoToFolder(dstFolderId, newInfo, false);
        ProjectManager.markFolderForRecache(dstFolderId, "PrivServer::copyOrMoveResource: ");
        return newInfo;
    }

    private static void copyRecursively(File src, File dst) throws IOException
    {
        if (src.isDirectory())
        {
            // mkdirs returns false for a directory that already exists, hence the second test.
            if (!dst.mkdirs() && !dst.isDirectory())
                throw new IOException("cannot create " + dst);
            String[] names = src.list();
            // A directory that cannot be listed is copied empty.
            if (names != null)
                for (int i = 0; i < names.length; i++)
                    copyRecursively(new File(src, names[i]), new File(dst, names[i]));
        }
        else
        {
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Copies a file; false when it could not be copied. */
    public boolean copyFile(String srcPath, String dstPath)
    {
        try
        {
            File dst = new File(dstPath);
            // Missing parent directories are created first.
            if (dst.getParentFile() != null)
                dst.getParentFile().mkdirs();
            Files.copy(new File(srcPath).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        }
        catch (IOException xcp)
        {
            System.out.println("PrivServer::copyFile: could not copy " + srcPath + " to " + dstPath + ": " + xcp);
            return false;
        }
    }

    /** A job that deletes a directory and everything in it. */
    public Runnable getRecursiveDirectoryDeletion(final String path)
    {
        return new Runnable()
        {
            public void run()
            {
                deleteRecursively(new File(path));
            }
        };
    }

    private static void deleteRecursively(File f)
    {
        // Children go first, because a directory that is not empty cannot be deleted. listFiles
        // gives null for a plain file. A failure is printed and the rest are still tried.
        File[] children = f.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
                deleteRecursively(children[i]);
        if (!f.delete() && f.exists())
            System.out.println("PrivServer: could not delete " + f);
    }

    // ------------------------------------------------------------------ reading

    /**
     * The parts of a stored resource: part name to MIME type; empty for a plain file or when the
     * resource cannot be read.
     */
    public Hashtable getResourceParts(ObjectId resourceId)
    {
        String pathname = ProjectManager.findResourcePathname(resourceId);
        // An unknown resource gives an empty table, not an error.
        if (pathname == null)
            return new Hashtable();
        try
        {
            return getPartNamesAndMIMETypes(pathname);
        }
        catch (IOException xcp)
        {
            System.out.println("PrivServer::getResourceParts: cannot read " + pathname + ": " + xcp);
            return new Hashtable();
        }
    }

    /** The parts of a stored file (part name to MIME type); empty when it is not a file of parts. */
    public Hashtable getPartNamesAndMIMETypes(String pathname) throws IOException
    {
        Hashtable parts = new Hashtable();
        Hashtable entries = getZipEntries(pathname);
        for (Enumeration e = entries.elements(); e.hasMoreElements();)
        {
            ZipEntry ze = (ZipEntry) e.nextElement();
            // A part's MIME type is kept as its zip entry comment; a part with no comment maps to
            // "".
            parts.put(ze.getName(), ze.getComment() != null ? ze.getComment() : "");
        }
        return parts;
    }

    /** The entries of a zip file by name; empty when the file is not a zip file. */
    public Hashtable getZipEntries(String pathname) throws IOException
    {
        Hashtable entries = new Hashtable();
        File f = new File(pathname);
        // Fewer than 4 bytes cannot be a zip file.
        if (!f.isFile() || f.length() < 4)
            return entries;
        try (InputStream in = new FileInputStream(f))
        {
            byte[] sig = new byte[4];
            // Only a file starting with a zip local file header ("PK\3\4") is opened. Any other
            // file gives an empty table instead of a ZipException.
            if (in.read(sig) != 4 || sig[0] != 'P' || sig[1] != 'K' || sig[2] != 3 || sig[3] != 4)
                return entries;
        }
        try (ZipFile zf = new ZipFile(f))
        {
            for (Enumeration e = zf.entries(); e.hasMoreElements();)
            {
                ZipEntry ze = (ZipEntry) e.nextElement();
                entries.put(ze.getName(), ze);
            }
        }
        return entries;
    }

    public ResourceReader getResourceReader(ObjectId folderId, ObjectId resourceId) throws ResioXcp
    {
        return getResourceReader(folderId, resourceId, null);
    }

    /** A reader of a resource (or of one part of it) through a token of this server. */
    public ResourceReader getResourceReader(ObjectId folderId, ObjectId resourceId, String partName) throws ResioXcp
    {
        return getResourcePartReader(folderId, resourceId, partName, false, null, null);
    }

    public ResourceReader getResourcePartReader(ObjectId folderId, ObjectId resourceId, String partName, boolean internal,
                                                Hashtable serviceParam) throws ResioXcp
    {
        return getResourcePartReader(folderId, resourceId, partName, internal, serviceParam, null);
    }

    /**
     * @param internal the server reads for itself (thumbnails, services): listeners are not told
     * @param desiredFormat the format a cmap part should be read in (see ResourceToken), or null
     */
    public ResourceReader getResourcePartReader(ObjectId folderId, ObjectId resourceId, String partName, boolean internal,
                                                Hashtable serviceParam, String desiredFormat) throws ResioXcp
    {
        if (resourceId == null)
            throw new NullPointerException("resourceId");
        if (folderId == null)
            folderId = ProjectManager.getParentId(resourceId);
        // the listeners are told first: the audit service puts an older version asked for
        // (its id "<resource id>,v<revision>") into the folder, to be read below
        if (!internal)
            notifyServiceResourceReaderRequested(folderId, resourceId, serviceParam != null ? serviceParam : new Hashtable());
        ResourceInfo ri = getResourceInfo(folderId, resourceId);
        // Looked up after the listeners were told, so whatever they put in place is found.
        String pathname = ProjectManager.findResourcePathname(resourceId);
        if (pathname == null)
            throw new ResioXcp(ResioXcp.RESOURCE_FILE_NOT_FOUND, resourceId.toString());
        ResourceToken token = ResourceTokenManager.getInstance().createToken(partName, pathname, folderId, resourceId, ri,
                                                                           null, desiredFormat);
        // A remote server's readers go through the read servlet under its URL prefix.
        String url = _urlPrefix + "SBReadResourceServlet?rid=" + resourceId;
        // a local server's resources are files of this machine (its prefix is "file:///"): the URL
        // names the file, which is how a copy to another server reads a map of My Cmaps
        if (!_isRemote)
            url = _urlPrefix + pathname;
        SBResourceReader rr = new SBResourceReader(url, token.getId(), getServerId(), folderId, ri, partName,
                                                   token.getResourceLength());
        // The reader of a map's cmap part carries the readers of the file's other parts, keyed by
        // part name, for the modules that read them (presentations, recordings, annotations, ...).
        if ("cmap".equals(token.getPartName()))
        {
            Hashtable parts = new Hashtable();
            for (Enumeration en = getResourceParts(resourceId).keys(); en.hasMoreElements();)
            {
                String part = (String) en.nextElement();
                if (part.equals("cmap"))
                    continue;
                ResourceToken pt = ResourceTokenManager.getInstance().createToken(part, pathname, folderId, resourceId,
                                                                                  ri, null, desiredFormat);
                parts.put(part, new SBResourceReader(url, pt.getId(), getServerId(), folderId, ri, part,
                                                     pt.getResourceLength()));
            }
            rr.putSecondaryResourceReaders(parts);
        }
        return rr;
    }

    ResourceToken getToken(ObjectId tokenId) throws ResioXcp
    {
        ResourceToken token = ResourceTokenManager.getInstance().getToken(tokenId);
        if (token == null)
            throw new ResioXcp(ResioXcp.RESOURCE_ID_NOT_FOUND, tokenId.toString());
        return token;
    }

    public InputStream getInputStream(ObjectId tokenId) throws ResioXcp
    {
        return getToken(tokenId).getInputStream();
    }

    /** Up to len next bytes of the token's resource; null at its end. */
    public byte[] readResourceBytes(ObjectId tokenId, int len) throws ResioXcp
    {
        ResourceToken token = getToken(tokenId);
        InputStream in = token.getInputStream();
        if (in == null)
            throw new ResioXcp(ResioXcp.OPEN_RESOURCE_FAILED, tokenId.toString());
        try
        {
            // A len of 0 or less is read as 1, so each call tries to read at least one byte.
            byte[] buf = new byte[Math.max(1, len)];
            int n = 0;
            // A read may return fewer bytes than asked, so the loop runs until the buffer is full
            // or the stream ends.
            while (n < buf.length)
            {
                int r = in.read(buf, n, buf.length - n);
                if (r < 0)
                    break;
                n += r;
            }
            if (n == 0)
                return null;
            // A short read means the end was reached. With len 100 and 30 bytes left, a 30-byte
            // array comes back, and the next call returns null.
            if (n < buf.length)
            {
                byte[] b = new byte[n];
                System.arraycopy(buf, 0, b, 0, n);
                return b;
            }
            return buf;
        }
        catch (IOException xcp)
        {
            throw new ResioXcp(xcp);
        }
    }

    /** The rest of the token's resource; null at its end. */
    public byte[] readResourceBytes(ObjectId tokenId) throws ResioXcp
    {
        ResourceToken token = getToken(tokenId);
        InputStream in = token.getInputStream();
        if (in == null)
            throw new ResioXcp(ResioXcp.OPEN_RESOURCE_FAILED, tokenId.toString());
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            int r;
            while ((r = in.read(buf)) >= 0)
                bos.write(buf, 0, r);
            // At the end the result is null, never an empty array.
            if (bos.size() == 0)
                return null;
            return bos.toByteArray();
        }
        catch (IOException xcp)
        {
            throw new ResioXcp(xcp);
        }
    }

    public long getResourceLength(ObjectId tokenId) throws ResioXcp
    {
        return getToken(tokenId).getResourceLength();
    }

    /** Releases the token (the token tells the listeners). */
    public void releaseResourceToken(ObjectId tokenId) throws ResioXcp
    {
        ResourceTokenManager.getInstance().releaseToken(tokenId);
    }

    /**
     * Writes bytes of a resource being written with the write token tokenId (a resource of one
     * part: its whole content).
     */
    public void writeResourceBytes(ObjectId tokenId, byte[] bytes, int offset, int len) throws ResioXcp
    {
        byte[] data = new byte[len];
        System.arraycopy(bytes, offset, data, 0, len);
        // The null part name and MIME type make the bytes the whole content of a one-part
        // resource. The token id is passed as its text.
        WriteManager.writePart(new WriteToken(tokenId.toString()), null, null, data);
    }

    // ------------------------------------------------------------------ thumbnails

    private static String thumbnailPath(String folderPath, ObjectId resourceId)
    {
        // For example <folder>/.thumbnails/<resource id>.gif.
        return folderPath + File.separator + THUMBNAILS_DIR_NAME + File.separator + resourceId + THUMBNAIL_EXTENSION;
    }

    private String thumbnailPathOf(ObjectId resourceId) throws ResioXcp
    {
        ObjectId parentId = ProjectManager.getParentId(resourceId);
        return thumbnailPath(ProjectManager.findPathname(parentId), resourceId);
    }

    public boolean hasThumbnail(ObjectId resourceId)
    {
        try
        {
            return new File(thumbnailPathOf(resourceId)).isFile();
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /** The bytes of the resource's thumbnail, or null. */
    public byte[] getThumbnail(ObjectId resourceId)
    {
        try
        {
            File f = new File(thumbnailPathOf(resourceId));
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /** Makes the image at imagePath the thumbnail of the resource. */
    public void setThumbnail(ResourceInfo ri, String imagePath) throws ResioXcp
    {
        String dst = thumbnailPathOf(ri.getResourceId());
        if (!copyFile(imagePath, dst))
            throw new ResioXcp(ResioXcp.WRITE_RESOURCE_FAILED, imagePath);
        // The pending mark is cleared only after the copy succeeded.
        ProjectManager.setPendingThumbnail(ri.getResourceId(), false);
    }

    /** Marks a resource that gets no picture of its own with a blank thumbnail. */
    public void setNullThumbnail(ResourceInfo ri, ObjectId parentId) throws ResioXcp
    {
        writeGeneratedThumbnail(ri, parentId, false);
    }

    /** Gives an empty concept map the thumbnail of an empty map (a framed blank page). */
    public void setEmptyCmapThumbnail(ResourceInfo ri, ObjectId parentId) throws ResioXcp
    {
        writeGeneratedThumbnail(ri, parentId, true);
    }

    private void writeGeneratedThumbnail(ResourceInfo ri, ObjectId parentId, boolean framed) throws ResioXcp
    {
        if (parentId == null)
            parentId = ProjectManager.getParentId(ri.getResourceId());
        File f = new File(thumbnailPath(ProjectManager.findPathname(parentId), ri.getResourceId()));
        // The .thumbnails directory may not exist yet.
        f.getParentFile().mkdirs();
        // A plain thumbnail is a single white pixel; a framed one is a 64x48 white page.
        BufferedImage img = new BufferedImage(framed ? 64 : 1, framed ? 48 : 1, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        if (framed)
        {
            g.setColor(Color.GRAY);
            // Width and height minus 1 keep the border inside the image.
            g.drawRect(0, 0, img.getWidth() - 1, img.getHeight() - 1);
        }
        g.dispose();
        try (OutputStream out = new FileOutputStream(f))
        {
            ImageIO.write(img, "gif", out);
        }
        catch (IOException xcp)
        {
            throw new ResioXcp(xcp);
        }
        // Cleared only after the image was written; a failed write leaves the resource pending.
        ProjectManager.setPendingThumbnail(ri.getResourceId(), false);
    }

    private void moveThumbnail(ObjectId srcFolderId, ObjectId dstFolderId, ObjectId srcId, ObjectId dstId, boolean move)
    {
        try
        {
            File src = new File(thumbnailPath(ProjectManager.findPathname(srcFolderId), srcId));
            // A resource without a thumbnail is skipped.
            if (!src.isFile())
                return;
            File dst = new File(thumbnailPath(ProjectManager.findPathname(dstFolderId), dstId));
            dst.getParentFile().mkdirs();
            if (move)
                Files.move(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
            else
                Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Throwable t)
        {
            // the thumbnail is made again when missing
        }
    }

    // ------------------------------------------------------------------ listeners

    public void addListener(CMapServerListener listener)
    {
        if (listener == null)
            throw new NullPointerException("listener");
        // A listener already added is not added again.
        if (!_listeners.contains(listener))
            _listeners.addElement(listener);
    }

    public void removeListener(CMapServerListener listener)
    {
        _listeners.removeElement(listener);
    }

    private interface Notice
    {
        void tell(CMapServerListener l);
    }

    /**
     * An overload of Object.notifyAll(): it tells the listeners and wakes no waiting threads.
     */
    private void notifyAll(Notice n)
    {
        // Walked over a clone, so listeners may add or remove listeners during a notice. One that
        // throws does not stop the rest.
        for (Enumeration e = ((Vector) _listeners.clone()).elements(); e.hasMoreElements();)
        {
            try
            {
                n.tell((CMapServerListener) e.nextElement());
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    private static Hashtable orEmpty(Hashtable h)
    {
        return (h != null) ? h : new Hashtable();
    }

    public void notifyServiceResourceReaderRequested(final ObjectId folderId, final ObjectId resourceId, final Hashtable p)
    {
        // The server id is read once per notice, not once per listener.
        final ObjectId sid = getServerId();
        notifyAll(l -> l.resourceReaderRequested(sid, folderId, resourceId, orEmpty(p)));
    }

    public void notifyServiceResourceTokenReleased(final ObjectId folderId, final ObjectId resourceId, final Hashtable p)
    {
        final ObjectId sid = getServerId();
        notifyAll(l -> l.resourceTokenReleased(sid, folderId, resourceId, orEmpty(p)));
    }

    public void notifyServiceResourceRead(final ObjectId folderId, final ObjectId resourceId, final Hashtable p)
    {
        final ObjectId sid = getServerId();
        notifyAll(l -> l.resourceRead(sid, folderId, resourceId, orEmpty(p)));
    }

    public void notifyServiceResourceAdded(final ObjectId folderId, final ObjectId resourceId, final Hashtable p)
    {
        final ObjectId sid = getServerId();
        notifyAll(l -> l.resourceAdded(sid, folderId, resourceId, orEmpty(p)));
    }

    public void notifyServiceResourceModified(final ObjectId folderId, final ObjectId resourceId, final Hashtable p)
    {
        final ObjectId sid = getServerId();
        notifyAll(l -> l.resourceModified(sid, folderId, resourceId, orEmpty(p)));
    }

    public void notifyServiceResourceReplaced(final ObjectId folderId, final ObjectId resourceId, final Hashtable p)
    {
        final ObjectId sid = getServerId();
        notifyAll(l -> l.resourceReplaced(sid, folderId, resourceId, orEmpty(p)));
    }

    public void notifyServiceResourceDeleted(final ObjectId folderId, final ObjectId resourceId, final Hashtable p)
    {
        final ObjectId sid = getServerId();
        notifyAll(l -> l.resourceDeleted(sid, folderId, resourceId, orEmpty(p)));
    }

    public void notifyServiceResourceDeleted(final ObjectId folderId, final ObjectId resourceId, final boolean isFolder,
                                             final Hashtable p)
    {
        final ObjectId sid = getServerId();
        notifyAll(l -> l.resourceDeleted(sid, folderId, resourceId, isFolder, orEmpty(p)));
    }

    public void notifyServiceResourceMoved(final ObjectId oldFolderId, final ObjectId newFolderId, final ObjectId resourceId,
                                           final Hashtable p)
    {
        final ObjectId sid = getServerId();
        notifyAll(l -> l.resourceMoved(sid, oldFolderId, newFolderId, resourceId, orEmpty(p)));
    }

    public void notifyServiceResourceInfoChanged(final ObjectId folderId, final ObjectId resourceId, final Hashtable p)
    {
        final ObjectId sid = getServerId();
        notifyAll(l -> l.resourceInfoChanged(sid, folderId, resourceId, orEmpty(p)));
    }

    public void notifyServiceProjectAclModified(final ObjectId folderId)
    {
        final ObjectId sid = getServerId();
        notifyAll(l -> l.projectAclModified(sid, folderId));
    }

    public void notifyServiceReindexingComplete(final ResourceTable resourceTable)
    {
        notifyAll(l -> l.reindexingComplete(resourceTable));
    }

    public void notifyServiceRootDirectoryChanged()
    {
        notifyAll(l -> l.rootDirectoryChanged());
    }

    public void notifyServiceCollaborationChanged(final boolean joined, final ObjectId resourceId, final Hashtable p)
    {
        notifyAll(l -> l.clientCollaborationChanged(joined, resourceId, orEmpty(p)));
    }

    public void notifyServiceCollaborationChatSent(final ObjectId resourceId, final Hashtable p)
    {
        notifyAll(l -> l.clientCollaborationChatSent(resourceId, orEmpty(p)));
    }

    // ------------------------------------------------------------------ locks

    /** The edit locks held on this server's resources. */
    public ResourceLockManager getResourceLockManager()
    {
        return _lockManager;
    }

    // ------------------------------------------------------------------ messages for clients

    /** Queues a message for a client; the client collects it with PollForMessages. */
    public void addMessage(ObjectId clientId, Serializable message)
    {
        // A null client or message is dropped silently.
        if (clientId == null || message == null)
            return;
        // Locked so that finding or creating the queue and adding to it happen as one step.
        synchronized (_messages)
        {
            Vector v = (Vector) _messages.get(clientId);
            if (v == null)
            {
                v = new Vector();
                _messages.put(clientId, v);
            }
            v.addElement(message);
        }
    }

    /** The messages queued for the client (and forgets them). */
    public Vector pollMessages(ObjectId clientId)
    {
        synchronized (_messages)
        {
            // The queue is taken out under the lock, so each message is handed out once. With
            // nothing queued, the result is an empty Vector.
            Vector v = (Vector) _messages.remove(clientId);
            return (v != null) ? v : new Vector();
        }
    }

    // ------------------------------------------------------------------ instance variables

    private static PrivServer _privServer;
    private static AppSettings _appSettings;

    private final AppSettings _settings;
    private final String _urlPrefix;
    private final Server _server;
    private final boolean _isRemote;
    /**
     * A cache of the id last read from server.id.
     */
    private ServerId _serverId;
    private final Hashtable _builtInServices = new Hashtable();
    private final Vector _listeners = new Vector();
    private final Hashtable _messages = new Hashtable();
    private final ResourceLockManager _lockManager = new ResourceLockManager();
    private GenericTCPServer _tcpServer;
    private ConnManager _connManager;
    /**
     * -1 until startup is listening.
     */
    private int _port = -1;
}
