package nlk.acl;

import java.security.Principal;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ProjectACL;
import nlk.base.ProjectAuthenticator;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;

import us.quadenia.security.acl.AclEntry;
import us.quadenia.security.acl.Permission;

/**
 * CmapACLManager methods manage, set and check Access Control List (ACL) for specific folder,
 * project, resource, object, etc.
 *
 */
public class CmapACLManager {

    /**
     * persist ACL
     *
     * @param folderId folder ID
     * @param acl ACL
     * @return always true
     */
    public static boolean persist(ObjectId folderId, ProjectACL acl) {
        // Returns true without using folderId or acl; every caller in this class runs it after the
        // in-memory ACL has changed and ignores its result.
        return true;
    }

    /**
     * Check a permission through project tree.
     * A principal holding the "admin" permission matches any requested permission.
     *
     * @param accounts set of user/password. Cannot be null
     * @param permission permission
     * @param folderId folder that we want to look into
     * @return matching principal, or null if not found
     * @exception NullPointerException one of accounts, permission, or folderId is null
     * @see nlk.acl.PrincipalImpl
     * @see nlk.acl.PermissionImpl
     * @see nlk.acl.CmapACLManager#checkPermissionWithXcp
     */
    public static Principal checkPermission( Vector accounts, String permission, ObjectId folderId ) {
        // The arguments are checked before anything else, so a null always surfaces as
        // NullPointerException rather than being swallowed by the catch-all below and reported as
        // a null principal.
        if( accounts == null )
            throw new NullPointerException( "accounts" );
        if( permission == null )
            throw new NullPointerException( "permission" );
        if( folderId == null )
            throw new NullPointerException( "folderId" );
        // Any ACL permission equal to adminPerm satisfies every request, so a principal holding
        // "admin" is returned even when it lacks the requested permission itself.
        final PermissionImpl adminPerm   = new PermissionImpl( "admin" );
        final PermissionImpl requestedPerm = new PermissionImpl( permission );
        try {
            Vector path = null;
            // folderId is given as both folder and resource, so the path leads to the folder
            // itself.
            try {
                //get the path as it now stands
                path = PrivServer.getPrivServer().getFolderIdPathToResource (
                    folderId, //the folder
                    folderId );  //the resource
            }
            catch( Throwable t ) {
                if(t instanceof ResioXcp){
                    System.out.println( nlk.exception.resio.ResioXcpHelper.getErrorMsg( (nlk.exception.resio.ResioXcp) t ) );
                }
                t.printStackTrace();
                // Any lookup failure leaves an empty path. The loop below then never runs and null
                // is returned, so an unreachable folder denies access rather than throwing.
                path = new Vector();
            }
            //checking permission along the path
            for( int i = 0, pathLen=path.size(); i < pathLen; i++ ) {
                ProjectACL projectACL               = null;
                Project project                     = null;
                try{
                    // If a project or its ACL cannot be loaded, projectACL stays null and that
                    // path element is skipped without ending the walk.
                    project     = ProjectManager.getProject((ObjectId) path.elementAt( i ));
                    projectACL  = project.getThisProjectACLRef();
                }
                catch( Throwable t ) {
                    t.printStackTrace();
                }
                if( projectACL != null ) {
                    // Principals are tried in the order getValidPrincipals returns them. The first
                    // one with a matching permission wins, so with several valid accounts the
                    // result depends on that order.
                    Enumeration users = project.getProjectAuthenticator().getValidPrincipals( accounts ).elements();
                    while( users.hasMoreElements() ) {
                        PrincipalImpl target = (PrincipalImpl) users.nextElement();
                        Enumeration en = projectACL.getPermissions(target);
                        while( en.hasMoreElements() ) {
                            Permission existingPerm = (Permission) en.nextElement();
                            if( existingPerm.equals(adminPerm) || existingPerm.equals(requestedPerm) )
                                return target;
                        }
                    }
                    // An ACL that does not inherit from its parent ends the search. When this one
                    // has no match, later elements of the path are never consulted.
                    if( !projectACL.getInheritFromParentACL() )
                        return null;
                }
            }
            return null;
        }
        catch( Throwable t ){
            // Any failure during the walk, including a cast of a path element or principal, yields
            // null, which looks the same as "no permission".
            t.printStackTrace();
        }
        return null;
    }

