/*
 * Prepares a resource root folder and its project.idx so the server can start.
 * ensureRootFolderExists is the entry point and the other methods serve it. It creates the folder
 * if needed, restores project.idx from a temporary backup when only that exists, and loads or
 * builds the root ACL. It then merges admin accounts from the settings and saves the project. If
 * no admin can be set up, it deletes only what this call created and throws, or it logs a warning
 * and lets startup go on when everything already existed.
 */
package nlk.resio;

import edu.cyverix.utils.AppSettings;

import java.io.File;
import java.security.Principal;
import java.util.Vector;

import nlk.acl.PrincipalImpl;
import nlk.base.Authentication;
import nlk.base.ExtDate;
import nlk.base.Project;
import nlk.base.ProjectAclInfo;
import nlk.exception.resio.ResioXcp;

//For initial stuff. The goal is to get the resource folder setup.
//You should always call ensureRootFolderExists() first. This
//method will properly create both the folder and the project.idx file
//inside that folder.

public class InitUtils {

    /**
     * Steps run in a fixed order: folder, backup recovery, ACL load or creation, admin merge from
     * settings, then save or cleanup. Each later step depends on the flags and ACL the earlier
     * ones set. It throws ResioXcp when the folder cannot be made or when a newly created setup
     * ends with no admin; otherwise it returns normally, possibly after only a logged warning.
     */
    public static void ensureRootFolderExists (String rootFolderPath, AppSettings appSettings) throws ResioXcp
    {
        String funcname = "InitUtils::ensureRootFolderExists: ";

        //First see if a folder named rootFolderPath already exists. If not,
        //then create an empty folder in that location.

        Project project = null;
        ProjectAclInfo pai = null;
        // These flags record only what this call created, so the failure paths delete those items
        // and never remove a folder or project.idx that was already on disk.
        boolean createdRootFolder = false;
        boolean createdRootProject = false;

        if (folderExists(rootFolderPath) == false) {
            System.out.println(funcname+"Trying to create root folder "+rootFolderPath);
            if (createFolder(rootFolderPath) == false) {
                complain("Cannot start the CmapServer. Cannot create root folder "+rootFolderPath);
                throw new ResioXcp (10, "Could not create root folder "+rootFolderPath);
            }
            createdRootFolder = true;
        }
        else {
            System.out.println(funcname+"root folder "+rootFolderPath+" already exists. Don't have to create it.");
        }

        if (projectIdxExists (rootFolderPath) == false) {
            System.out.println(funcname+"project.idx does not already exist in root folder "+rootFolderPath);


            // The temporary path comes from ProjectManager.makeTmpProjectPath and the real one
            // from makeProjectPath; both are resolved to absolute paths only for the log messages.
            File backupProjectFile = new File (ProjectManager.makeTmpProjectPath (rootFolderPath));
            File realProjectFile   = new File (ProjectManager.makeProjectPath    (rootFolderPath));

            String backupProjectPath = backupProjectFile.getAbsolutePath();
            String realProjectPath   = realProjectFile.getAbsolutePath();


            if (backupProjectFile.exists() == true) {
                //Since project.idx does not exist, try to de-serialize the backup project file.
                //If successfull, then we will rename the backup to the real file.

                System.out.println(funcname+"But backup file "+backupProjectPath+" does exist.  Try to deserialize it.");
                Project tmpProject = null;
                Throwable throwable = null;

                // Catching Throwable means any failure, including errors, just leaves tmpProject
                // null; the throwable is kept only so it can be logged.
                try {
                    tmpProject = ProjectManager.defrostProjectFromPath (backupProjectPath);
                }
                catch (Throwable t) {
                    throwable = t;
                }

                if (tmpProject == null) {
                    System.out.println(funcname+"Failed to defrost backup Project file "+backupProjectPath+" exception == "+throwable);
                }
                else {
                    System.out.println(funcname+"Successfully defrosted backup Project file "+backupProjectPath);
                    // The backup is renamed only after it deserializes, so an unreadable backup
                    // never becomes project.idx. A failed rename is only logged, and the check
                    // that follows then treats the folder as having no project.
                    if (backupProjectFile.renameTo (realProjectFile) == true) {
                        System.out.println(funcname+"Successfully renamed "+backupProjectPath+" to "+realProjectPath);
                    }
                    else {
                        System.out.println(funcname+"Failed to rename "+backupProjectPath+" to "+realProjectPath);
                    }
                }
            }
        }

        // Checked again because the rename above may have just created project.idx.
        if (projectIdxExists (rootFolderPath) == true) {
            project = ProjectManager.getProjectFromFolder (rootFolderPath);
            pai = project.getProjectAclInfo();
        }
        else {
            // No project file exists, so a fresh empty root ACL is used and project stays null;
            // that null later triggers building and saving a new Project.
            createdRootProject = true;
            pai = ProjectAclInfo.createEmptyRootProjectAclInfo();
        }

        // A null ACL can only come from a loaded project here. The folder is removed only when
        // this call made it.
        if (pai == null) {
            if (createdRootFolder == true) {
                if (deleteFolder (rootFolderPath) == false) {
                    System.out.println(funcname+"Error: We just created the root folder "+rootFolderPath+" but now we cannot delete it.");
                }
            }
            complain ("Cannot start the CmapServer. Cannot create file "+rootFolderPath+File.separator+"project.idx");
            //If we cannot create the project.idx, then we cannot start.
            throw new ResioXcp(ResioXcp.CREATE_FOLDER_FAILED, "Could not create root folder "+rootFolderPath);
        }

        if (projectIdxExists (rootFolderPath) == true) {
            System.out.println(funcname+"project.idx in root folder "+rootFolderPath+" already exists. Don't have to create it.");
        }
        else {
            System.out.println(funcname+"We will eventually be creating the project.idx in root folder "+rootFolderPath);
        }

        ResioXcp xcp = null;

		// Config admins are merged when the ACL has no admins, and on every start when the
		// settings are CMapServerSettings, even if admins already exist. A failure is kept in xcp,
		// not thrown, so the cleanup logic below can decide what to do.
		if (pai.getNumberOfAdminPrincipals() == 0 || appSettings instanceof CMapServerSettings) {
            //Add the admin accounts specified in the config file to the root folder.

            try {
                System.out.println(funcname+"Before calling addExtraAdminEntriesFromConfigFile, pai.getNumberOfAdminPrincipals() == "+pai.getNumberOfAdminPrincipals());

                addExtraAdminEntriesFromConfigFile (pai, appSettings);

                System.out.println(funcname+"addExtraAdminEntriesFromConfigFile returned.");

                if (pai.getNumberOfAdminPrincipals() == 0) {
                    System.out.println(funcname+"But still pai.getNumberOfAdminPrincipals() == 0");
                }
                else {
                    System.out.println(funcname+"And now pai.getNumberOfAdminPrincipals() == "+pai.getNumberOfAdminPrincipals());
                }
            }
            catch (ResioXcp rxcp) {
                xcp = rxcp;
                xcp.printStackTrace();
            }
        }

        //If xcp is not null now, then we had problems adding extra admin accounts to the root folder.

        if (xcp == null && pai.getNumberOfAdminPrincipals() == 0) {
            // Having zero admins after the merge step is treated as a failure even when no
            // exception was raised.
            xcp = new ResioXcp (10, "There are no permissions in the root folder.");
        }

        // Saving happens only with at least one admin and no merge error; every other case goes to
        // the cleanup branch.
        if (xcp == null && pai.getNumberOfAdminPrincipals() > 0) {
            if (project == null) {
                //project is only null if there was no project.idx in the root folder

                //Now we must add the standard account permissions of 'read' and
                //'add folder' for guest and directory_guest.

                if (Authentication.modeSupported(Authentication.AUTHENTICATION_STANDARD)) {
                    // In standard mode guest gets read and add_folder. Otherwise guest gets only
                    // read, and directory_guest gets read and add_folder. An entry that already
                    // exists is left unchanged.
                    Vector v = pai.getPermissionsForEntry("guest");
                    if (v == null) {
                        System.out.println(funcname+"Adding read permission for guest");
                        Vector stdGuestPerms = new Vector();
                        stdGuestPerms.addElement ("read");
						stdGuestPerms.addElement ("add_folder");
                        pai.addEntry ("guest", "guest", stdGuestPerms);
                    }
                }
                else {
                    Vector v = pai.getPermissionsForEntry ("guest");
                    if (v == null) {
                        System.out.println(funcname+"Adding read permission for guest");
                        Vector stdGuestPerms = new Vector();
                        stdGuestPerms.addElement ("read");
                        pai.addEntry ("guest", "guest", stdGuestPerms);
                    }
                    Vector v1 = pai.getPermissionsForEntry ("directory_guest");
                    if (v1 == null) {
                        System.out.println(funcname+"Adding read and add_folder permission for directory_guest");
                        Vector ldapGuestPerms = new Vector();
                        ldapGuestPerms.addElement ("read");
                        ldapGuestPerms.addElement ("add_folder");
                        pai.addEntry ("directory_guest", "directory_guest", ldapGuestPerms);
                    }
                }

                // The project takes the last path segment as its name, so a root folder path of
                // /data/root gives the name root.
                File dir = new File (rootFolderPath);
                String projectName = dir.getName();
                project = new Project (projectName, "An artificially created project.", "unknown", "unknown", new ExtDate(), pai);
            }
            System.out.println(funcname+"Calling saveProject for folder path "+rootFolderPath);
            // For a loaded project this writes back the ACL after the admin merge; for a new one
            // it creates project.idx for the first time.
            ProjectManager.saveProject (rootFolderPath, project, true);
        }
        else {
            // Reached when the merge threw or left zero admins.
            System.out.println(funcname+"pai.getNumberOfAdminPrincipals() == "+pai.getNumberOfAdminPrincipals());

            //Now we have problems: there are no admin accounts in the project,
            //or adding them failed.

            //Before quiting, clean up the files we created.

            if (createdRootProject == true)
                deleteProjectIdx (rootFolderPath);
            // project.idx is removed before the folder because deleteFolder can only remove an
            // empty directory. Neither delete result is checked.
            if (createdRootFolder == true)
                deleteFolder     (rootFolderPath);

            // A setup this call created is rolled back and startup fails. For example, with a
            // newly created folder and no admin account in the settings, both flags are set,
            // admins are 0, and the generic ADMIN exception is thrown.
            if (createdRootFolder == true || createdRootProject == true) {
                if (pai.getNumberOfAdminPrincipals() == 0)
                    complain ("Cannot start the CmapServer. There are no Admin accounts in the root folder.");
                else
                    complain ("Cannot start the CmapServer. " + xcp.getMessage());
				// The merge exception is rethrown when there was one, so its code reaches the
				// caller; otherwise a generic exception with code 10 reports the missing admin.
				if (xcp != null)
					throw xcp;
				else
					throw new ResioXcp (10, "Could not create an ADMIN account in the root folder " + rootFolderPath);
            }
            else {
                //Since we are not creating the root folder or project.idx, we will allow the
                //server to start up, passing on the contents of the xcp exception message if non-null.

                complain ("Starting the CmapServer, even though we have experienced some problems."+(xcp != null && xcp.getMessage() != null ? (" "+xcp.getMessage()) : " "));
            }
        }
    }


