/*
 * Exposes folder and resource operations (listing, create, save, delete, rename, ACL get and set,
 * and moving a user's project folder to a new user id) as instance methods on a lazily built
 * singleton. Most methods check a permission through NewCmapACLManager against the caller's list
 * of account/password pairs and then call PrivServer, ProjectManager or WriteManager directly.
 * Others pack their arguments into a Hashtable and a ServiceRequest for the "Resource"
 * ResourceService. Writing data always goes begin (writing or replacing) to get a WriteToken, then
 * a run of 4096-byte parts, then the matching done call. The instance methods rely on getInstance
 * having run, since only it sets the static server and service fields.
 */
package nlk.resio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.acl.directory.ldap.LDAPPrincipalImpl;
import nlk.base.AccountManagerInfo;
import nlk.base.Authentication;
import nlk.base.ClientInfo;
import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.LogicalOperationInfo;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * A WebService for NLKResource.
 */
public class Resources {
    /**
     * Singleton holder; it and the two fields below are set once in getInstance and then shared by
     * every call.
     */
    private static Resources _resources = null;
    private static PrivServer _privServer = null;
    private static ResourceService _resourceService = null;
    /**
     * Get the instance of the Resources webservice.
     */
    public static synchronized Resources getInstance() {
        String funcname = "WSRS::<init>: ";
        System.out.println(funcname);

        // Initialisation runs only on the first call, and the method is synchronized so two
        // threads cannot both see null and build separate instances.
        if (_resources == null) {
            _resources = new Resources();
            _privServer = PrivServer.getPrivServer( );
            // A missing PrivServer fails here, at startup, instead of inside the first request
            // that uses it.
            if (_privServer == null) {
                throw new NullPointerException("_privServer");
            }
            // The service is looked up by the name "Resource"; folder creation, the done steps of
            // a write and the ACL getter and setter all go through it.
            _resourceService = 
                (ResourceService) _privServer.getService("Resource");
        }
        return _resources;
    }

  /** change all the permissions and pathnames entry of a nlkproject
    */
  public ResourceInfo changeNichoUserId(String oldUserId, String newUserId) 
    throws ResioXcp {

        // Both user ids are turned straight into resource ids, so the project folder is found by
        // the user id string.
        ObjectId oldResourceId = new ObjectId(oldUserId);
        ObjectId newResourceId = new ObjectId(newUserId);

        // The folder's path on disk is found by the old id; only its last name component is
        // rewritten further down.
        String oldFolderPath = ProjectManager.findPathname(oldResourceId);
        File f = new File(oldFolderPath);
        if (!f.isDirectory()) {
        }

        // The project and its ACL are loaded before the rename, so the old principal's entry can
        // be replaced in the loaded ACL.
        Project project = ProjectManager.getProject(oldResourceId);
        ProjectAclInfo pai = project.getProjectAclInfo();

        // The old principal's DN is built from the new user's DN by replacing every occurrence of
        // the new id with the old one: for ids u1 (old) and u2 (new), a DN containing "uid=u2"
        // becomes one containing "uid=u1".
        String distinguishedName = Authentication.getUserDN(newUserId);
        LDAPPrincipal oldPrincipal = 
            new LDAPPrincipalImpl(distinguishedName.replace(newUserId, oldUserId), oldUserId);

        // change system acl entries. 
        if (pai.getPermissionsForEntry(oldPrincipal) != null) {
        	LDAPPrincipal newPrincipal = 
            		new LDAPPrincipalImpl(distinguishedName, newUserId);
            pai.replaceEntry(oldPrincipal, newPrincipal);
        }

        int index = -1;
        // The folder stays under the same parent directory and every occurrence of the old id in
        // its name is replaced, so a folder named u1 becomes u2.
        String newFolderPath = new File(f.getParentFile(),
            f.getName().replace(oldUserId, newUserId)).getPath();
        // File.renameTo reports failure by returning false rather than throwing, so it is turned
        // into RENAME_FAILED here, before any ResourceInfo or ProjectManager entry is changed.
        if(!f.renameTo(new File(newFolderPath))) {
            throw new ResioXcp(ResioXcp.RENAME_FAILED, 
                "Could not rename " + oldFolderPath + " to " + newFolderPath);
        }
  
        // The new resource name is the renamed folder's last path component.
        String newResourceName = new File(newFolderPath).getName();
        // Two ResourceInfo objects get the new id and name: the project's own reference here and
        // the server's record below.
        ResourceInfo riInternal = project.getResourceInfoRef();
	riInternal.setNewResourceId(newResourceId);
	riInternal.setResourceName(newResourceName);

        // The server record is fetched by the old id, ahead of the index changes below that move
        // the entry to the new id.
        ResourceInfo ri = _privServer.getResourceInfo(null, oldResourceId); 
	ri.setNewResourceId(newResourceId);
        ri.setResourceName(newResourceName);

        // The index entry, the project's own id, the project saved at the new path and the stored
        // ResourceInfo are updated in that order; replaceResourceInfo gets the old id to find what
        // it replaces.
        ProjectManager.changeResourceEntry(oldResourceId, newResourceId, newResourceName);
        project.setIdToNewId(newResourceId);
        ProjectManager.saveProject(newFolderPath, project, true);
        ProjectManager.replaceResourceInfo(ri, oldResourceId);

	// Returns the server record, which now carries the new id and name.
	return ri;
  }