    /**
     * @param accounts set of user/password. Cannot be null
     * @param permission permission
     * @param folderId folder that we want to look into
     * @return matching principal, or null if not found
     * @exception NullPointerException one of accounts, permission, or folderId is null
     * @exception nlk.exception.resio.ResioXcp IO exception
     * @see nlk.acl.PrincipalImpl
     * @see nlk.acl.PermissionImpl
     * @see nlk.acl.CmapACLManager#checkPermission
     */
    public static Principal checkPermissionWithXcp( Vector accounts, String permission, ObjectId folderId ) throws nlk.exception.resio.ResioXcp {
        // This runs the same walk as checkPermission. The difference is that a failure to obtain
        // the path reaches the caller instead of being treated as an empty path.
        if( accounts == null )
            throw new NullPointerException( "accounts" );
        if( permission == null )
            throw new NullPointerException( "permission" );
        if( folderId == null )
            throw new NullPointerException( "folderId" );
        final PermissionImpl  adminPerm     = new PermissionImpl( "admin" );
        final PermissionImpl  requestedPerm = new PermissionImpl( permission );
        //--
        Vector path = null;
        try{
            //get the path as it now stands
            path = PrivServer.getPrivServer().getFolderIdPathToResource (
                folderId, //the folder
                folderId);  //the resource
        }catch(nlk.exception.resio.ResioXcp rxcp){
            System.out.println( nlk.exception.resio.ResioXcpHelper.getErrorMsg( rxcp ) );
            rxcp.printStackTrace();
            // Rethrown after logging so the caller can tell an unreadable path from a denial.
            // Throwables other than ResioXcp from this call are not caught here and also reach the
            // caller.
            throw rxcp;
        }
        try {
            //checking permission along the path
            for( int i = 0, pathLen=path.size(); i < pathLen; i++ ) {
                ProjectACL projectACL               = null;
                Project project                     = null;
                try{
                    project = ProjectManager.getProject((ObjectId) path.elementAt( i ));
                    projectACL = project.getThisProjectACLRef();
                }catch( Throwable t ) {
                    t.printStackTrace();
                }
                if( projectACL != null ) {
                    Enumeration users = project.getProjectAuthenticator().getValidPrincipals( accounts ).elements();
                    while( users.hasMoreElements() ) {
                        PrincipalImpl target = (PrincipalImpl) users.nextElement();
                        Enumeration en = projectACL.getPermissions( target );
                        while( en.hasMoreElements() ) {
                            Permission existingPerm = (Permission) en.nextElement();
                            if( existingPerm.equals(adminPerm) || existingPerm.equals(requestedPerm) )
                                return target;
                        }
                    }
                    // As in checkPermission, a non-inheriting ACL without a match stops the walk.
                    if( !projectACL.getInheritFromParentACL() )
                        return null;
                }
            }
            return null;
        }
        catch( Throwable t ){
            // Failures after the path is known are still swallowed and reported as null.
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Remove a permission from the ACL entry of a user.
     * @param administrator administrator name (login name)
     * @param adminPass password
     * @param user user name (login name)
     * @param password password
     * @param permission permission in string
     * @param folderId folder ID
     * @return true if successful
     * @exception nlk.exception.AccessControlListXcp ACL exception
     * @see nlk.base.Project
     * @see nlk.base.ProjectACL
     */
    public static boolean removePermission( String administrator, String adminPass,
                    String user, String password, String permission, ObjectId folderId )
        throws nlk.exception.AccessControlListXcp
    {
        ProjectACL projectACL               = null;
        Project project                     = null;
        ProjectAuthenticator projectAu      = null;
        // A missing project or any lookup failure leaves projectACL or projectAu null. That case
        // is reported through the AccessControlListXcp below, not as a false return.
        try{
            project     = ProjectManager.getProject( folderId );
            projectACL  = project.getThisProjectACLRef();
            projectAu   = project.getProjectAuthenticator();
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
        if( projectACL != null && projectAu != null ) {
            // Both accounts must authenticate against this project; admin is then passed as the
            // caller of each ACL change.
            PrincipalImpl admin   = projectAu.getValidPrincipal( administrator, adminPass );
            PrincipalImpl target  = projectAu.getValidPrincipal( user, password );
            // Bad credentials throw, while failures during the ACL change return false below.
            if( admin == null )
                throw new nlk.exception.AccessControlListXcp( "administrator does not exists" );
            if( target == null )
                throw new nlk.exception.AccessControlListXcp( "target does not exists" );
            PermissionImpl perm   = new PermissionImpl( permission );
            try {
                // The cast requires the stored entry to be an AclEntryImpl. A ClassCastException
                // or a null entry lands in the catch below and returns false.
                final AclEntryImpl entry = (AclEntryImpl) projectACL.getEntry( admin, target, true );
                entry.removePermission( perm );
                //replace the stored entry with the changed one
                projectACL.removeEntry( admin, entry );
                projectACL.addEntry( admin, entry );
                // Persisting comes only after the entry is back in the ACL, so it sees the changed
                // permissions.
                persist( folderId, projectACL);
            }
            catch( Throwable t ){
                t.printStackTrace();
		System.out.println("Problem in ACL");
                return false;
            }
            return true;
        }else{
            throw new nlk.exception.AccessControlListXcp( "Unable to obtain ACL info for the folder" );
        }
    }

    /**
     * add permission to the ACL entry of a user.
     *
     * @param administrator administrator name (login name)
     * @param adminPass password
     * @param user user name (login name)
     * @param password password
     * @param permission permission in string
     * @param folderId folder ID
     * @return true if successful
     * @exception nlk.exception.AccessControlListXcp ACL exception
     * @see #checkAdministrator
     */
    public static boolean addPermission( String administrator, String adminPass,
                    String user, String password, String permission, ObjectId folderId )
        throws nlk.exception.AccessControlListXcp
    {
        ProjectACL projectACL           = null;
        Project project                 = null;
        ProjectAuthenticator projectAu  = null;
        try{
            project     = ProjectManager.getProject(folderId);
            projectACL  = project.getThisProjectACLRef();
            projectAu   = project.getProjectAuthenticator();
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
        if( projectACL != null && projectAu != null ) {
            PrincipalImpl admin   = projectAu.getValidPrincipal( administrator, adminPass );
            PrincipalImpl target  = projectAu.getValidPrincipal( user, password );
            if( admin == null )
                throw new nlk.exception.AccessControlListXcp( "administrator does not exists" );
            if( target == null )
                throw new nlk.exception.AccessControlListXcp( "target does not exists" );
            // This mirrors removePermission and fetches the entry with the same flag, true, so
            // both methods act on the same entry.
            PermissionImpl perm = new PermissionImpl( permission );
            try {
                final AclEntryImpl entry = (AclEntryImpl) projectACL.getEntry( admin, target, true );
                entry.addPermission( perm );
                //replace the stored entry with the changed one
                projectACL.removeEntry( admin, entry );
                projectACL.addEntry( admin, entry );
                persist( folderId, projectACL);
            }
            catch( Throwable t ){
                // Unlike removePermission, the failure is not logged; only false reaches the
                // caller.
                return false;
            }
            return true;
        }else{
            throw new nlk.exception.AccessControlListXcp( "Unable to obtain ACL info for the folder" );
        }
    }

    /**
     * Add a user as owner (administrator) of the ACL.
     *
     * @param administrator administrator name (login name)
     * @param adminPass password
     * @param user user name (login name)
     * @param password password
     * @param folderId folder ID
     * @return true if successful
     * @exception nlk.exception.AccessControlListXcp ACL exception
     */
    public static boolean addAdministrator( String administrator, String adminPass, String user, String password, ObjectId folderId )
        throws nlk.exception.AccessControlListXcp
    {
        ProjectACL projectACL           = null;
        Project project                 = null;
        ProjectAuthenticator projectAu  = null;
        try{
            project     = ProjectManager.getProject( folderId );
            projectACL  = project.getThisProjectACLRef();
            projectAu   = project.getProjectAuthenticator();
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
        if( projectACL != null && projectAu != null ) {
            PrincipalImpl admin = projectAu.getValidPrincipal( administrator, adminPass );
            PrincipalImpl target = projectAu.getValidPrincipal( user, password );
            if( admin == null )
                throw new nlk.exception.AccessControlListXcp( "administrator does not exists" );
            if( target == null )
                throw new nlk.exception.AccessControlListXcp( "target does not exists" );
            try {
                // This records ownership through addOwner, whereas the check methods in this class
                // look for an "admin" permission instead.
                projectACL.addOwner( admin, target );
                persist( folderId, projectACL );
            }
            catch( Throwable t ) {
                t.printStackTrace();
                return false;
            }
            return true;
        }else{
            throw new nlk.exception.AccessControlListXcp( "Unable to obtain ACL info for the folder" );
        }
    }

    /**
     * @param administrator administrator name (login name)
     * @param adminPass password
     * @param user user name (login name)
     * @param password password
     * @param folderId folder ID
     * @return true if successful
     * @exception nlk.exception.AccessControlListXcp ACL exception
     */
    public static boolean removeAdministrator( String administrator, String adminPass, String user,
                    String password, ObjectId folderId )
        throws nlk.exception.AccessControlListXcp
    {
        ProjectACL projectACL               = null;
        Project project                     = null;
        ProjectAuthenticator projectAu      = null;
        try{
            project     = ProjectManager.getProject(folderId);
            projectACL  = project.getThisProjectACLRef();
            projectAu   = project.getProjectAuthenticator();
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
        if( projectACL != null && projectAu != null ) {
            PrincipalImpl admin = projectAu.getValidPrincipal( administrator, adminPass );
            PrincipalImpl target = projectAu.getValidPrincipal( user, password );
            if( admin == null )
                throw new nlk.exception.AccessControlListXcp( "administrator does not exists" );
            if( target == null )
                throw new nlk.exception.AccessControlListXcp( "target does not exists" );
            try{
                // Reverses addAdministrator. Any failure from deleteOwner or persist is logged and
                // returns false.
                projectACL.deleteOwner( admin, target );
                persist( folderId, projectACL );
            }
            catch( Throwable t ) {
                t.printStackTrace();
                return false;
            }
            return true;
        }else{
            throw new nlk.exception.AccessControlListXcp( "Unable to obtain ACL info for the folder" );
        }
    }

    /**
     * Check to see if the list of <i>accounts</i> contains a valid administrator.
     * This is searched and check through project parent tree.
     *
     * @param accounts set of user/password. Cannot be null
     * @param folderId folder that we want to look into
     * @return the matching administrator Principal object, or null if none
     * @exception NullPointerException one of accounts or folderId is null
     * @see #checkPermission
     */
    public static Principal checkAdministrator( Vector accounts, ObjectId folderId ) {
        if( accounts == null )
            throw new NullPointerException( "accounts" );
        if( folderId == null )
            throw new NullPointerException( "folderId" );
        // Only the "admin" permission counts here; every other permission is ignored.
        final PermissionImpl perm   = new PermissionImpl( "admin" );
        try{
            Vector path = null;
            ProjectACL projectACL = null;
            try {
                //get the path as it now stands
                path = PrivServer.getPrivServer().getFolderIdPathToResource (
                        folderId, //the folder
                        folderId );  //the resource
            }catch( Throwable t ) {
                t.printStackTrace();
                path = new Vector();
            }
            // Unlike checkPermission, this walk does not stop at an ACL that declines to inherit
            // from its parent; every element of the path is examined.
            for( int i = 0, pathLen = path.size(); i < pathLen; i++ ) {
                Project project = null;
                try{
                    project     = ProjectManager.getProject( (ObjectId) path.elementAt( i ) );
                    projectACL  = project.getThisProjectACLRef();
                }
                catch( Throwable t ) {
                    t.printStackTrace();
                }
                // project is tested as well because it is dereferenced for its authenticator.
                if( project != null && projectACL != null ) {
                    Enumeration users = project.getProjectAuthenticator().getValidPrincipals( accounts ).elements();
                    while( users.hasMoreElements() ) {
                        PrincipalImpl target = (PrincipalImpl) users.nextElement();
                        Enumeration en = projectACL.getPermissions( target );
                        while( en.hasMoreElements() ) {
                            Permission existingPerm = (Permission) en.nextElement();
                            if( existingPerm.equals( perm ) )
                                return target;
                        }
                    }
                }
            }
        }
        catch( Throwable t ) {
            // Any failure yields null, the same result as finding no administrator.
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Check if this principal is administrator (admin permission exists).
     *
     * @param target target principal
     * @param folderId folder to look into
     * @return target back if target is an administrator, otherwise null
     */
    public static Principal checkAdministrator( Principal target, ObjectId folderId ) {
        final String funcname = "CmapACLManager::checkAdministrator: ";
        ProjectACL pACL = null;
        final PermissionImpl perm = new PermissionImpl( "admin" );
        try {
            // Only the folder's own ACL is consulted, fetched from the server rather than through
            // ProjectManager. No parent path is walked, so inheritance plays no part.
            pACL = PrivServer.getPrivServer().getProjectACL( folderId );
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
        // An ACL that cannot be fetched means the principal is not treated as an administrator.
        if( pACL == null )
            return null;
        // target is used as given; it is not authenticated against any password here.
        Enumeration en = pACL.getPermissions( target );
        while( en.hasMoreElements() ) {
            Permission existingPerm = (Permission) en.nextElement();
            if( existingPerm.equals( perm ) )
                return target;
        }
        return null;
    }

    /**
     * Add a principal (user) into the ACL.
     *
     * @param administrator administrator name (login name)
     * @param adminPass password
     * @param user user name (login name)
     * @param password password
     * @param folderId folder ID
     *
     * @return false if not added correctly (no entry or if entry already exists)
     * @exception nlk.exception.AccessControlListXcp ACL exception
     */
    public static boolean addPrincipal(String administrator, String adminPass, String user,
            String password, ObjectId folderId) throws nlk.exception.AccessControlListXcp
    {
        ProjectACL projectACL           = null;
        Project project                 = null;
        ProjectAuthenticator projectAu  = null;
        try{
            project     = ProjectManager.getProject(folderId);
            projectACL  = project.getThisProjectACLRef();
            projectAu   = project.getProjectAuthenticator();
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
        if( projectACL != null && projectAu != null ) {
            PrincipalImpl admin     = projectAu.getValidPrincipal( administrator, adminPass );
            PrincipalImpl target    = projectAu.getValidPrincipal( user, password );
            if( admin == null )
                throw new nlk.exception.AccessControlListXcp( "administrator does not exists" );
            if( target == null )
                throw new nlk.exception.AccessControlListXcp( "target does not exists" );
            try{
                // An existing entry under either flag value counts as already present. A second
                // call for the same user therefore returns false instead of adding a duplicate.
                if( projectACL.getEntry( admin, target, false ) == null && projectACL.getEntry( admin, target, true ) == null ){
                    // The new entry carries the principal only, with no permissions; addPermission
                    // grants them.
                    final AclEntryImpl entry = new AclEntryImpl();
                    entry.setPrincipal( target );
                    projectACL.addEntry( admin, entry );
                    persist( folderId, projectACL );
                    return true;
                }else
                    return false;
            }catch( Throwable t ) {
                // Any failure while adding or persisting returns false without logging.
                return false;
            }
        }else{
            throw new nlk.exception.AccessControlListXcp( "Unable to obtain ACL info for the folder" );
        }
    }

    /**
     * This would entirely remove a principal info in regarding to folder/resource.
     *
     * @param administrator administrator name (login name)
     * @param adminPass password
     * @param user user name (login name)
     * @param password password
     * @param folderId folder ID
     * @return true if  everything goes well
     * @exception nlk.exception.AccessControlListXcp ACL exception
     * @see nlk.exception.AccessControlListXcp
     */
    public static boolean removePrincipal( String administrator, String adminPass, String user,
                String password, ObjectId folderId ) throws nlk.exception.AccessControlListXcp {

        ProjectACL projectACL           = null;
        Project project                 = null;
        ProjectAuthenticator projectAu  = null;
        try{
            project     = ProjectManager.getProject(folderId);
            projectACL  = project.getThisProjectACLRef();
            projectAu   = project.getProjectAuthenticator();
        }catch( Throwable t ) {
            t.printStackTrace();
        }
        if( projectACL != null && projectAu != null ){
            PrincipalImpl admin     = projectAu.getValidPrincipal( administrator, adminPass );
            PrincipalImpl target    = projectAu.getValidPrincipal( user, password );
            if( admin == null )
                throw new nlk.exception.AccessControlListXcp( "administrator does not exists" );
            if( target == null )
                throw new nlk.exception.AccessControlListXcp( "target does not exists" );
            try{
                // Entries under both flag values are removed. A user with neither entry still gets
                // true, so repeating the call also returns true.
                AclEntry eP = projectACL.getEntry( admin, target, true );
                AclEntry eN = projectACL.getEntry( admin, target, false );
                if( eP != null )
                    projectACL.removeEntry( admin, eP );
                if( eN != null )
                    projectACL.removeEntry( admin, eN );
                persist( folderId, projectACL );
                return true;
            }
            catch( Throwable t ){
                return false;
            }
        }else{
            throw new nlk.exception.AccessControlListXcp( "Unable to obtain ACL info for the folder" );
        }
    }

    /**
     * Check whether the administrator is allowed to remove the ACL (is an owner of it).
     *
     * @param administrator  administrator name (login name)
     * @param adminPass password
     * @param folderId folder ID
     * @return true if the administrator is an owner of the ACL
     * @exception nlk.exception.AccessControlListXcp ACL exception
     */
    public static boolean removeACL(String administrator, String adminPass, ObjectId folderId) throws nlk.exception.AccessControlListXcp {
        ProjectACL projectACL           = null;
        Project project                 = null;
        ProjectAuthenticator projectAu  = null;
        try{
            project     = ProjectManager.getProject(folderId);
            projectACL  = project.getThisProjectACLRef();
            projectAu   = project.getProjectAuthenticator();
        }
        catch( Throwable t ) {
            t.printStackTrace();
        }
        if( projectACL != null && projectAu != null ) {
            // Nothing is removed here; the result only tells whether the credentials belong to an
            // owner of this folder's ACL. admin is null when the credentials do not validate and
            // is passed to isOwner as is.
            PrincipalImpl admin = projectAu.getValidPrincipal( administrator, adminPass );
            if( projectACL == null )
                return true;
            else if( projectACL.isOwner(admin) )
                return true;
            else
                return false;
        }else{
            throw new nlk.exception.AccessControlListXcp( "Unable to obtain ACL info for the folder" );
        }
    }

    /**
     * This would check to see if the accountsList applies to an authorized Administrator.
     * If the "client.id" application setting exists, an "admin" principal is returned directly.
     *
     * @param userId user id on the administrator account
     * @param password password (clear text) on the administrator account
     * @param accountsList list of additional account info. Cannot be null
     * @param folderId folder ID
     * @return Administrator Principal
     * @exception nlk.exception.resio.ResioXcp IO exception
     * @exception NullPointerException userId, password, accountsList or folderId is null
     */
    public static Principal checkAdministratorServerOnly(String userId, String password, Vector accountsList, ObjectId folderId)
        throws nlk.exception.resio.ResioXcp
    {
        if( userId == null )
            throw new NullPointerException( "userId" );
        if( password == null )
            throw new NullPointerException( "password" );
        if( accountsList == null )
            throw new NullPointerException( "accountsList" );
        if( folderId == null )
            throw new NullPointerException( "folderId" );
        // Tested after the argument checks so nulls still throw. When "client.id" is set, a fresh
        // "admin" principal is returned without looking at the credentials or the folder.
        if( _clientIdKeyExists )
            return new PrincipalImpl( "admin" );
        // The explicit credentials become a two-element Vector (user id, password) and go first,
        // ahead of accountsList.
        final Vector accountPassword = new Vector();
        accountPassword.addElement( userId );
        accountPassword.addElement( password );
        // Capacity is one more than accountsList, so for example 3 extra accounts plus the
        // explicit one fit in 4 slots without growing.
        final Vector allAccounts = new Vector( accountsList.size() + 1 );
        allAccounts.addElement( accountPassword );
        allAccounts.addAll( accountsList );
        return checkAdministratorServerOnly( allAccounts, folderId );
    }

    /**
     * This would check to see if the vector applies to an authorized Administrator.
     * If the "client.id" application setting exists, an "admin" principal is returned directly.
     *
     * @param accountsList list of account info
     * @param folderId folder ID
     * @return Administrator Principal
     * @exception nlk.exception.resio.ResioXcp IO exception, or no administrator found
     * @exception NullPointerException accountsList or folderId is null
     */
    public static Principal checkAdministratorServerOnly( Vector accountsList, ObjectId folderId )
        throws nlk.exception.resio.ResioXcp
    {
        if( accountsList == null )
            throw new NullPointerException( "accountsList" );
        if( folderId == null )
            throw new NullPointerException( "folderId" );

        if( _clientIdKeyExists )
            return new PrincipalImpl( "admin" );

        // Called only for its failures: a project that cannot be loaded fails here, whereas
        // checkAdministrator would swallow the failure and return null.
        ProjectManager.getProject( folderId ).getThisProjectACLRef();
        try{
            final Principal p = checkAdministrator( accountsList, folderId );
            if( p == null )
                throw new nlk.exception.resio.ResioXcp( 55,
                    _privServer.getServerId(), folderId, "admin" );
            return p;
        }catch( Exception xcp ) {
            // Every exception from the check, including the one thrown just above for a null
            // result, leaves as the same ResioXcp 55 naming "admin". The caller cannot tell a
            // lookup failure from a missing administrator.
            throw new nlk.exception.resio.ResioXcp( 55,
                    _privServer.getServerId(), folderId, "admin" );
        }
    }

    /** Check the authorization against a user/password and permission,
     * if not permission check for administrator permission command. This overloaded method appends userid/password
     * with accountsList to call {@link #checkAccessServerOnly(Vector,String,ObjectId)}.
     * If the "client.id" application setting exists, an "admin" principal is returned directly.
     * @param userId user id on the administrator account
     * @param password password (clear text) on the administrator account
     * @param accountsList list of additional account info. Cannot be null
     * @param permission matching permission command
     * @param folderId folder ID
     * @return the matching principal object. Never null; a ResioXcp is thrown instead
     * @exception nlk.exception.resio.ResioXcp IO exception
     * @exception NullPointerException one of the arguments are null
     * @see #checkAccessServerOnly(Vector,String,ObjectId)
     */
    public static Principal checkAccessServerOnly( String userId, String password, Vector accountsList, String permission, ObjectId folderId )
        throws nlk.exception.resio.ResioXcp
    {
        if( userId == null )
            throw new NullPointerException( "userId" );
        if( password == null )
            throw new NullPointerException( "password" );
        if( accountsList == null )
            throw new NullPointerException( "accountsList" );
        if( permission == null )
            throw new NullPointerException( "permission" );
        if( folderId == null )
            throw new NullPointerException( "folderId" );
        // As in checkAdministratorServerOnly, "client.id" bypasses every credential and folder
        // check.
        if( _clientIdKeyExists )
            return new PrincipalImpl( "admin" );
        //--
        final Vector accountPassword = new Vector();
        accountPassword.addElement( userId );
        accountPassword.addElement( password );
        //--
        final Vector allAccounts = new Vector( accountsList.size() + 1 );
        // The explicit credentials lead the combined list in the same two-element form.
        allAccounts.addElement( accountPassword );
        allAccounts.addAll( accountsList );
        return checkAccessServerOnly( allAccounts, permission, folderId );
    }

    /**
     * Check the authorization against a user/password and permission,
     * if not permission check for administrator permission command. The permission is checked
     * along the chain of resources leading to the folder.
     * If the "client.id" application setting exists, an "admin" principal is returned directly.
     *
     * @param accountsList list of account info
     * @param permission matching permission command
     * @param folderId folder ID
     * @return the matching principal object. Never null; a ResioXcp is thrown instead
     * @exception nlk.exception.resio.ResioXcp IO exception
     * @exception NullPointerException one of accountsList, permission, or folderId are null
     */
    public static Principal checkAccessServerOnly( Vector accountsList, String permission, ObjectId folderId )
        throws nlk.exception.resio.ResioXcp
    {
        // Printed on every call before the argument checks, so even a call that then throws
        // NullPointerException logs the flag.
        System.out.println( "CmapACLManager::checkAccessServerOnly(2): _clientIdKeyExists == " + _clientIdKeyExists );
        if( accountsList == null )
            throw new NullPointerException( "accountsList" );
        if( permission == null )
            throw new NullPointerException( "permission" );
        if( folderId == null )
            throw new NullPointerException( "folderId" );
        //--
        if( _clientIdKeyExists )
            return new PrincipalImpl( "admin" );
        //--
        ProjectManager.getProject( folderId ).getThisProjectACLRef();
        //--
        Principal p = checkPermissionWithXcp( accountsList, permission, folderId );
        // checkPermissionWithXcp already accepts "admin" but stops at a non-inheriting ACL.
        // checkAdministrator walks the whole path, so an "admin" permission beyond that point
        // still grants access here.
        if( p == null )
            p = checkAdministrator( accountsList, folderId );
        // Never returns null: a denial is always this ResioXcp 55 carrying the requested
        // permission. Path lookup failures escape earlier from checkPermissionWithXcp with their
        // own ResioXcp.
        if( p == null )
            throw new nlk.exception.resio.ResioXcp( 55, _privServer.getServerId(), folderId, permission );
        return p;
    }

    //**************************************
    // Static
    //**************************************
    private static PrivServer _privServer           = PrivServer.getPrivServer();
    /**
     * Both statics are read once at class initialization, so a "client.id" setting added later is
     * never seen. _privServer supplies the server id for the ResioXcp 55 failures.
     */
    private static boolean _clientIdKeyExists       = PrivServer.getAppSettings() != null
        && PrivServer.getAppSettings().get( "client.id" ) != null;
}
