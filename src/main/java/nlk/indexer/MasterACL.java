/*
 * Keeps, per folder ObjectId, a cached ProjectACLLink, the project authenticator, the folder name
 * and a guest-read flag, and answers read checks from those tables without going back to the
 * server. addACL fills the tables and records the guest flag, update rebuilds one folder's entry
 * from the server, and remACL drops the link and the flag. Permission checks start at a folder and
 * climb through the parent ids held in the links, so a folder is judged fully only when its
 * ancestors were added too. The hasChanged flag is raised by the constructor, every successful add
 * and every removal, and only setHasChanged lowers it.
 */
package nlk.indexer;

import java.io.Serializable;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.acl.NewCmapACLManager;
import nlk.acl.PermissionImpl;
import nlk.acl.PrincipalImpl;
import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ProjectACL;
import nlk.base.ProjectAuthenticator;
import nlk.exception.resio.ResioXcp;
import nlk.resio.ProjectManager;
import nlk.util.GeneralUtils;

import us.quadenia.security.acl.Permission;

public class MasterACL implements Serializable
{
        ObjectId _serverId;
        /**
         * Folder id to ProjectACLLink; both permission walks read each folder's ACL and its parent
         * id from here.
         */
        Hashtable _folderACLLinks;
        /**
         * Folder id to ProjectAuthenticator, which turns an accounts list into the principals
         * whose permissions are looked up.
         */
        Hashtable _folderAuth;
        /**
         * Folder id to display name; remACL leaves it in place, so update can still re-add a
         * removed folder under its old name.
         */
        Hashtable _folderName;
        /**
         * Folder id to the String "true" or "false", telling whether the guest account could read
         * the folder when it was last added.
         */
        Hashtable _folderHasEveryoneRead;
        boolean _hasChanged = false;
	private static final long serialVersionUID = 234323314869822309L;

        public MasterACL(ObjectId sid)
        {
                _serverId = sid;
                _folderACLLinks = new Hashtable();
                _folderAuth = new Hashtable();
                _folderName = new Hashtable();
                _folderHasEveryoneRead = new Hashtable();
                _hasChanged = true;
        }
        public boolean hasChanged()
        {
                return _hasChanged;
        }

        public void setHasChanged(boolean _hasChanged)
        {
                this._hasChanged = _hasChanged;
        }

        /**
         * Tells only whether a guest flag is cached for the folder, not its value; a cached
         * "false" still counts as data.
         */
        public boolean hasReadData(ObjectId pid)
        {
                if ((_folderHasEveryoneRead.get(pid) != null))
                {
                        return true;
                }
                else
                {
                        return false;
                }
        }
        /**
         * Uses the cached guest flag when one exists; otherwise it checks guest access against the
         * local tables on every call and does not store the answer.
         */
        public boolean everyoneCanRead(ObjectId pid)
        {
                String visibility = null;
                if(_folderHasEveryoneRead != null)
                        visibility = (String)_folderHasEveryoneRead.get(pid);
                if(visibility == null)
                {
                        //check each time, if not there to see if guest can read, incase the ACL has been changed
                        Vector accts = new Vector();
                        // An account entry is a Vector of user id then password; the guest account
                        // uses "guest" for both.
                        Vector v = new Vector();
                        v.addElement("guest");
                        v.addElement("guest");
                        accts.addElement(v);
                        if(checkPermissionRead(accts, pid))
                                visibility = "true";
                        else
                                visibility = "false";
                }
                if(visibility != null && visibility.equals("true"))
                {
                        return true;
                }
                else
                {
                        return false;
                }
        }
        /**
         * When the project has no authenticator, or the link or name is null, it only logs. Any
         * exception, including a failed project lookup or a rethrown server error, is logged with
         * its stack trace rather than passed on, so callers learn the outcome only through the
         * tables.
         */
        public void addACL(ObjectId pid, ProjectACLLink pal, String name)
        {
                String funcname = "ICS::MasterACL::addACL:";
                Project p = null;
                ProjectAuthenticator pa = null;
                try
                {
                        p = ProjectManager.getProject(pid, false);
                        pa = p.getProjectAuthenticator();
                        if(pal != null && name != null && pa != null)
                        {
                                _folderACLLinks.put(pid, pal);
                                _folderName.put(pid, name);
                                _folderAuth.put(pid, pa);
                                _hasChanged = true;
                                //record whether guest can read, once per add/update instead of on each query
                                Vector userIdPassword = new Vector();
                                userIdPassword.addElement("guest");
                                userIdPassword.addElement("guest");
                                Vector accountsList = new Vector();
                                accountsList.addElement(userIdPassword);
                                Principal prin =null;
                                try{
                                         // The guest flag is decided here by the server-side ACL
                                         // manager, not by the cached links that
                                         // checkPermissionRead walks.
                                         prin = NewCmapACLManager.checkPermission(accountsList, "read", pid);
                                	}
                                catch(ResioXcp xcp)
                                	{
                                	// A denied access only means guest cannot read; any other
                                	// server error is rethrown to the outer catch, leaving the
                                	// link, name and authenticator stored but no guest flag.
                                	if(xcp.getCode() == ResioXcp.ACCESS_DENIED)
                                		{
                                		// guest has no read permission; prin stays null
                                		}
                                	else
                                		{
                                		throw xcp;
                                		}
                                	}
                                if(prin != null)
                                {
                                        _folderHasEveryoneRead.put(pid, "true");
                                }
                                else
                                {
                                        _folderHasEveryoneRead.put(pid, "false");
                                }
                        }
                        else
                        {
                                GeneralUtils.log("Could not add ACL for " + name + "(" + pid + ")", funcname);
                        }
                }
                catch(Exception xcp)
                {
                        GeneralUtils.log("Could not add ACL for " + name + "(" + pid + ")", funcname);
                        xcp.printStackTrace();
                }
        }