    /**
     * Check the permissions on the folder containing a resource.
     * @param accountsList List of accounts and passwords (allowing multiple).
     * @param resourceId The resourceId of the resource whose permissions we want 
     * to check. 
     * @param permission The name of the permission to check. 
     * @return A boolean indicating whether the accounts have
     * <code>permission</code> permission on the parent folder of
     * resource <code>resourceId</code>.
     */
    public boolean checkPermission(Vector accountsList, ObjectId resourceId, 
                                   String permission) {
        Principal p = null;
        try {
            ObjectId folderId = ProjectManager.getParentId(resourceId);
            // The guest/guest pair is added to the caller's accounts, so anything granted to guest
            // also counts, and the check is made on the parent folder, not on the resource itself.
            p = NewCmapACLManager.checkPermission( 
                   ResourceService.addToAccountsPasswordsList("guest", "guest", 
                                  accountsList),
                   permission, folderId);
            // A non-null principal means one of the accounts holds the permission on the parent.
            if (p != null) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            if (!(t instanceof ResioXcp)) {
                // Permission failures are expected; only report other errors.
                t.printStackTrace( );
            }
        }
        // Reached only after an exception, so any failure, an unknown resource id included, reads
        // as no permission.
        return false;
    }
    /**      
     * Create a new folder and populate it with a ProjectAclInfo.
     * @param accounts List of accounts and passwords (allowing multiple).
     * @param parentId ObjectId of the folder in which to create the new folder.
     * @param projectAclInfo The projectAclInfo for this folder.
     * @param acctMgrInfo Optional account manager information.
     * @param resourceInfo The ResourceInfo for the new folder.
     * @return ResourceInfo The new folder's information.
     */
    public ResourceInfo createFolder(Vector accounts,
                                     ObjectId parentId, 
                                     ProjectAclInfo projectAclInfo, 
                                     AccountManagerInfo acctMgrInfo,
                                     ResourceInfo resourceInfo)
        throws ResioXcp {
        Hashtable serviceParam;
        String funcname = "WSRS::createFolder: ";
        System.out.println(funcname);
        
        if (accounts == null) {
            throw new NullPointerException("accounts");
        }
        if (parentId == null) {
            throw new NullPointerException("parentId");
        }
        if (resourceInfo == null) {
            throw new NullPointerException("resourceInfo");
        }
                
        // Requires add_folder on the parent folder; a denial is thrown from here before any ACL or
        // request is built.
        NewCmapACLManager.checkPermission(accounts, "add_folder", parentId);

        //sanity checks of the ProjectAclInfo
        if (projectAclInfo != null) { 
            // A supplied ACL must list at least one admin account, and each of the level 1 and
            // level 2 default ACLs that exists must too; a missing default level is allowed.
            Vector v = projectAclInfo.getAdminAccountsPasswords();
            if (v.size() > 0) {
		for (int i = 1; i <= 2; ++i) {
		    ProjectAclInfo defaultProjectAclInfo = 
			projectAclInfo.getDefaultProjectAclInfo(i);
		    if (defaultProjectAclInfo != null) {
			v = defaultProjectAclInfo.getAdminAccountsPasswords();
			if (v.size() <= 0) {
			    throw new IllegalArgumentException("The level " +
							       i + " default ProjectAclInfo must contain at least one ACL entry with ADMIN permissions");
			}
		    }
		}
	    } else {
		throw new IllegalArgumentException("The ProjectAclInfo must contain at least one ACL entry with ADMIN permissions");
	    }
        } else {
            // With no ACL supplied, one is built granting admin to the first account in the list,
            // or to guest/guest when the list is empty. Each account entry is a Vector holding the
            // user id at index 0 and the password at index 1.
            String uid = "guest";
            String pwd = "guest";
            if (accounts.size() > 0) {
                Vector v = (Vector)accounts.elementAt(0);
                uid = (String) v.elementAt(0);
                pwd = (String) v.elementAt(1);
            }
            Vector perms = new Vector();
            perms.addElement("admin");
            projectAclInfo = new ProjectAclInfo(uid,pwd,perms,false);
        }
        // Account manager info is stored as a one-entry table keyed by its string form, mapping to
        // a vector that holds its account.
        if (acctMgrInfo != null) {
            ExtHashtable acctMgrMap = new ExtHashtable();
            ExtVector    acctVec    = new ExtVector();
            acctVec.addElement(acctMgrInfo._account);
            acctMgrMap.put(acctMgrInfo.toString(), acctVec);
            projectAclInfo.setAccountManagerInfoTable(acctMgrMap);
        }
        // The parameters carry guest/guest as their own account and password, while the caller's
        // accounts travel in the ServiceRequest and the client info.
        serviceParam = createIncompleteNotificationInfo(accounts, "save");
        serviceParam.put( "account", "guest");
        serviceParam.put( "password", "guest");
        serviceParam.put( "folder.id",  parentId);
        serviceParam.put( "resource.info",  resourceInfo);
        serviceParam.put( "project.acl.info", projectAclInfo);
        // Each folder creation gets a fresh tracking id.
        ObjectId trackingId = new ObjectId();
        ServiceRequest serviceRequest = 
            new ServiceRequest(trackingId, accounts, "guest", "guest", 
                               serviceParam);
        return _resourceService.createFolder(serviceRequest, serviceParam);
    }
    /**
     * Get a table of contents for a folder.
     * @param accounts List of accounts and passwords (allowing multiple).
     * @param folderId ObjectId of the folder.
     * @return A Vector of ResourceInfo objects describing each the top folder 
     * and every resource in it. The top folder's resource info is at index 0.
     */
    public Vector getFolderTOC(Vector accounts, ObjectId folderId) 
        throws ResioXcp {
        String funcname = "WSRS::getFolderTOC: ";
        System.out.println(funcname);
        if (accounts == null) {
            throw new NullPointerException("accounts");
        }
        if (folderId == null) {
            throw new NullPointerException("folderId");
        }
                
        //we return data, so check read permission
        NewCmapACLManager.checkPermission(accounts, "read", folderId);

        // The listing comes straight from the server after the folder-level read check; entries
        // are not filtered one by one here.
        return _privServer.getFolderTOC(folderId);
    }