    //Utility methods.

    public static boolean folderExists (String folderPath) {
        // Returns false for a path that exists but is a regular file, which makes the caller try
        // to create the folder.
        File f = new File (folderPath);
        return f.exists() && f.isDirectory();
    }

    /**
     * Looks for a regular file named project.idx directly inside folderPath, so /data/root gives
     * /data/root/project.idx; a directory with that name does not count.
     */
    public static boolean projectIdxExists (String folderPath) {
        File f = new File (folderPath+File.separator+"project.idx");
        return f.exists() && f.isDirectory() == false;
    }

    /**
     * mkdirs also creates any missing parent folders, and it returns false if the folder already
     * exists or cannot be made.
     */
    public static boolean createFolder (String folderPath) {
        //assumes folderPath does not exist.

        File f = new File (folderPath);
        return f.mkdirs();
    }

    /**
     * Builds a Project with an empty root ACL named after the folder and saves it through
     * ProjectManager. The saved Project is returned, and any ResioXcp from the save reaches the
     * caller.
     */
    public static Project createEmptyProjectIdx (String folderPath) throws ResioXcp {
        String funcname = "InitUtils::createEmptyProjectIdx: ";

        File dir = new File (folderPath);
        String projectName = dir.getName();
        new File (folderPath+File.separator+"project.idx");
        ProjectAclInfo pai = ProjectAclInfo.createEmptyRootProjectAclInfo();
        Project newProject = new Project (projectName, "An artificially created project.", "unknown", "unknown", new ExtDate(), pai);

        System.out.println(funcname+"Calling saveProject for folder path "+folderPath);

        ProjectManager.saveProject (folderPath, newProject, true);
        return newProject;
    }