        public ProjectACLLink getACL(ObjectId pid)
        {
                return (ProjectACLLink)_folderACLLinks.get(pid);
        }

        public ProjectACLLink getACL(String pidstr)
        {
                ObjectId pid = new ObjectId(pidstr);
                return getACL(pid);
        }

        /**
         * Only the link and the guest flag go; the authenticator and name stay. A check that
         * climbs to this folder then stops there, denying in checkPermissionForQuery and returning
         * null in checkPermissionViaLinks.
         */
        public void remACL(ObjectId pid)
        {
                this._folderACLLinks.remove(pid);
                this._hasChanged = true;
                //drop the cached guest read flag
                _folderHasEveryoneRead.remove(pid);
        }
        /**
         * Hash access only, obviates the db access
         */
        public boolean checkPermissionRead(Vector accounts, ObjectId folderId)
        {
    		// Runs checkPermissionViaLinks with "read" over this object's own tables; true when
    		// some principal holds read or admin along the walk.
    		return (checkPermissionViaLinks(accounts, "read", folderId, _folderACLLinks, _folderAuth) != null);                
        }
        /**
         * Read check for query results. Unlike checkPermissionViaLinks, a missing link, ACL or
         * authenticator logs and denies, and the nearest folder where the principals hold any
         * permission at all decides. For example, if folder A gives the user only some other
         * permission and its parent B gives read, the answer is false because A had entries; if A
         * has no entries for the user and inherits, B's read makes it true.
         */
        public boolean checkPermissionForQuery(Vector accounts, String pidStr)
        {
            String funcname = "ICS::MasterACL::checkPermissionsForQuery:";
        	boolean adminOnly = false;
            ObjectId folderId = new ObjectId(pidStr);
            PermissionImpl adminPerm = new PermissionImpl("admin");
            PermissionImpl requestedPerm = new PermissionImpl("read");
            ProjectACLLink projectACLLink = null; 
            ProjectACL projectACL = null;
            ProjectAuthenticator projectAuthenticator = null;
            PrincipalImpl principal = null;
            Permission existingPerm = null;
            boolean hadSome = false;
            // Climbs from the requested folder toward the root; a null parent id ends the loop
            // with false.
            while (folderId != null)
            {
                
                projectACLLink = (ProjectACLLink) _folderACLLinks.get(folderId);
                projectAuthenticator = (ProjectAuthenticator) _folderAuth.get(folderId);
                if(projectACLLink == null)
                {
                    GeneralUtils.log("ProjectACLLink is NULL for folder id: "+pidStr+" (THIS SHOULD NOT HAPPEN!)", funcname);
                    return false;
                }
                projectACL = projectACLLink.getProjectACL();
                if (projectACL != null && projectAuthenticator != null)
                {
                	// Reset at each folder so that only permissions found at this level can stop
                	// the climb.
                	hadSome = false;
                    Enumeration accountEnum = projectAuthenticator.getValidPrincipals(accounts).elements();
                    while (accountEnum.hasMoreElements())
                    {
                        principal = (PrincipalImpl) accountEnum.nextElement();
                        Enumeration en = projectACL.getPermissions(principal);
                        while (en.hasMoreElements())
                        {
                        	hadSome = true;
                            existingPerm = (Permission) en.nextElement();
                            if (existingPerm.equals(adminPerm))
                            {
                                return true;
                            }
                            else if (!adminOnly && existingPerm.equals(requestedPerm))
                            {
                                return true;
                            }
                        }
                    }
                    // Permissions existed here but none was admin or read, so the search ends
                    // instead of asking the parent.
                    if(hadSome)
                    {
                    	return false;
                    }
                    // A folder that does not inherit lets its ancestors grant only admin;
                    // adminOnly is never reset during the climb.
                    if (!projectACL.getInheritFromParentACL())
                    {
                        adminOnly = true;
                    }
                    folderId = projectACLLink.getParentFolderId();
                }
                else
                {
                    if(projectACL == null)
                    {
                        GeneralUtils.log("ProjectACL is NULL for folder id: "+pidStr+" (THIS SHOULD NOT HAPPEN!)", funcname);
                    }
                    if(projectAuthenticator == null)
                    {
                        GeneralUtils.log("ProjectAuthenticator is NULL for folder id: "+pidStr+" (THIS SHOULD NOT HAPPEN!)", funcname);
                    }
                    return false;
                }
            }
            return false;        	
        }
        /**
         * Returns the first valid principal holding admin at any level, or the requested
         * permission at a level still reached through inheritance; null when nothing matches. Each
         * argument must be non-null, or a NullPointerException naming it is thrown.
         */
        public Principal checkPermissionViaLinks(Vector accounts, String permission, ObjectId folderId,
                    	Hashtable aclHash, Hashtable authenticatorHash)
            {
                if (accounts == null)
                {
                    throw new NullPointerException("accounts");
                }
                if (permission == null)
                {
                    throw new NullPointerException("permission");
                }
                if (folderId == null)
                {
                    throw new NullPointerException("folderId");
                }
                if (aclHash == null)
                {
                    throw new NullPointerException("aclHash");
                }
                if (authenticatorHash == null)
                {
                    throw new NullPointerException("authenticatorHash");
                }
                boolean adminOnly = false;
                PermissionImpl adminPerm = new PermissionImpl("admin");
                PermissionImpl requestedPerm = new PermissionImpl(permission);
                ProjectACLLink projectACLLink = null; 
                ProjectACL projectACL = null;
                ProjectAuthenticator projectAuthenticator = null;
                PrincipalImpl principal = null;
                Permission existingPerm = null;
                while (folderId != null)
                {
                    projectACLLink = (ProjectACLLink) aclHash.get(folderId);
                    if (projectACLLink == null)
                    {
                        // A folder with no cached link, or below with no authenticator, ends the
                        // walk with null rather than an error.
                        break;
                    }
                    projectACL = projectACLLink.getProjectACL();
                    projectAuthenticator = (ProjectAuthenticator) authenticatorHash.get(folderId);
                    if (projectAuthenticator == null)
                    {
                        break;
                    }
                    Enumeration accountEnum = projectAuthenticator.getValidPrincipals(accounts).elements();
                    while (accountEnum.hasMoreElements())
                    {
                        principal = (PrincipalImpl) accountEnum.nextElement();
                        Enumeration en = projectACL.getPermissions(principal);
                        while (en.hasMoreElements())
                        {
                            existingPerm = (Permission) en.nextElement();
                            if (existingPerm.equals(adminPerm))
                            {
                                return principal;
                            }
                            else if (!adminOnly && existingPerm.equals(requestedPerm))
                            {
                                return principal;
                            }
                        }
                    }
                    // Unlike checkPermissionForQuery, permissions that do not match never stop the
                    // climb; the parent is always tried next.
                    if (!projectACL.getInheritFromParentACL())
                    {
                        adminOnly = true;
                    }
                    folderId = projectACLLink.getParentFolderId();
                }
                return null;
            }
        /**
         * Reloads the folder's ACL and parent id from the server and re-adds it under its cached
         * name. The ProjectACLLink is built before addACL runs, so the NullPointerException it
         * throws when no ACL is found leaves this method; a folder never added has no name, and
         * addACL then only logs.
         */
        public void update(ObjectId folderId)
        {
                String name = (String)_folderName.get(folderId);
                addACL(folderId, new ProjectACLLink(folderId), name);
        }
}