    /**
     * Create a new resource.
     * @param accounts List of accounts and passwords (allowing multiple).
     * @param parentId ObjectId of the containing folder.
     * @param resourceInfo The ResourceInfo for the new resource.
     * @param is InputStream containing the data for the new resource.
     * @param overwrite Whether an existing resource with the same name is replaced.
     * @return ResourceInfo The new resource's information.
     */
    public ResourceInfo createResource(Vector accounts, 
                                       ObjectId parentId,
                                       ResourceInfo resourceInfo,
                                       InputStream is,
                                       boolean overwrite)
        throws ResioXcp {
      String funcname = "WSRS::createResource: ";

        System.out.println(funcname);
            
          if (accounts == null) {
            throw new NullPointerException( "accounts");
          }
          if (parentId == null) {
            throw new NullPointerException("parentId");
          }
          if (resourceInfo == null) {
            throw new NullPointerException("resourceInfo");
          }
	  if (is == null) {
	      throw new NullPointerException("is");
	  }
            
          boolean isReplacing = false;
          WriteToken writeToken = null;
          try {
              // The first attempt always creates a new resource, which checks
              // add_modify_delete_resources on the parent.
              writeToken = beginWritingResource(accounts, parentId,
                                                resourceInfo, true );
          } catch (ResioXcp xcp) {
              // code 37: a resource with this name already exists
              if (xcp.getCode() == ResioXcp.DUPLICATE_RESOURCE && overwrite) {
                  // On a duplicate, the exception's information string holds the existing
                  // resource's id. With overwrite set, the write switches to replacing that
                  // resource, and the caller's ResourceInfo takes the existing id, so the returned
                  // info points at the replaced resource.
                  ObjectId existingResourceId = new ObjectId(xcp.getInformation());
                  writeToken = 
                      beginReplacingResource(accounts, parentId,
                                             existingResourceId,
                                             resourceInfo, true);
                  resourceInfo.setNewResourceId(existingResourceId);
                  isReplacing = true;
              } else {
                  // Any other error, or a duplicate without overwrite, reaches the caller
                  // unchanged.
                  throw xcp;
              }
          }
          
	  // Every part is written under the part name cmap and tagged with the resource's MIME type
	  // string.
	  MIMEType mimeType = resourceInfo.getResourceMIMETypeRef();
	  String mimeTypeStr = mimeType.toString();
	  
	  // The stream is copied in chunks of up to 4096 bytes, and a short read is copied into an
	  // array of exactly that size so no leftover bytes from an earlier chunk are written. A
	  // 10000-byte stream read in full chunks gives parts of 4096, 4096 and 1808 bytes.
	  byte[] bytes = new byte[4096];
	  int i = 0;
	  try {
	      // The loop ends when read returns 0 or -1.
	      while ((i = is.read(bytes, 0, bytes.length)) > 0) {
		  if (i < bytes.length) {
		      byte[] lessBytes = new byte[i];
		      System.arraycopy(bytes, 0, lessBytes, 0, i);
		      writePart(writeToken, "cmap", mimeTypeStr, lessBytes);
		  } else {
		      writePart(writeToken, "cmap", mimeTypeStr, bytes);
		  }
	      }
	  } catch (Throwable t) {
	      // We don't close this stream here because we don't know,
	      // whether or not whoever gave it to us will reuse it.
	      t.printStackTrace( );
	      // Any read or write failure is printed and rethrown as a ResioXcp, and the write token
	      // is then never finished.
	      throw ResioXcp.convertToResio(t);
	  }
	  // The finishing call has to match how the token was begun, replace or write, and an empty
	  // table is passed as the parts to delete.
	  if (isReplacing) {
	      doneReplacingResource(accounts, writeToken, new Hashtable());
	  } else {
	      doneWritingResource(accounts, writeToken, new Hashtable());
	  }
	  // Returns the caller's ResourceInfo, not the value returned by the done call.
	  return resourceInfo;
    }

