/*
 * Serves the Server interface by forwarding nearly every call to a single PrivServer built in the
 * constructor. The constructor checks two required config keys and builds the servlet URL prefix
 * from them. In the forwarding methods, the server id, account and password arguments are not
 * passed on. startProjectManager initializes ProjectManager from the saved settings.
 * createHomeFoldersDirectory relies on ProjectManager to find, create or adopt the configured home
 * folders directory as a folder.
 */
package nlk.resio;

import edu.cyverix.utils.Exiting;

import java.io.File;
import java.util.Vector;

import nlk.base.Authentication;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;

public class RemoteServer
   implements Server
{

public
RemoteServer(CMapServerSettings cmapServerSettings)
throws ResioXcp
{
   final String funcname = "RemoteServer::<init>: ";
   System.out.println(funcname +
                      "cmapServerSettings.get (webserver.port) == " +
                      cmapServerSettings.get("webserver.port"));
   // If a key is missing, Exiting.exitWithMessage is called before the URL is built.
   if (cmapServerSettings.get("webserver.port") == null) {
      Exiting.exitWithMessage("Could not find an entry for " +
                              "webserver.port" +
                              " in the config file.");
   }

   System.out.println(funcname +
                      "cmapServerSettings.get (server.ip.address) == " +
                      cmapServerSettings.get("server.ip.address"));
   if (cmapServerSettings.get("server.ip.address") == null) {
      Exiting.exitWithMessage("Could not find an entry for " +
                              "server.ip.address" +
                              " in the config file.");
   }

   String urlPrefix
      = "http://" + cmapServerSettings.get("server.ip.address") + ":" +
                    cmapServerSettings.get("webserver.port") +
                    "/servlet/";

   // PrivServer also receives this instance along with the settings and prefix.
   _privServer = new PrivServer(cmapServerSettings, urlPrefix, this);
   _cmapServerSettings = cmapServerSettings;
}

public void
startProjectManager()
throws ResioXcp {
   final String funcname = "RM::startProjectManager: ";
   ProjectManager.init(_cmapServerSettings);
}

public void
createHomeFoldersDirectory()
{
   final String funcname = "RM::createHomeFoldersDirectory: ";

   String homeFoldersPath = _privServer.getHomeFoldersDirectory();
   // A null path means no home folders directory is configured. The method returns quietly,
   // without printing the closing message.
   if (homeFoldersPath == null) {
      return;
   }
   File homeFoldersDir = new File(homeFoldersPath);
   // An existing plain file at the path blocks setup, and the method returns without creating
   // anything.
   if (homeFoldersDir.exists() && !homeFoldersDir.isDirectory()) {
      System.out.println(funcname + "Home folders pathname is not a directory: " + homeFoldersDir.getAbsolutePath());
      return;
   }

   //
   //  If the home folders directory already has a folder id, just report its path.
   //
   ObjectId homeFoldersId = _privServer.getHomeFoldersDirectoryFolderId();
   // A configured folder id means setup already happened, so only the path is printed.
   if (homeFoldersId != null) {
      String pathname = ProjectManager.getPathname(homeFoldersId);
      System.out.println(funcname + "Home folders directory is: " + pathname);
      return;
   }

   System.out.println(funcname + "Trying to create home folders directory: " + homeFoldersPath);
   // Inside this try, every exception is logged and control continues to the closing message at
   // the end.
   try {
       //
       // If the directory is not a folder yet, create it.
       // Otherwise it can only be used if it is empty.
       //
       if (!InitUtils.projectIdxExists(homeFoldersDir.getAbsolutePath())) {
           //
           // There is no folder at the home folders path.
           // So first create the pathname, then create the folder.
           //
           File parentDir = homeFoldersDir.getParentFile();
           File rootDir = new File(_privServer.getRootFolderPath());
           // mkdirs returns true only if it created directories, so the walk runs only when new
           // directories exist. For example, with root /data and home /data/a/b/home, where
           // /data/a is missing, the loop reindexes /data/a/b and then /data/a. It stops at /data,
           // at a null parent, or at the first directory that already has a project index.
           if (parentDir.mkdirs()) {
               //
               // We built new directories. Some could have become folders and the rest not.
               // So now walk up toward rootDir, flagging each directory on the path as a folder.
               //
               while (parentDir != null && !parentDir.equals(rootDir) && !InitUtils.projectIdxExists(parentDir.getAbsolutePath())) {
                   Reindexer reindexer = new Reindexer(parentDir.getAbsolutePath(), null);
                   reindexer.reindex(false);
                   parentDir = parentDir.getParentFile();
               }
           }

           // find the parent
           ObjectId containerFolderId = ProjectManager.getFolderIdFromFolder(homeFoldersDir.getParent());
           // A null container id means the parent directory could not be resolved as a folder. In
           // that case the else branch only prints a message.
           if (containerFolderId != null) {
               ResourceInfo ri
                      = new ResourceInfo(homeFoldersDir.getName(),
                                         "",
                                         "",
                                         "",
                                         new MIMEType("x-nlk-project", "x-binary"));
               // The new folder takes the configured home folders id rather than a fresh one,
               // which ties it back to getHomeFoldersDirectoryFolderId.
               ri.setNewResourceId(new ObjectId(_privServer.getHomeFoldersDirectoryId()));
               ProjectAclInfo pai = new ProjectAclInfo();
               // The ACL is set not to inherit, and it is built only from the entries added below.
               pai.setInherit(false);
               java.util.Vector perms = new java.util.Vector();
               perms.add("admin");

               // get the account to use
               String adminUser = _privServer.getHomeFoldersAdminUser();
               String adminPwd = _privServer.getHomeFoldersAdminPassword();
               // if empty
               if (adminUser == null || adminUser.trim().length() == 0 ||
                       adminPwd == null || adminPwd.trim().length() == 0) {
                   // A blank user or password, checked after trimming, falls back to the LDAP root
                   // folder account when LDAP is supported. Otherwise it falls back to the root
                   // folder account.
                   if (Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP)) {
                       System.err.println("home.folders.admin.user or home.folders.admin.password is not specified, using ldap.root.folder.accout as home folder admin");
                       adminUser = _privServer.getLdapRootFolderAccount();
                       adminPwd = _privServer.getLdapRootFolderPassword();
                   } else {
                       adminUser = _privServer.getRootFolderAccount();
                       adminPwd = _privServer.getRootFolderPassword();
                   }
               }

               boolean gotAdmin = false;
               // With LDAP, the admin entry is keyed by the result of authenticateUser. A failure
               // is logged and leaves gotAdmin false.
               if (Authentication.modeSupported(Authentication.AUTHENTICATION_LDAP)) {
                   try
                   {
                       pai.addEntry(Authentication.authenticateUser(adminUser, adminPwd), perms);
                       gotAdmin = true;
                   }
                   catch (Exception xcp)
                   {
                       System.out.println(funcname + "LDAP authentication failed for " + adminUser);
                       xcp.printStackTrace();
                   }
               }

               // Without an LDAP admin entry, standard authentication must be supported. If it is
               // not, the method returns without creating the folder.
               if (!gotAdmin) {
                   if (!Authentication.modeSupported(Authentication.AUTHENTICATION_STANDARD)) {
                       System.err.println(funcname + "Could not authenticate LDAP administrator of home folders directory, creation failed!");
                       return;
                   }
                   pai.addEntry(adminUser, adminPwd, perms);
               }


               // add the 'guest' user
               java.util.Vector guestPerms = _privServer.getHomeFoldersDirectoryGuestPermissions();
               // A guest entry, with account and password both "guest", is added only when guest
               // permissions are configured and non-empty.
               if (guestPerms != null && !guestPerms.isEmpty()) {
                   pai.addEntry("guest","guest", guestPerms);
               }
               _privServer.createFolder(containerFolderId, ri, pai);

               System.out.println("Home folders directory is: " + homeFoldersDir.getCanonicalPath());
           } else {
               System.out.println(funcname + "Can't find parent folder of " + homeFoldersDir + ", we cannot create the home folders directory.");
           }
       } else { // the folder already exists, it can only be used if empty
           // The path already holds a project index, so the existing folder is adopted only if it
           // is empty.
           Project project = ProjectManager.getProjectFromFolder(homeFoldersDir.getAbsolutePath());

           if (project.getSize() > 0) { // the folder already contains things, abort
               // A non-empty folder stops startup through StartupMonitor.abort.
               StartupMonitor.abort("Folder " + homeFoldersDir + " already exists with a different folderId and is not empty," +
                       " so it can not be set as home folders directory." +
                       " Please set a different folder for " + "cloud.folders.directory");
           } else {
               ObjectId existingId = project.getId();
               ObjectId newId = new ObjectId(_privServer.getHomeFoldersDirectoryId());
               // Swapping the existing id for the configured one makes the empty folder the home
               // folders directory without recreating it.
               ProjectManager.replaceResourceId(existingId, newId);
               System.out.println(funcname + "Folder " + homeFoldersDir +
                       " already exists but it was empty," +
                       " so it'll be set as home folders directory" +
                       " (folder's id changed from "+ existingId + " to " + newId + ")");
           }
       }
   }
   catch (Exception xcp)
   {
       xcp.printStackTrace();
   }

   // This line is reached on every path that does not return early, including after the folder is
   // created or adopted.
   System.out.println(funcname + "This CmapServer will run without a default home folders directory.");
}

