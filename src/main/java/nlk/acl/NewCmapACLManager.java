package nlk.acl;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import nlk.base.Authentication;
import nlk.base.Authenticator;
import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.StandardAuthenticator;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;

import us.quadenia.security.acl.Permission;

/**
 * Checks folder permissions against the ACLs of a folder and its parents.
 * 
 */
public class NewCmapACLManager {
    
    public static Principal checkPermission(Vector accounts, String permission, ObjectId folderId) throws ResioXcp {
        return checkPermission(accounts, permission, folderId, false);
    }
    
    public static Principal checkAdministrator(Vector accounts, ObjectId folderId) throws ResioXcp {
        return checkPermission(accounts, "admin", folderId, true);
    }
    
    /**
     * Returns a principal that holds the permission on the folder or one of its ancestors, and
     * throws ACCESS_DENIED otherwise. The order is: guest credentials, then auth tokens, then each
     * enabled authenticator. The accounts vector is changed in place: token ids are removed from
     * it, and credentials taken from tokens are inserted at its front.
     */
    public static Principal checkPermission(Vector accounts, String permission, ObjectId folderId, boolean adminOnly) throws ResioXcp{
        String funcname = "NewCmapACLManager::checkPermission(1): ";
        debugPrintln(funcname);
        // When the client.id setting was present at class load, every check succeeds with a new
        // "admin" principal. This happens before any argument is checked, so null arguments do not
        // throw.
        if(_clientIdKeyExists)
        {
            debugPrintln(funcname + "Since clientIdKeyExists, returning principal ADMIN");
            return new PrincipalImpl("admin");
        }
        
        // Check args
        if ((accounts == null)) {
            throw new NullPointerException("accounts");
        }
        if (permission == null) {
            throw new NullPointerException("permission");
        }
        if (folderId == null) {
            throw new NullPointerException("folderId");
        }
        
        PermissionImpl requestedPerm = new PermissionImpl(permission);
        
        List<Authentication.AuthenticationTokenId> authTokens = new ArrayList<Authentication.AuthenticationTokenId>();
        
        // Check for guest credentials and separate auth tokens from the account Vector
        boolean userSentGuestCredentials = false;
        // Each entry is either a two-element Vector of username and password, or an
        // AuthenticationTokenId. The guest match ignores case on both fields.
        for(int i = 0; i < accounts.size(); i++)
        {
            Object accountObj = accounts.elementAt(i);
            if(accountObj instanceof Vector)
            {
                Vector v = (Vector) accounts.elementAt(i);
                String username = (String) v.elementAt(0);
                String password = (String) v.elementAt(1);
                if(username.equalsIgnoreCase("guest") && password.equalsIgnoreCase("guest"))
                {
                    userSentGuestCredentials = true;
                }
            }
            else if(accountObj instanceof Authentication.AuthenticationTokenId)
            {
                // auth tokens are done separately below, so remove them from "accounts"
                accounts.remove(i);
                // Stepping back after the removal keeps the element that shifted into slot i from
                // being skipped.
                i--;
                authTokens.add((Authentication.AuthenticationTokenId) accountObj);
            }
        }
        // Guest access is tried first. ACCESS_DENIED falls through to the real credentials, and
        // any other error is passed on.
        if(userSentGuestCredentials)
        {
            Vector guestPrincipal = new Vector();
            guestPrincipal.addElement(ProjectAclInfo.GUEST_PRINCIPAL);
            try {
                return checkPermission(guestPrincipal, new PermissionImpl(permission), folderId, adminOnly);
            } catch (ResioXcp xcp) {
                if(xcp.getCode() != ResioXcp.ACCESS_DENIED)
                    throw xcp;
            }
        }
        
        // Verify Authentication Tokens...
        Authentication.AuthTokenException authXcp = null;
        List<Principal> authTokenPrincipals = new ArrayList<Principal>();
        for (Authentication.AuthenticationTokenId tokenId : authTokens)
        {
            try
            {
                Authentication.ValidatedAuthToken validToken = Authentication.validateAuthenticationToken(tokenId, folderId);
                if (validToken == null)
                {
                    continue;
                }
                
                Principal p = validToken.getPrincipal();
                System.out.println("validated auth token: got principal " + p);
                if (p == null)
                {
                    continue;
                }
                
                List<String> folderPerms = validToken.getFolderPerms();
                
                // A permission carried by the token grants access at once, without reading any ACL
                // and regardless of adminOnly.
                if (folderPerms != null)
                {
                    if (folderPerms.contains(PermissionImpl.ADMIN_PERMISSION))
                    {
                        debugPrintln(funcname + "The permissions worked because of the token admin folder permission.");
                        return p;
                    }
                    else if (folderPerms.contains(permission))
                    {
                        debugPrintln(funcname + "The permissions worked because of the token folder permission.");
                        return p;
                    }
                }
                
                // Credentials from a standard-perms token are put at the front of accounts, so the
                // authenticators below test them as well. Any other token principal is checked
                // against the ACL chain. If it is denied, it is kept and added to every later
                // check.
                if (p instanceof Authentication.StandardPermsPrincipal)
                {
                    Authentication.StandardPermsPrincipal stdP = (Authentication.StandardPermsPrincipal) p;
                    Vector accountV = new Vector(2);
                    accountV.add(stdP.getName());
                    accountV.add(stdP.password);
                    
                    // adding to these accounts will cause us to re-test harder if the token check failed
                    // e.g., for direcoty folder, auth token may say "no", but the stdP might pass.
                    accounts.insertElementAt(accountV, 0);
                }
                else
                {
                    Vector<Principal> principals = new Vector<Principal>();
                    principals.add(p);
                    
                    Principal updatedP = null;
                    try {
                        updatedP = checkPermission(principals, new PermissionImpl(permission), folderId, adminOnly);
                    } catch (ResioXcp xcp) {
                        if (xcp.getCode() != ResioXcp.ACCESS_DENIED)
                            throw xcp;
                    }
                    if (updatedP == null)
                    {
                        authTokenPrincipals.add(p);
                    }
                    else
                    {
                        return updatedP;
                    }
                }
            }
            catch (Authentication.AuthTokenException xcp)
            {
                // The last token failure is kept so it can be reported as the cause if nothing
                // grants access.
                xcp.printStackTrace();
                authXcp = xcp;
            }
        }
        
        Thread thisThread = Thread.currentThread();
        Vector<Authenticator> authenticators = Authentication.getEnabledAuthenticators();
        int numAuthenticators = authenticators.size();
        
        Principal p = null;
        
        // This throws an exception if user is not able to authenticate
        for (int j = 0; j < numAuthenticators; j++) {
            
            // Authenticators are tried in order. The standard authenticator either returns a grant
            // or, on ACCESS_DENIED, lets the next authenticator run.
            Authenticator authenticator = authenticators.elementAt(j);
            if (authenticator instanceof StandardAuthenticator) {
                try {
                    return checkPermissionStandard(authTokenPrincipals, accounts, new PermissionImpl(permission), folderId, adminOnly);
                    
                } catch (ResioXcp xcp) {
                    if (xcp.getCode() != ResioXcp.ACCESS_DENIED)
                        throw xcp;
                }
            } else {
                boolean alreadyTriedDirectoryGuest = false;
                Vector<Principal> principals = new Vector<Principal>();
                principals.addAll(authTokenPrincipals);
                // Only Vector entries remain at this point, because token ids were removed above
                // and token credentials were inserted as Vectors.
                int numAccounts = accounts.size();
                
                for (int i = 0; i < numAccounts; i++) {
                    Vector v = (Vector) accounts.elementAt(i);
                    String username = (String) v.elementAt(0);
                    String password = (String) v.elementAt(1);
                    
                    debugPrintln(funcname + "Validating user " + username + " with authenticator " + authenticator.getName());
                    Principal principal = null;
                    // Exception will be thrown if authentication fails
                    try {
                        principal = authenticator.authenticateUser(username,password);
                    } catch (ResioXcp xcp) {
                        // An error other than a denial clears this thread's stored credentials. It
                        // is passed on unchanged only when LDAP is the sole mode; otherwise it is
                        // reported as ACCESS_DENIED.
                        if (xcp.getCode() != ResioXcp.ACCESS_DENIED) {
                            Authentication.deleteUidsPwds(thisThread);
                            
                            // If only LDAP authentication is in operation the exception is passed on,
                            // otherwise it is reported as access denied.
                            if (Authentication.onlyModeSupported(Authentication.AUTHENTICATION_LDAP))
                                throw xcp;
                            else
                                throw new ResioXcp(ResioXcp.ACCESS_DENIED, _privServer.getServerId(), folderId, requestedPerm.toString());
                        } else {
                            if(xcp.getCause() instanceof Authentication.AuthTokenException) {
                                // (see below too)
                                authXcp = (Authentication.AuthTokenException) xcp.getCause();
                            }
                        }
                    }
                    
                    if (_debug) {
                        if (principal == null)
                            debugPrintln(funcname + "authenticator.authenticatorUser could not authenticate " + username + " due to ACCESS_DENIED");
                        else
                            debugPrintln(funcname + "authenticator.authenticatorUser returned " + principal + " for user " + username );
                    }
                    
                    if (principal != null) {
                        // The directory guest is tried once per authenticator, and only after some
                        // account has authenticated with it. A grant returns the directory guest's
                        // result.
                        if(!alreadyTriedDirectoryGuest)
                        {
                            alreadyTriedDirectoryGuest = true;
                            try
                            {
                                Vector guestPrincipal = new Vector();
                                guestPrincipal.addElement(ProjectAclInfo.DIRECTORY_GUEST_PRINCIPAL);
                                return checkPermission(guestPrincipal, new PermissionImpl(permission), folderId, adminOnly);
                            }
                            catch(ResioXcp xcp)
                            {
                                if(xcp.getCode() != ResioXcp.ACCESS_DENIED)
                                {
                                    throw xcp;
                                }
                                
                                if(xcp.getCause() instanceof Authentication.AuthTokenException)
                                {
                                    // Keep track of the auth exception in case this turns out to
                                    // be the best error we can offer.
                                    // If something below causes us to throw an ACCESS_DENIED
                                    // we will throw that instead.
                                    authXcp = (Authentication.AuthTokenException) xcp.getCause();
                                }
                            }
                            
                        }
                        
                        // If this user has not been seen before, store information so that checks ACLs of all applicable
                        // projects and storages containing this project are interrogated.
                        if (!principals.contains(principal)) {
                            debugPrintln(funcname + "Adding " + principal.getName() + " to list of Principals to be authenticated.");
                            principals.addElement(principal);
                            // The credentials are stored under the current thread and are cleared
                            // once the authenticator loop ends.
                            Authentication.addUidsPwds(thisThread,principal,username,password);
                        } else {
                            debugPrintln(funcname + "Principal " + principal.getName() + " is already in the list of Principals to be authenticated.");
                        }
                    }
                }
                try {
                    System.out.println("NewCmapACLMAnager: calling checkPermission with principals");
                    // Pass through all the users looking for the permission we want
                    p = checkPermission(principals, new PermissionImpl(permission), folderId, adminOnly);
                    // A grant stops the loop. On ACCESS_DENIED the next authenticator is tried
                    // with a fresh principal list.
                    if (p != null)
                        break;
                } catch (ResioXcp xcp) {
                    if (xcp.getCode() != ResioXcp.ACCESS_DENIED)
                        throw xcp;
                }
            }
        }
        
        Authentication.deleteUidsPwds(thisThread);
        
        if (p == null)
        {
            // A recorded token failure is preferred as the cause over a plain denial.
            if(authXcp != null)
            {
                throw new ResioXcp(ResioXcp.ACCESS_DENIED, authXcp);                        
            }
            else
            {
                debugPrintln(funcname + "3. Throw ResioXcp.ACCESS_DENIED");
                throw new ResioXcp(ResioXcp.ACCESS_DENIED, _privServer.getServerId(), folderId, permission);
            }
        }
        
        return p;
    }
    