    /**
     * Save the data associated with an existing resource.
     * @param accounts List of accounts and passwords (allowing multiple).
     * @param resourceId ObjectId of the existing resource.
     * @param is InputStream containing the data for the resource.
     * @return ResourceInfo The resource's information.
     */
    public ResourceInfo saveResource(Vector accounts, ObjectId resourceId,
                                     InputStream is) throws ResioXcp {
        String funcname = "WSRS::saveResource: ";

        System.out.println(funcname);
            
        if (accounts == null) {
            throw new NullPointerException("accounts");
        }
        if (resourceId == null) {
            throw new NullPointerException("resourceId");
        }
	if (is == null) {
	    throw new NullPointerException("is");
	}

        // The parent is needed because write permission is checked on the folder that holds the
        // resource.
        ObjectId parentId = ProjectManager.getParentId(resourceId);
        // The existing ResourceInfo gives the MIME type for the parts and is also what the method
        // returns.
        ResourceInfo resourceInfo = 
            _privServer.getResourceInfo(resourceId);
        WriteToken writeToken;
        // Always replaces in place, passing resourceId as the id to keep.
        writeToken = beginReplacingResource(accounts, parentId, resourceId,
                                            resourceInfo, true);
	MIMEType mimeType = resourceInfo.getResourceMIMETypeRef();
	String mimeTypeStr = mimeType.toString();
	  
	// Same chunked copy as in createResource; a 10000-byte stream again gives parts of 4096, 4096
	// and 1808 bytes.
	byte[] bytes = new byte[4096];
	int i = 0;
	try {
	    while ((i = is.read(bytes, 0, bytes.length)) > 0) {
		if (i < bytes.length) {
		    byte[] lessBytes = new byte[i];
		    System.arraycopy(bytes, 0, lessBytes, 0, i);
		    writePart(writeToken, "cmap", mimeTypeStr, lessBytes);
		} else {
		    writePart(writeToken, "cmap", mimeTypeStr, bytes);
		}
	    }
	} catch (Throwable t) {
	    // We don't close this stream here because we don't know,
	    // whether or not whoever gave it to us will reuse it.
	    t.printStackTrace( );
	    throw ResioXcp.convertToResio(t);
	}
	// Finished with the replace variant to match beginReplacingResource above.
	doneReplacingResource(accounts, writeToken, new Hashtable());
	return resourceInfo;
    }


