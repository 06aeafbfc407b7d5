/*
 * Gives callers one object for every request to a resource server, forwarding most calls to the
 * static ResourceServiceComm method of the same name and rethrowing any Throwable from it as a
 * ResioXcp via ResioXcp.convertToResio. Some results are adjusted before they are returned:
 * ResourceInfo objects from folder listings, folder creation, resource lookups and readers get the
 * server id cached on them. sanityCheckProjectId fills in or checks their cached project id
 * against the folder that was asked for. getResourceReader also rewrites each reader's http URL
 * with the host, port and scheme that ServerList records for the server. The constructor stores
 * the instance in a static field, which getInstance hands back to other code.
 */
package nlk.resio;

import core.util.ProgressReporter;

import java.io.Serializable;
import java.net.URL;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.ACLXcpHelper;
import nlk.util.CMapSettings;
import nlk.util.ServerList;

public class RawClient 
  {
   /**
    * Set only by the constructor, so it holds the most recently built RawClient and stays null
    * until one has been built.
    */
   private static RawClient _thisInstance = null;

   /**
    * Creates nothing; it returns null if no RawClient has been constructed yet, and the latest one
    * otherwise.
    */
   public static RawClient getInstance ()
     { return _thisInstance; }

   /**
    * Registers the new object as the shared instance; building a second RawClient replaces the
    * first one as far as getInstance is concerned.
    */
   public RawClient (CMapSettings cmapSettings)
     throws ResioXcp
     {
      _thisInstance = this;
     }

  /**
   * Like most methods here, this is a pass-through: the arguments go to ResourceServiceComm
   * unchanged and the Vector it returns is handed back as is.
   */
  public Vector unsetUserHomeFolder (
    ObjectId serverId,
    String credential,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
     try {
          return ResourceServiceComm.unsetUserHomeFolder (serverId, credential, account, password, aceh);
         }
      catch (Throwable t) {
          // Catching Throwable means runtime exceptions and errors from the call also reach the
          // caller as ResioXcp, so callers only have to handle that one exception type.
          throw ResioXcp.convertToResio (t);
         }
    }
    
  /**
   * overrideExisting is forwarded as given; how an existing home folder is treated is decided by
   * ResourceServiceComm, not here.
   */
  public Vector setUserHomeFolder (
    ObjectId serverId,
    ObjectId folderId,
    String credential,
    boolean overrideExisting,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
     try {
          return ResourceServiceComm.setUserHomeFolder (serverId, folderId, credential, overrideExisting, account, password, aceh);
         }
      catch (Throwable t) {
          throw ResioXcp.convertToResio (t);
         }
    }  

  /**
   * This overload takes no folder or ResourceInfo and returns the service's Vector untouched,
   * unlike the longer overload further down, which caches server ids on each element.
   */
  public Vector createDefaultUserHomeFolder (
    ObjectId serverId,
    String credential,
    boolean overrideExisting,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
     try {
          return ResourceServiceComm.createDefaultUserHomeFolder (serverId, credential, overrideExisting, account, password, aceh);
         }
      catch (Throwable t) {
          throw ResioXcp.convertToResio (t);
         }
    }  
    
  public Vector getUserHomeFolderPath (
    ObjectId serverId,
    String credential,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
     try {
          return ResourceServiceComm.getUserHomeFolderPath (serverId, credential, account, password, aceh);
         }
      catch (Throwable t) {
          throw ResioXcp.convertToResio (t);
         }
    }  
    
  /**
   * Unlike the other home-folder calls, this one takes no credential argument, only the account
   * and password.
   */
  public ObjectId getServerDefaultHomeFoldersDirectoryId (
    ObjectId serverId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
     try {
          return ResourceServiceComm.getServerDefaultHomeFoldersDirectoryId (serverId, account, password, aceh);
         }
      catch (Throwable t) {
          throw ResioXcp.convertToResio (t);
         }
    }    

  /**
   * No account name is passed; the new user is described by the password and profile fields alone.
   */
  public Principal createDirectoryUser (
    ObjectId serverId,
    String password,
    String firstName,
    String lastName,
    String emailAddress,
    String organization,
    ACLXcpHelper aclXcpHelper,
    ProgressReporter progressReporter) 
    throws ResioXcp
    { 
    	try {
              return ResourceServiceComm.createDirectoryUser (serverId, password, firstName, lastName, emailAddress, organization, aclXcpHelper);
            }
          catch (Throwable t) {
              throw ResioXcp.convertToResio (t);
            }
    }

  /**
   * The profile fields and the account/password pair are forwarded in the same order they are
   * declared.
   */
  public Principal modifyDirectoryUser (
    ObjectId serverId,
    String firstName,
    String lastName,
    String emailAddress,
    String organization,
    String account,
    String password,
    ACLXcpHelper aclXcpHelper,
    ProgressReporter progressReporter)
    throws ResioXcp
    {
    	try {
                 return ResourceServiceComm.modifyDirectoryUser (serverId, firstName, lastName, emailAddress, organization, account, password, aclXcpHelper);
               }
             catch (Throwable t) {
                 throw ResioXcp.convertToResio (t);
               }
    }

  /**
   * Returns nothing; success is signalled only by the absence of a ResioXcp.
   */
  public void changeDirectoryUserPassword (
    ObjectId serverId,
    String account,
    String oldPassword,
    String newPassword,
    ACLXcpHelper aclXcpHelper,
    ProgressReporter progressReporter)
    throws ResioXcp
    {
      
    	try {
                 ResourceServiceComm.changeDirectoryUserPassword (serverId, account, oldPassword, newPassword, aclXcpHelper);
               }
             catch (Throwable t) {
                 throw ResioXcp.convertToResio (t);
               }
    }

  /**
   * isNew is forwarded so the service can tell a newly created user's confirmation from that of an
   * existing one.
   */
  public void confirmDirectoryUserEmail (
    ObjectId serverId,
    String account,
    String password,
    boolean isNew,
    ACLXcpHelper aclXcpHelper,
    ProgressReporter progressReporter)
    throws ResioXcp
    {
    	try {
                 ResourceServiceComm.confirmDirectoryUserEmail (serverId, account, password, isNew, aclXcpHelper);
               }
             catch (Throwable t) {
                 throw ResioXcp.convertToResio (t);
               }
    }
    
  /**
   * The returned ResourceInfo is passed through as is, without the server-id caching that
   * getResourceInfo and getFolderTOC apply.
   */
  public ResourceInfo createCloudFolder(ObjectId serverId, String userDN, String account, String password, ACLXcpHelper aclXcpHelper, ProgressReporter prog) throws ResioXcp
    {
	  try {
          return ResourceServiceComm.createCloudFolder(serverId,userDN,account,password,aclXcpHelper);
        }
      catch (Throwable t) {
          throw ResioXcp.convertToResio (t);
        }
    }  

  /**
   * Makes two service calls, one for the root ResourceInfo and one for the root folder id; a
   * failure in either is converted to ResioXcp.
   */
  public ResourceInfo getRootResourceInfo (
    ObjectId serverId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progressReporter)
    throws ResioXcp
    {
      try {
          ResourceInfo rootResourceInfo = ResourceServiceComm.getRootResourceInfo (serverId, account, password, aceh);
          // The root folder id is fetched even when the info turns out to be null, because the
          // null test comes afterwards.
          ObjectId rootFolderId = ResourceServiceComm.getRootFolderId (serverId, account, password, aceh);
          // When the service returns no root info, null is returned and the fetched folder id is
          // discarded.
          if (rootResourceInfo != null)
            {
             rootResourceInfo.cacheServerId (serverId);
             // The root folder id becomes the root entry's cached project id, so later code that
             // reads getCachedProjectId sees the root folder.
             rootResourceInfo.cacheProjectId (rootFolderId);
            }
          return rootResourceInfo;
         }
      catch (Throwable t) {
          throw ResioXcp.convertToResio (t);
         }
    }
    
  public ObjectId getRootFolderId (
    ObjectId serverId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      
      try {
          return ResourceServiceComm.getRootFolderId (serverId, account, password, aceh);
         }
      catch (Throwable t) {
          throw ResioXcp.convertToResio (t);
         }
    }

  /**
   * Returns the Hashtable from the service unchanged; acctMgrInfoStr is forwarded as an opaque
   * string.
   */
  public Hashtable requestPasswordsViaEmail (
    ObjectId serverId,
    ObjectId folderId,
    String acctMgrInfoStr,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter) 
    throws ResioXcp
    { 
    	try {
              return ResourceServiceComm.requestPasswordsViaEmail (serverId, folderId, acctMgrInfoStr, account, password, aceh);
            }
          catch (Throwable t) {
              throw ResioXcp.convertToResio (t);
            }
    }
    
  /**
   * Looks up the root folder id first and then lists it through getFolderTOC, so root entries get
   * the same server-id caching and project-id checks as any other folder listing.
   */
  public Vector getRootFolderTOC (
    ObjectId serverId,
    Vector inclusionList,
    Vector exclusionList,   
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      ObjectId rootFolderId = null;
      
      try {
           rootFolderId = ResourceServiceComm.getRootFolderId (serverId, account, password, aceh);
          }
        catch (Throwable t) {
           // Only the id lookup is covered by this catch; failures while listing are converted
           // inside getFolderTOC.
           throw ResioXcp.convertToResio (t);
          }
      
      // If the lookup returns null, getFolderTOC receives a null folderId, and
      // sanityCheckProjectId then only warns instead of filling in missing project ids.
      return getFolderTOC (serverId, rootFolderId, inclusionList, exclusionList, account, password, aceh, progReporter);
    }

  /**
   * Fetches the table of contents, then walks every entry to cache the server id and check the
   * cached project id against the listed folder.
   */
  public Vector getFolderTOC (
    ObjectId serverId,
    ObjectId folderId,
    Vector inclusionList,
    Vector exclusionList,  
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      // Prefix for the console messages printed by sanityCheckProjectId, so a warning shows which
      // method produced it.
      String funcname = "RawClient::getFolderTOC: ";

      Vector v = null;
      Server s = null;

      try {
           v = ResourceServiceComm.getFolderTOC (serverId, folderId, inclusionList, exclusionList, account, password, aceh);
           // A null listing from the service is returned as null; an empty Vector passes through
           // the loop unchanged.
           if (v != null)
             {
              for (int i=0; i < v.size(); i++)
                {
                 // Each element is assumed to be a non-null ResourceInfo; a null or other element
                 // throws inside the try and turns the whole listing into a ResioXcp.
                 ResourceInfo ri = (ResourceInfo) v.elementAt(i);
                 ri.cacheServerId (serverId);
                 // The entry's own resource id is passed only for the warning text; folderId is
                 // the project id expected for every entry.
                 sanityCheckProjectId (funcname, ri, folderId, ri.getResourceId());
                }
             }
           return v;
          }
        catch (Throwable t) {
           throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Returns the service's Vector of per-resource Hashtables after the loop below has read through
   * them.
   */
  public Vector getMetaData (
    ObjectId serverId,
    ObjectId folderId,
    Vector rids,
    Vector inclusionList,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      Vector v = null;
      Server s = null;

      try {
           v = ResourceServiceComm.getMetaData (serverId, folderId, rids, inclusionList, account, password, aceh);
           if (v != null)
             {
              // Each element is cast to Hashtable and each key to String, so a differently typed
              // element or key fails the call with a ResioXcp instead of returning the Vector.
              for (int i=0; i < v.size(); i++){
                                               Hashtable h = (Hashtable)v.elementAt(i);
                                               Enumeration keys = h.keys();
                                               while (keys.hasMoreElements())
                                               {
                                            	String key = (String)keys.nextElement();
                                            	h.get(key);
                                               }
                                }
             }
           return v;
          }
        catch (Throwable t) {
           throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Creates the folder through the service, then caches the server id and checks the new entry's
   * project id against the parent folderId.
   */
  public ResourceInfo createFolder (
    ObjectId serverId,
    ObjectId folderId,
    ResourceInfo resourceInfo,
    ProjectAclInfo projectAclInfo,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter,
    LogicalOperationInfo logicalOperationInfo)
    throws ResioXcp
    {
      String funcname = "RawClient::createFolder: ";

      try {
         ResourceInfo ri = ResourceServiceComm.createFolder (serverId, folderId, resourceInfo, projectAclInfo, 
                                                             account, password, aceh, logicalOperationInfo);
         // The result is not checked for null; a null return fails here and reaches the caller as
         // a ResioXcp.
         ri.cacheServerId (serverId);
         sanityCheckProjectId (funcname, ri, folderId, ri.getResourceId());
         return ri;
         }
      catch (Throwable t) {
          throw ResioXcp.convertToResio (t);
         }
    }

  /**
   * This overload also receives the parent folder and a template ResourceInfo, and post-processes
   * every returned element the way getFolderTOC does.
   */
  public Vector createDefaultUserHomeFolder (
    ObjectId serverId,
    ObjectId folderId,
    ResourceInfo resourceInfo,
    ProjectAclInfo projectAclInfo,
    String credential,
    boolean overrideExisting,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter,
    LogicalOperationInfo logicalOperationInfo)
    throws ResioXcp
    {
      String funcname = "RawClient::createDefaultUserHomeFolder: ";
      // Prints the method name on every call, before the service is contacted.
      System.out.println (funcname);

      try {
          // The Vector is used without a null check, so a null return becomes a ResioXcp through
          // the catch below.
          Vector v = ResourceServiceComm.createDefaultUserHomeFolder (serverId, folderId, resourceInfo, projectAclInfo,
                                                                      credential, overrideExisting, account, password, aceh, logicalOperationInfo);
          for (int i=0; i < v.size(); i++)
            {
             ResourceInfo ri = (ResourceInfo) v.elementAt(i);
             // Null elements are skipped with a console note but left in the returned Vector, so
             // callers iterating the result still need to handle null entries.
             if (ri != null)
               {
                ri.cacheServerId (serverId);
                sanityCheckProjectId (funcname, ri, folderId, ri.getResourceId());
               }
             else
                System.out.println (funcname + "The CmapServer returned a null ResourceInfo element (" + i + ")");
            }
          return v;
         }
      catch (Throwable t) {
          throw ResioXcp.convertToResio (t);
         }
   }

  /**
   * Returns the service's ServiceResponse wrapper rather than a ProjectACL.
   */
  public ServiceResponse getProjectACL (
    ObjectId serverId,
    ObjectId folderId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getProjectACL (serverId, folderId, account, password, aceh);
          }
        catch (Throwable t) {
           throw ResioXcp.convertToResio (t);
          }
   }

  /**
   * projectAccountPasswords is declared before the reporter but is forwarded as the last argument,
   * after aceh.
   */
  public void setProjectACL (
    ObjectId serverId,
    ObjectId folderId,
    ProjectACL acl,
    String account,
    String password,
    ACLXcpHelper aceh,
    Vector projectAccountPasswords,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      try { 
            ResourceServiceComm.setProjectACL (serverId, folderId, acl, account, password, aceh, projectAccountPasswords);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Writes the ProjectAclInfo form of the folder's access rules; getProjectAclInfo reads the same
   * form back.
   */
  public void setProjectAclInfo (
    ObjectId serverId,
    ObjectId folderId,
    ProjectAclInfo projectAclInfo,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      try { 
            ResourceServiceComm.setProjectAclInfo (serverId, folderId, projectAclInfo, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  public ProjectAclInfo getProjectAclInfo (
    ObjectId serverId,
    ObjectId folderId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getProjectAclInfo (serverId, folderId, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    

  /**
   * Obtains a reader for one part of a resource, then prepares the primary reader and every
   * secondary reader the same way: cache the server id, check the project id, and rewrite the URL.
   */
  public ResourceReader getResourceReader (
    ObjectId serverId,
    ObjectId folderId,
    ObjectId resourceId,
    String partName,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      String funcname = "RawClient::getResourceReader: ";
      
      try {
          // The reader is used without a null check, so a null return or a reader without
          // ResourceInfo fails the call as a ResioXcp.
          ResourceReader rr = ResourceServiceComm.getResourceReader (serverId, folderId, resourceId, partName, account, password, aceh);
          
          
          ResourceInfo ri = rr.getResourceInfo();
          ri.cacheServerId (serverId);
          // Unlike the listing methods, the requested resourceId is logged here, and the "Section
          // 1" label marks warnings that concern the primary reader.
          sanityCheckProjectId (funcname + "Section 1: ", ri, folderId, resourceId);
          
          // Done after the ResourceInfo fix-ups; fixupURL swallows its own errors, so a URL that
          // cannot be rewritten leaves the reader usable with its original URL.
          fixupURL (serverId, rr);
          
          /* Apply the same fix-ups to every secondary reader. */
          Hashtable secondaryReaders = rr.getSecondaryResourceReaders();
          // A reader without secondary readers returns null here, and only the primary reader is
          // processed.
          if (secondaryReaders != null)
            {
             Enumeration e = secondaryReaders.elements();
             while (e.hasMoreElements())
               {
                ResourceReader secondaryReader = (ResourceReader) e.nextElement();
                // The ri variable is reused for each secondary reader's own ResourceInfo.
                ri = secondaryReader.getResourceInfo();
                ri.cacheServerId (serverId);
                // Secondary readers are checked against the same folderId and the primary
                // resourceId; "Section 2" tells their warnings apart from the primary's.
                sanityCheckProjectId (funcname + "Section 2: ", ri, folderId, resourceId);
                fixupURL (serverId, secondaryReader);
               }
            }
          return rr;
         }
      catch (Throwable t) {
          throw ResioXcp.convertToResio (t);
         }
    }
    
  /**
   * Replaces the scheme, host and port of an http or https reader URL with those recorded for
   * serverId, keeping its path and query; any failure is printed and leaves the URL as it was.
   */
  private void fixupURL (ObjectId serverId, ResourceReader rr) 
    {
      String funcname = "RawClient::fixupURL: ";
      try {
           // A null URL fails on the next line and is caught by the outer handler, leaving the
           // reader untouched.
           URL currentURL = rr.getURLToResource();
           String currentURLStr = currentURL.toString();
           
           /* First check: is this an actual URL or one of the other (non-URL) possible RR modes? */
           if (currentURLStr.toLowerCase().startsWith("http"))
             {
              /* Fix up the URL with host name and port number from the right
               * cmap server, keeping the path and query of the URL as they now exist.
               */
              ServerList serverList = ServerList.getServerList();
              // A server missing from the list leaves the URL unchanged, since nothing can be
              // rebuilt without its host and port.
              ServerInfo serverInfo = serverList.getServerInfo (serverId);
              if (serverInfo != null)
                {
                 /* First part is the scheme, then the webserver port number. */
                 String urlPrefix = "http://";
                 int webServerPort = serverInfo.getWebserverPortNumber();
                 // The secure flag decides both the scheme and which port counts as the default
                 // when the URL is rebuilt.
                 boolean isSecure = serverInfo.secureModeSupported();
                 if (isSecure)
                   {
                    System.out.println (funcname + "using an SSL port");
                    urlPrefix = "https://";
                   }
                 else 
                    System.out.println (funcname + "using a normal port");
                 
                 /* Next part is host */
                 String serverHost = null;
                 /* Use the server's host name if it's not null and if it's not an IP address... */
                 String sInfoHost = serverInfo.getHostName();
                 // Host choice: the declared server host name when it is non-blank and not an IP
                 // address; otherwise the host from the current URL when it is a name; otherwise
                 // the declared host even if it is an IP; otherwise the server's IP address.
                 if ((sInfoHost != null) && (!sInfoHost.trim().isEmpty()) && (!isIPAddress(sInfoHost.trim())))
                    serverHost = sInfoHost.trim();
                 else
                   {
                    /* Host name from the CmapServer is null or it is an IP address;
                     * try to get host name in the current URL.  */
                    try {
                         // Parsing again gives access to the host; a parse failure is ignored and
                         // simply leaves serverHost null for the fallback below.
                         URL parsedCurURL = new URL (currentURLStr);
                         String curHost = parsedCurURL.getHost();
                         // Example: declared host is a dotted IPv4 address and the current URL's
                         // host is a name, so the name from the current URL is kept.
                         if ((curHost != null) && (!curHost.trim().isEmpty()) && (!isIPAddress(curHost.trim())))
                             serverHost = curHost.trim();
                        }
                      catch (Exception dontCare) { }
                   } 

                 // Reached when neither candidate was a usable name, for example when both are IP
                 // addresses; the trimmed declared host is used before falling back to
                 // getIPAddress.
                 if (serverHost == null) 
                  { 
                   // None of the preceding were acceptible; either use host name if it's not blank, else default to IP address.
                   if ((sInfoHost != null) && (!sInfoHost.trim().isEmpty()))
                        serverHost = sInfoHost.trim();
                   else
                        serverHost = serverInfo.getIPAddress();
                  }

                 // With no host or a port of zero or less, the URL is left as it was.
                 if ((serverHost != null) && (webServerPort > 0))
                   {
                    /* Without a host and a port we do not have adequate information.
                     * Rebuild the URL, keeping the path and query of the current one. */
                    String path = null;
                    String query = null;
                    try {
                         URL url = new URL (currentURLStr);
                         // Only path and query are carried over, so any fragment or user-info part
                         // of the old URL is dropped from the rebuilt one.
                         path = url.getPath();
                         query = url.getQuery();
                         
                         String newURLStr = urlPrefix + serverHost;
                         int defaultPort = (isSecure) ? 443 : 80;
                         if (webServerPort != defaultPort) 
                           {
                            newURLStr = newURLStr + ":" + webServerPort;
                           }
                         
                         if (path != null)
                            newURLStr = newURLStr + path;
                         
                         // The query comes back from URL without its leading question mark, so it
                         // is added here.
                         if (query != null)
                            newURLStr = newURLStr + "?" + query;

                         // The new string is set on the reader only after the whole string has
                         // been built, so an exception midway leaves the old URL in place.
                         rr.setURLString (newURLStr);
                         System.out.println (funcname + "Converted the RR's URL from " + currentURLStr + " to " + newURLStr);
                        }
                      catch (Exception e) { e.printStackTrace(); }
                   }
                } 
           }
          }
        catch (Throwable t) { t.printStackTrace(); }
    }
  
  /* Treats a dotted four-part number as IPv4 and anything with a colon as IPv6. */
  public static boolean isIPAddress (String host)
	{
	  // Null and empty strings are not addresses. Only digit counts are checked, so any four
	  // dot-separated groups of one to three digits match, and any string containing a colon
	  // counts as IPv6.
	  if ((host == null) || (host.isEmpty()))
	     return false;
	  else if (host.matches ("^\\d{1,3}(\\.\\d{1,3}){3}$"))
	     return true;
	  else if (host.indexOf(':') != -1)
	     return true;
	  else
	     return false;
	}
	

  /**
   * Source and destination each carry their own account and password, since the copy may cross
   * folders with different access; the resulting ResourceInfo is returned without server-id
   * caching.
   */
  public ResourceInfo copyResource (
    ObjectId serverId,
    ObjectId srcFolderId,
    ObjectId srcResourceId,
    String srcAccount,
    String srcPassword,
    ObjectId dstFolderId,
    ResourceInfo dstResourceInfo,
    String dstAccount,
    String dstPassword,
    boolean overwrite,
    ACLXcpHelper aceh,
    ProgressReporter progReporter,
    LogicalOperationInfo logicalOperationInfo)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.copyResource (serverId, 
                                                    srcFolderId, srcResourceId, srcAccount, srcPassword,
                                                    dstFolderId, dstResourceInfo, dstAccount, dstPassword,
                                                    overwrite, aceh, logicalOperationInfo);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio(t);
          }
    }

  /**
   * Like copyResource but with no destination ResourceInfo, so the moved resource keeps the
   * description the service gives it.
   */
  public ResourceInfo moveResource (
    ObjectId serverId,
    ObjectId srcFolderId,
    ObjectId srcResourceId,
    String srcAccount,
    String srcPassword,
    ObjectId dstFolderId,
    String dstAccount,
    String dstPassword,
    boolean overwrite,
    ACLXcpHelper aceh,
    ProgressReporter progReporter,
    LogicalOperationInfo logicalOperationInfo)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.moveResource (serverId,
                                                    srcFolderId, srcResourceId, srcAccount, srcPassword,
                                                    dstFolderId, dstAccount, dstPassword,
                                                    overwrite, aceh, logicalOperationInfo);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Returns nothing; a failed delete is reported only as a ResioXcp.
   */
  public void deleteResourceFromFolder (
    ObjectId serverId,
    ObjectId folderId,
    ObjectId resourceId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter,
    LogicalOperationInfo logicalOperationInfo)
    throws ResioXcp
    {
      try {
           ResourceServiceComm.deleteResourceFromFolder (serverId, folderId, resourceId, account, password, aceh, logicalOperationInfo);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    
  /**
   * Fetches one resource's info, caches the server id on it and checks its project id against
   * folderId.
   */
  public ResourceInfo getResourceInfo (
    ObjectId serverId,
    ObjectId folderId,
    ObjectId resourceId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      String funcname = "RawClient::getResourceInfo: ";
      
      try {
           ResourceInfo ri = ResourceServiceComm.getResourceInfo (serverId, folderId, resourceId, account, password, aceh);
           // A null result fails here and is converted by the catch below.
           ri.cacheServerId (serverId);
           sanityCheckProjectId (funcname, ri, folderId, ri.getResourceId());
           return ri;
          }
        catch (Throwable t) {
           throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * resourceInfo is sent for the given folder and resource ids exactly as the caller supplies it.
   */
  public void setResourceInfo (
    ObjectId serverId,
    ObjectId folderId,
    ObjectId resourceId,
    ResourceInfo resourceInfo,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      try {
           ResourceServiceComm.setResourceInfo (serverId, folderId, resourceId, resourceInfo, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * One of the few calls with no ProgressReporter parameter; the path Vector comes back unchanged.
   */
  public Vector getResourceInfoPathToResource (
    ObjectId serverId,
    ObjectId folderId,
    ObjectId resourceId,
    String account,
    String password,
    ACLXcpHelper aceh)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getResourceInfoPathToResource (serverId, folderId, resourceId, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    
  /**
   * lockDuration and lockType are forwarded untouched; the LockToken returned is what
   * releaseResourceLock and transferResourceLock take.
   */
  public LockToken getResourceLock (
    ObjectId serverId,
    ObjectId folderId,
    ObjectId resourceId,
    long lockDuration,
    LockInfo lockInfo,
    String account,
    String password,
    String lockType,
    ACLXcpHelper aceh,
    ProgressReporter progressReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getResourceLock (serverId, folderId, resourceId, lockDuration, lockInfo, account, password, lockType, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Creates the resource and locks it in a single service call, returning the lock's token.
   */
  public LockToken createResourceAndGetLock (
    ObjectId serverId,
    ObjectId folderId,
    ResourceInfo resourceInfo,
    LockInfo lockInfo,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progressReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.createResourceAndGetLock (serverId, folderId, resourceInfo, lockInfo, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    
  /**
   * Needs only the server and the token, with no account or password.
   */
  public void releaseResourceLock (
    ObjectId serverId,
    LockToken lockToken,
    ProgressReporter progressReporter)
    throws ResioXcp
    {
      try {
           ResourceServiceComm.releaseResourceLock (serverId, lockToken);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Sends the slice of bytes that starts at offset and is len long to the transfer identified by
   * tokenId.
   */
  public void writeResourceBytes (
    ObjectId serverId,
    ObjectId tokenId,
    byte[] bytes,
    int offset,
    int len)
    throws ResioXcp
    {
      try {
           ResourceServiceComm.writeResourceBytes (serverId, tokenId, bytes, offset, len);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    
  /**
   * Reads up to len bytes for the token; the overload below reads without a length.
   */
  public byte[] readResourceBytes (
    ObjectId serverId,
    ObjectId tokenId,
    int len)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.readResourceBytes (serverId, tokenId, len);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    
    
  public byte[] readResourceBytes (
    ObjectId serverId,
    ObjectId tokenId)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.readResourceBytes (serverId, tokenId);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }    

  /**
   * Frees the token used by the byte read and write calls above.
   */
  public void releaseResourceToken (
    ObjectId serverId,
    ObjectId tokenId)
    throws ResioXcp
    {
      try {
           ResourceServiceComm.releaseResourceToken (serverId, tokenId);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    
  /**
   * The length is reported for the token, not for a resource id.
   */
  public long getResourceLength (
    ObjectId serverId,
    ObjectId tokenId)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getResourceLength (serverId, tokenId);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    
  /**
   * Hands an existing lock over to newClientId.
   */
  public void transferResourceLock (
    ObjectId serverId,
    LockToken lockToken,
    ObjectId newClientId)
    throws ResioXcp
    {
      try {
           ResourceServiceComm.transferResourceLock (serverId, lockToken, newClientId);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    
  /**
   * Returns the Vector of pending messages from the server unchanged.
   */
  public Vector pollForMessages (
    ObjectId serverId,
    ProgressReporter progressReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.pollForMessages (serverId);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    
  /**
   * Opens a write and returns the WriteToken that writePart and doneWritingResource take to add
   * parts and finish.
   */
  public WriteToken beginWritingResource (
    ObjectId serverId,
    ObjectId folderId,
    ResourceInfo resourceInfo,
    boolean isPlaceHolderCmap,
    boolean savePrincipalPart,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progressReporter)
    throws ResioXcp
    {
      try {
            WriteToken wt = ResourceServiceComm.beginWritingResource (serverId, folderId, resourceInfo, 
                                                 isPlaceHolderCmap, savePrincipalPart, account, password, aceh);
            // Printed on every successful start, before the token is returned.
            System.out.println ("RawClient: DID NOT catch anything!");
            return wt;
          }
        /* Print the throwable before wrapping it. */
        catch (Throwable t) {
        	System.out.println ("RawClient: Caught the following throwable; wrapping it in a ResioXcp");
        	// The stack trace is printed here and the converted exception is still thrown, so the
        	// failure is both logged and propagated.
        	t.printStackTrace();
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Like beginWritingResource, but preservedId is forwarded as well; the token pairs with
   * doneReplacingResource.
   */
  public WriteToken beginReplacingResource (
    ObjectId serverId,
    ObjectId folderId,
    ResourceInfo resourceInfo,
    boolean isPlaceHolderCmap,
    boolean savePrincipalPart,
    ObjectId preservedId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progressReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.beginReplacingResource (serverId, folderId, resourceInfo, 
                                                 isPlaceHolderCmap, savePrincipalPart, preservedId, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
    
  /**
   * Sends one named part with its content type; data must be Serializable.
   */
  public void writePart (
  	ObjectId serverId,
  	WriteToken writeToken,
  	String partName,
  	String contentType,
  	Serializable data)
  	throws ResioXcp
  	{
  	  try {
  	  	   ResourceServiceComm.writePart (serverId, writeToken, partName, contentType, data);
  	  	  }
  	    catch (Throwable t) {
  	    	throw ResioXcp.convertToResio (t);
  	    	}
  	}
  
  /**
   * Finishes a write begun with beginWritingResource; partsToDelete is passed on together with the
   * logical operation info.
   */
  public ResourceInfo doneWritingResource (
  	ObjectId serverId,
  	WriteToken writeToken,
  	Hashtable partsToDelete,
  	LogicalOperationInfo logicalOperationInfo)
  	throws ResioXcp
  	{
  	  try {
  	  	   return ResourceServiceComm.doneWritingResource (serverId, writeToken, partsToDelete, logicalOperationInfo);
  	  	  }
  	    catch (Throwable t) {
  	    	throw ResioXcp.convertToResio (t);
  	    	}
  	}

  /**
   * Finishes a replacement begun with beginReplacingResource, taking the same kind of arguments as
   * doneWritingResource.
   */
  public ResourceInfo doneReplacingResource (
    ObjectId serverId,
    WriteToken writeToken,
    Hashtable partsToDelete,
    LogicalOperationInfo logicalOperationInfo)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.doneReplacingResource (serverId, writeToken, partsToDelete, logicalOperationInfo);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
  
  /**
   * Looks parts up by server and resource id only, with no folder or credentials.
   */
  public Hashtable getResourceParts (
   	ObjectId serverId,
   	ObjectId resourceId)
   	throws ResioXcp
   	{
   	  try {
   	  	     return ResourceServiceComm.getResourceParts (serverId, resourceId);
   	  	   }
   	   catch (Throwable t) {
   	   	   throw ResioXcp.convertToResio (t);
   	   	  }
   	}
     
  /**
   * Fetches the default ACL info for the folder and passes it back unchanged.
   */
  public ProjectAclInfo getDefaultProjectAclInfo (
    ObjectId serverId,
    ObjectId folderId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getDefaultProjectAclInfo (serverId, folderId, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Computes permissions for the folder as described by projectAclInfo.
   */
  public EffectivePermissions getEffectivePermissions (
    ObjectId serverId,
    ObjectId folderId,
    ProjectAclInfo projectAclInfo,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getEffectivePermissions (serverId, folderId, projectAclInfo, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Same arguments as getEffectivePermissions, but forwarded to the service call that concerns a
   * folder not yet created.
   */
  public EffectivePermissions getEffectivePermissionsForNewFolder (
    ObjectId serverId,
    ObjectId folderId,
    ProjectAclInfo projectAclInfo,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getEffectivePermissionsForNewFolder (serverId, folderId, projectAclInfo, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Looks a principal up by its user-friendly name on the given server.
   */
  public Principal getPrincipal (
    ObjectId serverId,
    String userFriendlyName,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getPrincipal (serverId, userFriendlyName, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * Defaults checkCachedAccounts to true and then passes through the longer overloads.
   */
  public Principal authenticateUser (
    ObjectId serverId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      return authenticateUser (serverId, account, password, aceh, progReporter, true);
    }

  /**
   * Defaults checkOnlyMatchingAccounts to false.
   */
  public Principal authenticateUser (
    ObjectId serverId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter,
    boolean checkCachedAccounts)
    throws ResioXcp
    {
      return authenticateUser (serverId, account, password, aceh, progReporter, checkCachedAccounts, false);
    } 

  /**
   * Defaults includeAllAttributes to false, so the shortest overload ends up calling the service
   * with true, false and false.
   */
  public Principal authenticateUser (
    ObjectId serverId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter,
    boolean checkCachedAccounts,
    boolean checkOnlyMatchingAccounts)
    throws ResioXcp
    {
      return authenticateUser (serverId, account, password, aceh, progReporter, checkCachedAccounts, checkOnlyMatchingAccounts, false);
    }

  /**
   * @param includeAllAttributes	if true, we want authenticateUser to return an especially thorough
   * 								Principal; it should include not just first name, last name, organization, 
   * 								email address, user friendly name but also the ListOfCmaps property
   */
  public Principal authenticateUser (
    ObjectId serverId,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter,
    boolean checkCachedAccounts,
    boolean checkOnlyMatchingAccounts,
    boolean includeAllAttributes)
    throws ResioXcp
    {
      // Only this overload contacts the service; the three shorter ones reach it by chaining.
      try {
           return ResourceServiceComm.authenticateUser (serverId, account, password, aceh, checkCachedAccounts, checkOnlyMatchingAccounts, includeAllAttributes);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

  /**
   * The SearchFilter is forwarded, and the matching principals come back as an Enumeration.
   */
  public Enumeration getPrincipals (
    ObjectId serverId,
    SearchFilter searchFilter,
    String account,
    String password,
    ACLXcpHelper aceh,
    ProgressReporter progReporter)
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getPrincipals (serverId, searchFilter, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }
      
  /**
   * Returns the service's SearchFilterInfo for the server, unchanged.
   */
  public SearchFilterInfo getSearchFilterInfo 
    (
     ObjectId serverId,
     String account,
     String password,
     ACLXcpHelper aceh,
     ProgressReporter progReporter
    )
    throws ResioXcp
    {
      try {
           return ResourceServiceComm.getSearchFilterInfo (serverId, account, password, aceh);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
    }

   /**
    * Never throws for a mismatch: a missing cached project id is filled in from folderId, and any
    * remaining disagreement is only printed.
    */
   private void sanityCheckProjectId (String funcname, ResourceInfo ri, ObjectId folderId, ObjectId resourceId)
     {
      // Example: with no cached id and folder F, the id becomes F and the check below then passes
      // without a warning.
      if (ri.getCachedProjectId() == null)
        {
         System.out.println (funcname + "WARNING: ri.getCachedProjectId() == null for resourceId " + resourceId);
         if (folderId == null)
           {
            System.out.println (funcname + "And we cannot set the cachedProjectId to <folderId> because folderId is null.");
           }
         else 
           {
            System.out.println (funcname + "So we will set the ResourceInfo's cachedProjectId to folderId " + folderId);
            ri.cacheProjectId (folderId);
           }
        }

      // Example: with cached id G and folder F, a warning is printed and G is kept; with a null
      // folderId no comparison is made.
      if ((folderId != null) && (!folderId.equals(ri.getCachedProjectId())))
        {
         System.out.println (funcname + "WARNING: folderId == " + folderId + 
                                        " but ri.getCachedProjectId() == " + ri.getCachedProjectId());
        }
     }

	/**
	 * Returns the service's reset-password URL string unchanged.
	 */
	public String getForgotPasswordUrl(ObjectId serverId, String account,
			String password, ACLXcpHelper aCLXcpHelper,
			ProgressReporter progressReporter) throws ResioXcp {
		try {
            return ResourceServiceComm.getForgotPasswordUrl (serverId, account, password, aCLXcpHelper);
          }
        catch (Throwable t) {
            throw ResioXcp.convertToResio (t);
          }
	}
   
  }