public void
startServer()
throws ResioXcp
{
   _privServer.startup();
}

public ObjectId
getServerId()
throws ResioXcp
{
   return _privServer.getServerId();
}

/**
 * From here on, the server id, account and password arguments are not forwarded. PrivServer
 * receives only the folder, resource or token arguments.
 */
public ResourceInfo
getRootResourceInfo(ObjectId serverId, String account, String password)
throws ResioXcp
{
   return _privServer.getRootResourceInfo();
}

public ObjectId
getRootFolderId(ObjectId serverId, String account, String password)
throws ResioXcp
{
   return _privServer.getRootFolderId();
}

public Vector
getRootFolderTOC(ObjectId serverId, String account, String password)
throws ResioXcp
{
   return _privServer.getRootFolderTOC();
}

public Vector
getFolderTOC(ObjectId serverId, ObjectId folderId, String account, String password)
throws ResioXcp
{
   return _privServer.getFolderTOC(folderId);
}

public void
setProjectInfo(ObjectId serverId, ObjectId folderId, ResourceInfo newProps, String account, String password)
throws ResioXcp
{
   _privServer.setProjectInfo(folderId, newProps);
}

public ProjectACL
getProjectACL(ObjectId serverId, ObjectId folderId, String account, String password)
throws ResioXcp
{
   return _privServer.getProjectACL(folderId);
}