    // Returns a Principal that has the requested Permission on this ACL
    @SuppressWarnings("unchecked")
    private static Principal checkPermission(Vector principals, PermissionImpl requestedPerm, ObjectId folderId, boolean adminOnly) throws ResioXcp {
        String funcname = "NewCmapACLManager::checkPermission(2): ";
        if(principals.size() == 0)
        {
            throw new ResioXcp(ResioXcp.ACCESS_DENIED, _privServer.getServerId(), folderId, requestedPerm.toString());    
        }
        
        PermissionImpl adminPerm =    new PermissionImpl(PermissionImpl.ADMIN_PERMISSION);
        PermissionImpl forceInheritPerm = new PermissionImpl(PermissionImpl.FORCE_INHERIT_PERMISSION);
        
        
        // This loop gets the ACLs of this folder and its parents and
        // reviews them.
        while (true) {
            Project project =  ProjectManager.getProject(folderId,false);
            ProjectACL projectACL = project.getThisProjectACLRef();
            
            // Pass through all the users looking for the permission we want
            int numPrincipals = principals.size();
            
            debugPrintln(funcname + "numPrincipals == " + numPrincipals);
            
            for (int i = 0; i < numPrincipals; i++) {
                Principal prin = (Principal) principals.elementAt(i);
                Enumeration en = projectACL.getPermissions(prin);
                if(!en.hasMoreElements())
                {
                    // This is fine.  Principals don't have to have permissions.
                    debugPrintln(funcname + "Principal #" + i + " " + prin.getName() + " has no permissions.");
                }
                // Copying the enumeration into a list allows a lookup for force_inherit among the
                // same principal's permissions.
                List<Permission> existingPermList = Collections.list(en);
                
                for (Permission existingPerm : existingPermList)
                {
                    // check for matches that grant permission...
                    if (adminOnly)
                    {
                        debugPrintln(funcname + "Checking principal " + prin + " and his permission " + existingPerm + " against "   + adminPerm);
                    }
                    else
                    {
                        debugPrintln(funcname + "Checking principal " + prin + " and his permission " + existingPerm + " against "   + adminPerm + " and " + requestedPerm);
                    }
                    if (existingPerm.equals(adminPerm))
                    {
                        debugPrintln(funcname + "On behalf of permission " + adminPerm + ", returning principal " + prin);
                        return prin;
                    }
                    // when only admins have requested folder access the regular permission
                    // is not enough on its own; force_inherit is required as well.
                    else if (existingPerm.equals(requestedPerm)
                            && (!adminOnly || existingPermList.contains(forceInheritPerm)))
                    {
                        debugPrintln(funcname + "On behalf of permission " + requestedPerm + ", returning principal " + prin);
                        return prin;
                    }
                    else if (adminOnly)
                    {
                        debugPrintln(funcname + existingPerm + " is not sufficient for " + prin + " to be granted " + adminPerm);
                    }
                    else
                    {
                        debugPrintln(funcname + existingPerm + " is not sufficient for " + prin + " to be granted " + adminPerm + " or " + requestedPerm);
                    }
                }
            }
            
            // The current folder has already been checked with the incoming flag. Raising the flag
            // affects only the ancestors, and it stays raised for the rest of the walk.
            if (!projectACL.getInheritFromParentACL() )
            {
                adminOnly = true;
            }
            
            // A ResioXcp  will be thrown when there are no ACLs on
            // this folder or parent that permit the passed in permission to the specified user
            if (folderId.equals(ProjectManager.getRootFolderId())) {
                // We have searched all parent ACLs up to the root ACL
                throw new ResioXcp(ResioXcp.ACCESS_DENIED, _privServer.getServerId(), folderId, requestedPerm.toString());    
            }
            
            // Look at parent container's ACL
            folderId = ProjectManager.getParentId(folderId);
        }
    }
    