    /**
     * Delete a folder or resource.
     * @param accounts List of accounts and passwords (allowing multiple).
     * @param resourceId ObjectId of the folder or resource we want to delete.
     */
    public void deleteResource(Vector accounts, ObjectId resourceId)
        throws ResioXcp {
        String funcname = "WSRS::deleteResource (new version): ";

        System.out.println(funcname);
            
        if (accounts == null) {
            throw new NullPointerException("accounts");
        }
        if (resourceId == null) {
            throw new NullPointerException("resourceId");
        }
   
        // The info is read before the parent lookup; it goes into the notification and decides
        // between the folder and the plain-resource path.
        ResourceInfo ri = _privServer.getResourceInfo(resourceId);
    
        ObjectId parentId = null;
        try {
            parentId = ProjectManager.getParentId(resourceId);
        } catch (ResioXcp xcp) {
            // code 39: the resource no longer exists, nothing to delete
            if (xcp.getCode() == ResioXcp.RESOURCE_ID_NOT_FOUND) {
                return;
            } else {
                throw xcp;
            }
        }

        // The notification table is built for the delete operation and carries the deleted
        // resource's info.
        Hashtable extraInfo = 
            createIncompleteNotificationInfo(accounts, "delete");
        extraInfo.put("resource.info.key", ri);
        // Folders are recognised by the MIME major type x-nlk-project.
        if (ri.getResourceMIMETypeRef().getMajorType()
            .equals("x-nlk-project")) {
            Principal p = null;
            try {
                // A folder can be deleted with modify_delete_folder on its parent or, failing
                // that, admin on the folder itself; when both fail, the second denial is printed
                // and thrown.
                p = NewCmapACLManager.checkPermission( accounts, 
                                                       "modify_delete_folder",
                                                       parentId);
            } catch (ResioXcp xcp) {
                //fall back to admin permission on the folder itself
                try {
                    p = NewCmapACLManager.checkPermission( accounts, 
                                                           "admin", 
                                                           resourceId);
                } catch (ResioXcp xcp1) {
                    xcp1.printStackTrace( );
                    throw xcp1;
                }
            }
            // The folder is deleted first and the notification follows; the boolean passed is true
            // here and false in the plain-resource branch.
            _privServer.deleteFolder(resourceId);
            _privServer.notifyServiceResourceDeleted(parentId,
                                                     resourceId,
                                                     true,
                                                     extraInfo);
        } else {
            // A plain resource needs add_modify_delete_resources on its parent and is removed from
            // that folder's contents.
            NewCmapACLManager.checkPermission(accounts, 
                                              "add_modify_delete_resources", 
                                              parentId);
            _privServer.deleteResourceFromFolder( parentId, resourceId);
            _privServer.notifyServiceResourceDeleted(parentId,
                                                     resourceId,
                                                     false,
                                                     extraInfo);
        }
        
    }