public void
setProjectACL(ObjectId serverId, ObjectId folderId, ProjectACL acl, String account, String password, Vector newAccountPasswords)
throws ResioXcp
{
   _privServer.setProjectACL(folderId, acl, newAccountPasswords);
}

public ResourceInfo
copyResource(ObjectId serverId, ObjectId srcFolderId, ObjectId srcResourceId, String srcAccount, String srcPassword,
             ObjectId dstFolderId, ResourceInfo dstResourceInfo, String dstAccount, String dstPassword, boolean overwrite)
throws ResioXcp
{
   // Only the source resource id is passed on, together with the destination and the client id of
   // the current request from RequestHandler. The source folder and both sets of credentials are
   // dropped.
   return _privServer.copyResource(srcResourceId, dstFolderId, dstResourceInfo, RequestHandler.getClientId(), overwrite);
}

public ResourceInfo
moveResource(ObjectId srcServerId, ObjectId srcFolderId, ObjectId srcResourceId, String srcAccount, String srcPassword,
             ObjectId dstFolderId, String dstAccount, String dstPassword, boolean overwrite)
throws ResioXcp
{
   // Like copyResource, this passes the resource id, the destination folder, the client id and
   // overwrite. The destination keeps no new ResourceInfo.
   return _privServer.moveResource(srcResourceId, dstFolderId, RequestHandler.getClientId(), overwrite);
}

public void
deleteResourceFromFolder(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account, String password)
throws ResioXcp
{
   _privServer.deleteResourceFromFolder(folderId, resourceId);
}

public ResourceInfo
getResourceInfo(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account, String password)
throws ResioXcp
{
   return _privServer.getResourceInfo(folderId, resourceId);
}


public void
setResourceInfo(ObjectId serverId, ObjectId folderId, ObjectId resourceId, ResourceInfo resourceInfo, String account, String password)
throws ResioXcp
{
   _privServer.setResourceInfo(folderId, resourceId, resourceInfo);
}

public Vector
getResourceInfoPathToResource(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account, String password)
throws ResioXcp
{
   return _privServer.getResourceInfoPathToResource(folderId, resourceId);
}

public ResourceReader
getResourceReader(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String partName, String account, String password)
throws ResioXcp
{
   return _privServer.getResourceReader(folderId, resourceId, partName);
}


/**
 * The byte I/O methods below address an open resource by token id instead of a folder and resource
 * id.
 */
public void
writeResourceBytes(ObjectId serverId, ObjectId tokenId, byte[] bytes, int offset, int len)
throws ResioXcp
{
   _privServer.writeResourceBytes(tokenId, bytes, offset, len);
}


public byte[]
readResourceBytes(ObjectId serverId, ObjectId tokenId, int len)
throws ResioXcp
{
   return _privServer.readResourceBytes(tokenId, len);
}


public byte[]
readResourceBytes(ObjectId serverId, ObjectId tokenId)
throws ResioXcp
{
   return _privServer.readResourceBytes(tokenId);
}


public void
releaseResourceToken(ObjectId serverId, ObjectId tokenId)
throws ResioXcp
{
   _privServer.releaseResourceToken(tokenId);
}


public long
getResourceLength(ObjectId serverId, ObjectId tokenId)
throws ResioXcp
{
   return _privServer.getResourceLength(tokenId);
}

public Vector
getNamesOfAllServices()
{
   return _privServer.getNamesOfAllServices();
}

/**
 * Assigned once in the constructor, and every forwarding method depends on it.
 */
private PrivServer          _privServer = null;
/**
 * Kept for startProjectManager, which passes it to ProjectManager.init.
 */
private CMapServerSettings _cmapServerSettings;

}