    // Returns a Principal that has the requested Permission on this ACL
    @SuppressWarnings("unchecked")
    private static Principal checkPermissionStandard(List<Principal> preAuthenticatedPrincipals, Vector accounts,
            PermissionImpl requestedPerm, ObjectId folderId,
            boolean adminOnly) throws ResioXcp {
        
        
        PermissionImpl adminPerm =    new PermissionImpl(PermissionImpl.ADMIN_PERMISSION);
        PermissionImpl forceInheritPerm = new PermissionImpl(PermissionImpl.FORCE_INHERIT_PERMISSION);
        
        // This loop gets the ACLs of this folder and its parents and
        // reviews them.
        while (true) {
            Project project =  ProjectManager.getProject(folderId,false);
            ProjectACL projectACL = project.getThisProjectACLRef();
            project.getProjectAclInfo();
            
            Vector principals = project.getProjectAuthenticator().getValidPrincipals(accounts);
            principals.addAll(preAuthenticatedPrincipals);
            
            // Pass through all the users looking for the permission we want
            int numPrincipals = principals.size();
            for (int i = 0; i < numPrincipals; i++) {
                Principal p = (Principal) principals.elementAt(i);
                Enumeration en = projectACL.getPermissions(p);
                List<Permission> existingPermList = Collections.list(en);
                
                for (Permission existingPerm : existingPermList)
                {
                    // check for matches that grant permission...
                    if(existingPerm.equals(adminPerm))
                    {
                        return p;
                    }
                    else if (existingPerm.equals(requestedPerm))
                    {
                        // when only admins have requested folder access the regular permission
                        // is not enough on its own; force_inherit is required as well.
                        if (adminOnly && !existingPermList.contains(forceInheritPerm))
                        {
                            // Moves on to this principal's next permission. A later admin entry
                            // can still grant access.
                            continue;
                        }
                        else
                        {
                            return p;
                        }
                    }
                }
            }
            
            if (!projectACL.getInheritFromParentACL() )
            {
                adminOnly = true;
            }
            
            // A ResioXcp  will be thrown when there are no ACLs on
            // this folder or parent that permit the passed in permission to the specified user
            if (folderId.equals(ProjectManager.getRootFolderId())) {
                // We have searched all parent ACLs up to the root ACL
                throw new ResioXcp(ResioXcp.ACCESS_DENIED, _privServer.getServerId(), folderId, requestedPerm.toString());    
            }
            
            // Look at parent container's ACL
            folderId = ProjectManager.getParentId(folderId);
        }
    }
    
   
    private static void debugPrintln(String message) {
        if(_debug) {
            System.out.println(message);
        }
    }
    
    private static PrivServer _privServer = PrivServer.getPrivServer();
    
    /**
     * Evaluated once when the class loads, so later changes to the settings are not seen.
     */
    private static boolean _clientIdKeyExists = (PrivServer.getAppSettings() != null && 
            PrivServer.getAppSettings().get("client.id") != null)?true:false;
    
    private static boolean _debug = false;

}