    /**
     * Rename an existing resource.
     * @param accounts List of accounts and passwords (allowing multiple).
     * @param resourceId ObjectId of the existing resource.
     * @param newName New name for the resource.
     */
    public ResourceInfo renameResource(Vector accounts, ObjectId resourceId,
                                       String newName)
        throws ResioXcp {
        Hashtable serviceParams;
        String funcname = "WSRS::renameResource: ";

        System.out.println(funcname);
            
        if (accounts == null) {
          throw new NullPointerException("accounts");
        }
        if (resourceId == null) {
          throw new NullPointerException("resourceId");
        }
        if (resourceId == null) {
            throw new NullPointerException("newName");
        }

        // ri is what the method returns if copying the info fails below.
        ResourceInfo ri = _privServer.getResourceInfo(resourceId);
    
        ObjectId parentId = ProjectManager.getParentId(resourceId);
        // This second lookup, through the two-argument form, gives the info that is checked,
        // copied and passed as the old value to setResourceInfo.
        ResourceInfo resourceInfo = 
            _privServer.getResourceInfo(null, resourceId);

        //now we check whether of not the request is on a folder
        if (resourceInfo.getResourceMIMETypeRef().getMajorType()
            .equals("x-nlk-project")) {
            //if it is a folder, try add_modify_delete_resources on the parent
            //folder first
            try {
                NewCmapACLManager.checkPermission(accounts, 
                                                  "add_modify_delete_resources", 
                                                  parentId);
            } catch (Exception e) {
                //otherwise admin permission on the folder itself is enough
                NewCmapACLManager.checkPermission(accounts, "admin", resourceId);
            }
        } else {
            //if it is a resource, user should have add_modify_delete_resources
            //we should check it against the accounts
            NewCmapACLManager.checkPermission(accounts,  
                                              "add_modify_delete_resources", 
                                              parentId );
						
        }

        // copy the ResourceInfo through serialization
        ResourceInfo newResourceInfo = null;
        // A deep copy is made by serialising into a byte array and reading it back, so renaming
        // the copy leaves resourceInfo unchanged as the old value.
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
            oos = new ObjectOutputStream(baos);
            oos.writeObject(resourceInfo);
            oos.flush();
            oos.close();
            ByteArrayInputStream bais = 
                new ByteArrayInputStream(baos.toByteArray());
            ois = new ObjectInputStream(bais);
            newResourceInfo = (ResourceInfo)ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            // If the copy fails, the failure is only printed and the method returns the info
            // unrenamed, without renaming anything.
            return ri;
        } finally {
            // Each close is wrapped on its own so that a failure in one, including a stream that
            // was never created, does not skip the others.
            try { ois.close(); } catch (Throwable t) { }
            try { oos.flush(); } catch (Throwable t) { }
            try { oos.close(); } catch (Throwable t) { }
        }
        // Only the copy gets the new name.
        newResourceInfo.setResourceName(newName);
        serviceParams = null;
        // ResourceHelper gets the parent, the id and both the old and the new info, and makes the
        // change; no service parameters are passed.
        ResourceHelper.setResourceInfo(parentId, resourceId,
                                       resourceInfo,
                                       newResourceInfo,
                                       serviceParams, null);