    /**
     * All startup problems are reported only to standard output.
     */
    private static void complain (String str) {
        String funcname = "InitUtils::complain: ";
        System.out.println(funcname+str);
    }

    private static boolean deleteFolder (String folderPath) {
        //assumes that folderPath exists in the file system
        File f = new File (folderPath);
        return f.delete(); //if even one file exists in the folder, then delete() will fail and return false !!
    }

    private static boolean deleteProjectIdx (String folderPath) {
        //assumes that folderPath/project.idx exists in the file system
        File f = new File (folderPath+File.separator+"project.idx");
        return f.delete();
    }

    /**
     * Merges the standard account first and the LDAP account second. Both are given the single
     * admin permission and change pai in place. Only a non-access-denied ResioXcp from LDAP
     * authentication reaches the caller.
     */
    private static void addExtraAdminEntriesFromConfigFile (ProjectAclInfo pai, AppSettings appSettings) throws ResioXcp {
        String funcname = "InitUtils::addExtraAdminEntriesFromConfigFile: ";

        //The accounts from the config file are added when there are no admins yet,
        //or when the configured password was not already encrypted.

        Vector adminPerms = new Vector();
        adminPerms.addElement ("admin");

        boolean noAdmins = false;

        //Now deal with the standard authentication mode.

		noAdmins = pai.getNumberOfAdminPrincipals() == 0;
        // The standard account is applied when there are no admins yet or when wasAlreadyEncrypted
        // returns false for root.folder.password.
        boolean rootFolderPasswordAlreadyEncrypted = appSettings.wasAlreadyEncrypted ("root.folder.password");
        if (noAdmins == true || rootFolderPasswordAlreadyEncrypted == false) {
            String stdAdminAcct = (String) appSettings.get ("root.folder.account");
            String stdAdminPwd  = (String) appSettings.get ("root.folder.password");

			System.out.println(funcname+"value for key root.folder.account == "+stdAdminAcct);

            // The account, the password and standard authentication mode are all required; if any
            // one is missing, the ACL is left unchanged.
            if (stdAdminAcct  != null && stdAdminPwd != null && Authentication.modeSupported (Authentication.AUTHENTICATION_STANDARD)) {
                //The values in the config file will always override whatever is in the resource folder.
                System.out.println(funcname+"Standard Authentication is enabled, so we will remove account '"+stdAdminAcct+"' if it exists and then re-add it with ADMIN perms and with the new password.");
                PrincipalImpl stdPrincipal = new PrincipalImpl (stdAdminAcct);
                // The entry is removed before it is added, so the password and permissions from
                // the settings replace any existing entry for that account.
                pai.removeEntry (stdPrincipal);
                pai.addEntry (stdAdminAcct, stdAdminPwd, adminPerms);

                Vector v = pai.getPermissionsForEntry (stdAdminAcct);

                if (v != null && ProjectAclInfo.hasAdmin (v))
                    System.out.println(funcname+"Successfully added Standard account '"+stdAdminAcct+"' with ADMIN permissions to the root folder.");
                else
                    System.out.println(funcname+"Tried to add Standard account '"+stdAdminAcct+"' with ADMIN permissions to the root folder.\nBut when we called pai.getPermissions(new PrincipalImpl ("+stdAdminAcct+")), we got "+v);
            }
        }

        // Recounted after the standard step, so a standard admin added above can skip the LDAP
        // step unless the LDAP password was not already encrypted.
        noAdmins = pai.getNumberOfAdminPrincipals() == 0;
        boolean rootFolderLDAPPasswordAlreadyEncrypted = appSettings.wasAlreadyEncrypted ("ldap.root.folder.password");

        System.out.println(funcname+"rootFolderLDAPPasswordAlreadyEncrypted == "+rootFolderLDAPPasswordAlreadyEncrypted);

        if (noAdmins == true || rootFolderLDAPPasswordAlreadyEncrypted == false) {
            String ldapAdminAcct = (String) appSettings.get ("ldap.root.folder.account");
            String ldapAdminPwd  = (String) appSettings.get ("ldap.root.folder.password");
            boolean ldapAuthenticationSupported = Authentication.modeSupported (Authentication.AUTHENTICATION_LDAP);

            // The LDAP password is logged only as <set> or null, never its value.
            System.out.println(funcname+"ldapAdminAcct == "+ldapAdminAcct+" ldapAdminPwd == "+(ldapAdminPwd != null ? "<set>" : null)+" ldapAuthenticationSupported == "+ldapAuthenticationSupported);

            if (ldapAdminAcct != null && ldapAdminPwd != null && Authentication.modeSupported (Authentication.AUTHENTICATION_LDAP)) {
                //Now we call the Authentication static lookup to verify that ldapAdminAcct is a legitimate user !

                System.out.println(funcname+"LDAP Authentication is enabled, so if account '"+ldapAdminAcct+"' is not already in the root folder, we will add it with ADMIN permissions. But first we must authenticate '"+ldapAdminAcct+"' with the LDAP directory.");

                Principal ldapPrincipal = null;

                try {
                    // The LDAP account must authenticate against the directory before it is added,
                    // and the returned Principal, not the configured name, becomes the entry.
                    ldapPrincipal = Authentication.authenticateUser (ldapAdminAcct, ldapAdminPwd);
                }
                catch (Exception xcp) {
                    System.out.println(funcname+"LDAP authentication failed for user "+ldapAdminAcct);

                    // An access-denied ResioXcp and any non-ResioXcp exception are swallowed and
                    // leave ldapPrincipal null. Every other ResioXcp is rethrown and stops the
                    // whole merge.
                    if (xcp instanceof ResioXcp) {
                        if (((ResioXcp)xcp).getCode() != ResioXcp.ACCESS_DENIED) {
                            System.out.println(funcname+"xcp == "+xcp+" and error code "+((ResioXcp)xcp).getCode());
                            throw (ResioXcp)xcp;
                        }
                    }
                    else {
                        xcp.printStackTrace();
                    }
                }

                // When authentication failed, nothing is added for LDAP. The caller then sees
                // whatever admin count the standard step left.
                if (ldapPrincipal != null) {
                    System.out.println(funcname+"Successfully authenticated '"+ldapAdminAcct+"' with the LDAP directory. It returned ldapPrincipal "+ldapPrincipal);
                    System.out.println(funcname+"We will remove ldapPrincipal'"+ldapPrincipal+"' if it is there, and then we will re-add it with ADMIN permissions.");

                    // As with the standard account, any old entry is removed first so the
                    // permissions are reset to exactly the admin permission.
                    pai.removeEntry (ldapPrincipal);
                    pai.addEntry (ldapPrincipal, adminPerms);

                    Vector v = pai.getPermissionsForEntry (ldapPrincipal);

                    if (v != null && ProjectAclInfo.hasAdmin (v))
                        System.out.println(funcname+"Successfully added ldapPrincipal '"+ldapPrincipal+"' with ADMIN permissions to the root folder.");
                    else
                        System.out.println(funcname+"Tried to add LDAP account '"+ldapPrincipal+"' with ADMIN permissions to the root folder.\nBut when we called pai.getPermissionsForEntry("+ldapPrincipal+")), we got "+v);
                }
            }
        }
    }
}