        return newResourceInfo;
    }

    /**
     * Finds one directory principal per user id. It tries the caller's accounts in order until one
     * can search the directory, then reuses that account for the remaining ids. Ids with no exact
     * user-id match are skipped, so the result can be shorter than userIds.
     */
    public static Vector getLDAPPrincipals(Vector userIds, 
                                           Vector accounts) throws ResioXcp {
        Vector principals = new Vector();
        // goodAcc is the first account whose search ran without error; once it is set, later ids
        // skip the account loop.
        Vector goodAcc = null;
        for (int i = 0; i < userIds.size(); ++i) {
            String userId = (String)userIds.get(i);
            System.out.println("Resources::getLDAPPrincipals userId="+ 
                               userId+" "+accounts.size()+
                               " accounts");
            LDAPPrincipal ldapPrincipal = null;
            SearchFilter searchFilter = new SearchFilter();
            // The filter searches all user types for the id; each result is still compared with
            // the id by exact string equality.
            searchFilter.put("userType", "all");
            searchFilter.put("userId", userId);
            if (goodAcc != null) {
                Enumeration e = 
                    Authentication.getPrincipals(searchFilter, 
                                                 (String)goodAcc.get(0),
                                                 (String)goodAcc.get(1));
                // The first result whose user id equals the requested id is kept; results with a
                // null or different id are printed and dropped.
                while (ldapPrincipal == null && e.hasMoreElements()) {
                    ldapPrincipal = (LDAPPrincipal)e.nextElement();
                    if (ldapPrincipal.getUserId() == null 
                        || !ldapPrincipal.getUserId().equals(userId)) {
                        System.out.println("Resources::getLDAPPrincipals "
                                           +ldapPrincipal.getUserId()+
                                           " != "+userId);
                        ldapPrincipal = null;
                    }
                }
            } else {
                // Accounts are tried in order until one finishes a search, and the loop also stops
                // as soon as a principal is found.
                for (int k = 0; ldapPrincipal == null 
                         && goodAcc == null
                         && k < accounts.size(); ++k) {
                    Vector acc = (Vector)accounts.get(k);
                    try {
                        System.out.println("Resources::getLDAPPrincipals "
                                           +"using account="+(String)
                                           acc.get(0));
                        Enumeration e = 
                            Authentication.getPrincipals(searchFilter, 
                                                         (String)acc.get(0),
                                                         (String)acc.get(1));
                        while (ldapPrincipal == null && e.hasMoreElements()) {
                            ldapPrincipal = (LDAPPrincipal)e.nextElement();
                            if (ldapPrincipal.getUserId() == null 
                                || !ldapPrincipal.getUserId().equals(userId)) {
                            System.out.println("Resources::getLDAPPrincipals "
                                               +ldapPrincipal.getUserId()
                                               +" != "+userId);
                                ldapPrincipal = null;
                            }
                        }
                        System.out.println("Resources::getLDAPPrincipals "
                                           +"good account="+(String)acc.get(0));
                        // An account counts as good once its search ran without error, whether or
                        // not it found the user.
                        goodAcc = acc;
                    } catch (ResioXcp xcp) {
                        // code 55: bad account or password, try the next one
                        if (xcp.getCode() == ResioXcp.ACCESS_DENIED 
                            && k < accounts.size()) {
                            System.out.println("Resources::getLDAPPrincipals "
                                               +"bad account="+(String)
                                               acc.get(0));
                        } else {
                            // Any other directory error aborts the whole lookup.
                            throw xcp;
                        }
                    }
                    
                }
            }
            // If every account was denied, goodAcc stays null and the next id tries all accounts
            // again.
            if (ldapPrincipal != null) {
                principals.add(ldapPrincipal);
            }
        }
        return principals;
    }


    /**
     * Checks add_modify_delete_resources on the folder, or annotate when savePrincipalPart is
     * false, then opens a new write through WriteManager; every caller in this class passes true.
     */
    private WriteToken beginWritingResource(Vector accounts,
                                            ObjectId folderId,
                                            ResourceInfo resourceInfo, 
                                            boolean savePrincipalPart)
	throws ResioXcp {
      String funcname = "WSRS::begingWritingResource: ";
        System.out.println(funcname+"savePrincipalPart == "+
                           savePrincipalPart);
        
      if (savePrincipalPart) {
        NewCmapACLManager.checkPermission(accounts, 
                                          "add_modify_delete_resources", 
                                          folderId);
        System.out.println(funcname+"They have WRITE perms, so we will"
                           +" proceed to save.");
      } else {
        NewCmapACLManager.checkPermission(accounts, 
                                          "annotate", 
                                          folderId);
        System.out.println(funcname+"They have ANNOTATE perms, so we will"
                           +" proceed to save.");
      }
      return WriteManager.beginWritingResource(folderId, resourceInfo);
    }

    /**
     * Makes the same permission choice as beginWritingResource, but opens a replacing write.
     */
    private WriteToken beginReplacingResource(Vector accounts,
                                              ObjectId folderId,
                                              ObjectId preservedId,
                                              ResourceInfo resourceInfo, 
                                              boolean savePrincipalPart)
	throws ResioXcp {
      String funcname = "WSRS::begingReplacingResource: ";
        System.out.println(funcname+"savePrincipalPart == "+
                           savePrincipalPart);
        
      if (savePrincipalPart) {
        NewCmapACLManager.checkPermission(accounts, 
                                          "add_modify_delete_resources", 
                                          folderId);
        System.out.println(funcname+"They have WRITE perms, so we will"
                           +" proceed to replace.");
      } else {
        NewCmapACLManager.checkPermission(accounts, 
                                          "annotate", 
                                          folderId);
        System.out.println(funcname+"They have ANNOTATE perms, so we will"
                           +" proceed to replace.");
      }
      // folderId is used only for the permission check; WriteManager gets the new info and the id
      // to keep.
      return WriteManager.beginReplacingResource(resourceInfo, preservedId);
    }
  
    /**
     * Prints the part name and hands one chunk to WriteManager under the given token.
     */
    private void writePart(WriteToken writeToken,
                           String partName,
                           String mimeTypeStr,
                           Object data)
        throws ResioXcp {
        String funcname = "WSRS::writePart: ";
        System.out.println(funcname+"("+partName+")");
        WriteManager.writePart(writeToken, partName, mimeTypeStr, data);
    }
  
    /**
     * Completes a write begun by beginWritingResource. It sends the token and the parts-to-delete
     * table to the resource service with a fresh server id and a fresh tracking id.
     */
    private ResourceInfo doneWritingResource(Vector accounts,
                                             WriteToken writeToken,
                                             Hashtable partsToDelete)
	throws ResioXcp {
        String funcname = "WSRS::doneWritingResource: ";
        System.out.println(funcname);
        Hashtable serviceParam = 
            createIncompleteNotificationInfo(accounts, "save");
        serviceParam.put("server.id", new ObjectId());
        serviceParam.put("parts.to.delete", partsToDelete);
        serviceParam.put("write.token", writeToken);
        ServiceRequest serviceRequest = 
            new ServiceRequest(new ObjectId(), accounts, "guest", "guest", 
                               serviceParam);        
        return _resourceService.doneWritingResource(serviceRequest, 
                                                    serviceParam);
    }
  

    /**
     * Same as doneWritingResource but ends a replacing write, so it must only get tokens from
     * beginReplacingResource.
     */
    private ResourceInfo doneReplacingResource(Vector accounts,
                                               WriteToken writeToken,
                                               Hashtable partsToDelete)
	throws ResioXcp {
        String funcname = "WSRS::doneReplacingResource: ";
        System.out.println(funcname);
        Hashtable serviceParam = 
            createIncompleteNotificationInfo(accounts, "save");
        serviceParam.put("server.id", new ObjectId());
        serviceParam.put("parts.to.delete", partsToDelete);
        serviceParam.put("write.token", writeToken);
        ServiceRequest serviceRequest = 
            new ServiceRequest(new ObjectId(), accounts, "guest", "guest", 
                               serviceParam);        
        return _resourceService.doneReplacingResource(serviceRequest, 
                                                      serviceParam);
    }

    /**
     * Sends a folder's new ACL to the resource service. The accounts go both into the parameters
     * and into the ServiceRequest, and this method does no null check or permission check of its
     * own.
     */
    public void setProjectAclInfo(Vector accounts, ObjectId folderId,
                                  ProjectAclInfo projectAclInfo) 
        throws ResioXcp {
        String funcname = "WSRS::setProjectAclInfo: ";
        System.out.println(funcname);
        Hashtable serviceParam = new Hashtable();
        serviceParam.put("server.id", new ObjectId());
        serviceParam.put("accounts.list", accounts);
        serviceParam.put("folder.id", folderId);
        serviceParam.put("project.acl.info", projectAclInfo);
        serviceParam.put("developer.client.version", 
                         Integer.valueOf("8"));
        ServiceRequest serviceRequest = 
            new ServiceRequest(new ObjectId(), accounts, "guest", "guest", 
                               serviceParam);        
        _resourceService.setProjectAclInfo(serviceRequest, serviceParam);
    }

    /**
     * Reads a folder's ACL from the resource service, with the same parameters as
     * setProjectAclInfo apart from the server id and the ACL.
     */
    public ProjectAclInfo getProjectAclInfo(Vector accounts,
                                            ObjectId folderId)
        throws ResioXcp {
        String funcname = "WSRS::getProjectAclInfo: ";
        System.out.println(funcname);
        Hashtable serviceParam = new Hashtable();
        serviceParam.put("accounts.list", accounts);
        serviceParam.put("folder.id", folderId);
        serviceParam.put("developer.client.version", 
                         Integer.valueOf("8"));
        ServiceRequest serviceRequest = 
            new ServiceRequest(new ObjectId(), accounts, "guest", "guest", 
                               serviceParam);        
        return _resourceService.getProjectAclInfo(serviceRequest, serviceParam);
    }

    /**
     * Builds the base parameter table used for saves, deletes and folder creation. It holds
     * placeholder client info wrapping the caller's accounts and a logical operation record with
     * the given operation name and origin local; callers add their own keys on top.
     */
    private static Hashtable 
        createIncompleteNotificationInfo(Vector accts, String operation) {
        Hashtable extraInfo = new Hashtable();
        //placeholder client info
        ClientInfo clientInfo = new 
            ClientInfo("WebService Client", 
                       "userEmail = not-set",
                       "userOrganization = not-set", 
                       "userAccount = not-set",
                       "userPassword = not-set", 
                       accts,
                       new ObjectId("clientId = not-set"),
                       -1);
        extraInfo.put("client.info", clientInfo);
        LogicalOperationInfo logicalOpInfo = new LogicalOperationInfo();
        logicalOpInfo._operation = operation;
        logicalOpInfo._origin = "local";
        extraInfo.put("logical.operation.info", logicalOpInfo);
        return extraInfo;
    }
}
