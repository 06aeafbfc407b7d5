/*
 * Command-line diagnostic that loads a project folder through
 * ProjectManager.defrostProjectStandalone and prints what it finds to standard output. It prints
 * the folder's access information and accounts, then each resource it contains. main parses the
 * arguments and calls defrostProject at indent 0. defrostProject calls the print helpers and, when
 * the shared static _recursive flag is set, calls itself for each resource that is a directory,
 * adding 5 to the indent at each level. All indentation is done by indexing the shared indents
 * table.
 */
package nlk.resio;

import edu.cyverix.utils.Exiting;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Vector;

import nlk.base.AccountPassword;
import nlk.base.ExtHashtable;
import nlk.base.MIMEType;
import nlk.base.Project;
import nlk.base.ProjectACL;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;

import us.quadenia.security.acl.AclEntry;
import us.quadenia.security.acl.Permission;

public class DefrostProject
{
  public static void main (String[] args) throws Exception
  {
    if (args.length == 0){
      Exiting.exitWithMessage ("Usage: java DefrostProject [-r] <folder>");
    }
    String folderPath = args[0];
    // One argument is the folder itself. With two, recursion is switched on, and when the first is
    // "-r" the second is taken as the folder; e.g. "-r proj" defrosts proj and every nested
    // project folder under it.
    if (args.length == 1){
      defrostProject (folderPath, 0);
    } else if (args.length == 2){
      _recursive = true;
      if (args[0].equals ("-r")){
        folderPath = args[1];
      }
      defrostProject (folderPath, 0);
    } else {
      Exiting.exitWithMessage ("Usage: java DefrostProject <folder>");
    }
  }

  /**
   * Prints one project folder. numIndents is 0 only for the folder named on the command line and
   * is also the base index into indents. Nested calls pass numIndents + 5, and printAccounts and
   * printACL add another 5, so at nesting level d the largest index used is 5d + 10, which must
   * stay below the 65 entries of indents.
   */
  public static void defrostProject (String folderPath, int numIndents) throws Exception
  {
    Project project = ProjectManager.defrostProjectStandalone (folderPath);
    ResourceInfo resourceInfo = project.getResourceInfoRef ();
    System.out.println ("----------------------------------");

    /* Do this test only for the top level folder */
    if (numIndents == 0){
      printResourceInfo (resourceInfo, numIndents);
      String resourceName = resourceInfo.getResourceName ();
      // A name that is null, empty, or starts with '.' is reported as invalid; (char)7 is the
      // ASCII bell character, so the warning also beeps on a terminal. The null test must come
      // first so equals and charAt are never called on null, and the empty test keeps charAt(0)
      // from throwing.
      if (resourceName == null ||
          resourceName.equals ("") ||
          resourceName.charAt (0) == '.'){
        System.out.print (indents[numIndents+5]);
        System.out.println ((char)7 + "This is not a valid resource name.");
      }
      System.out.println ("project.getId() returns " + project.getId());
    }
    ProjectAclInfo pai = project.getProjectAclInfo ();
    // The default infos for arguments 1 and 2 are only printed next to pai for comparison; nothing
    // else in this method uses them.
    ProjectAclInfo pai1 = pai.getDefaultProjectAclInfo (1);
    ProjectAclInfo pai2 = pai.getDefaultProjectAclInfo (2);
    System.out.println ("ProjectAclInfo == " + pai);
    System.out.println ("Default ProjectAclInfo (1) == " + pai1);
    System.out.println ("Default ProjectAclInfo (2) == " + pai2);

    printPasswordRetrievalInfo (pai);

    ExtHashtable accounts = project.getAccounts ();
    printAccounts (accounts, numIndents + 5);

    ProjectACL acl = project.getThisProjectACLRef ();
    printACL (acl, numIndents + 5);

    project.getResourceInfoKeys ();

    Enumeration e = project.getResourceInfoRefs ();
    if (e.hasMoreElements ()){
      while (e.hasMoreElements ()){
        ResourceInfo ri = (ResourceInfo) e.nextElement ();
        String resourceName = ri.getResourceName ();
        // The resource's file path is built under the current folder, so in recursive mode a
        // directory resource is opened as a nested project folder.
        String filename = folderPath + File.separator + ri.getFilename ();
        // Every resource file goes through TestZipFileConstructor.processFile before its info is
        // printed; an exception from it leaves defrostProject, and in a nested call it is caught
        // by the parent's catch below.
        TestZipFileConstructor.processFile (filename);
        printResourceInfo (ri, numIndents + 5);
        // Resources with an invalid name are flagged and never recursed into, even when their file
        // is a directory.
        if (resourceName == null ||
            resourceName.equals ("") ||
            resourceName.charAt (0) == '.'){
          System.out.print (indents[numIndents+5]);
          System.out.println ((char)7 + "THIS IS NOT A VALID RESOURCE NAME.");
          System.out.print (indents[numIndents+5]);
          System.out.println ("---------------------------------");
        } else {
          System.out.print (indents[numIndents+5]);
          System.out.println ("---------------------------------");
          if (_recursive)
            if (new File (filename).isDirectory ()){
              try {
                // The subfolder is defrosted here only to compare its id with the resourceId
                // recorded in the parent; the recursive call below defrosts it again for the full
                // listing.
                Project subProject = ProjectManager.defrostProjectStandalone (filename);
                if (subProject.getId().equals (ri.getResourceId())){
                  System.out.print (indents[numIndents+5]);
                  System.out.println ("Project's Id " + subProject.getId () +
                                      " matches the resourceId in the ResourceInfo");
                } else {
                  System.out.println ("Its Id " + subProject.getId () +
                                      " doesn't match the resourceId in the ResourceInfo " +
                                      ri.getResourceId());
                }
                defrostProject (filename, numIndents + 5);
              } catch (Exception xcp){
                xcp.printStackTrace ();
              }
            }
        }
      } // end while
    } else {
      System.out.println ("There are no resources in this project.");
    }
    System.out.println ("----------------------------------");
  }

  /**
   * Prints only the keys of the account manager info table, one per line, between START and END
   * markers; an empty table prints nothing at all.
   */
  public static void printPasswordRetrievalInfo (ProjectAclInfo pai)
  {
    ExtHashtable acctMgrInfoTable = pai.getAccountManagerInfoTable ();
    Enumeration acctMgrInfoStrs = acctMgrInfoTable.keys ();
    if (acctMgrInfoStrs.hasMoreElements ()){
      System.out.println ("START Password Retrieval Info -----------------------------");
      while (acctMgrInfoStrs.hasMoreElements ()){
        String retrievalInfo = (String) acctMgrInfoStrs.nextElement ();
        System.out.println (retrievalInfo);
      }
      System.out.println ("END Password Retrieval Info -----------------------------");
    }
  }

  /**
   * Prints each account as userId=...:password=..., indented five columns more than the Accounts
   * header.
   */
  public static void printAccounts (ExtHashtable accounts, int numIndents)
  {
    System.out.print (indents[numIndents]);
    System.out.println ("Accounts");
    Enumeration users = accounts.keys ();
    if (users.hasMoreElements()){
      while (users.hasMoreElements()){
        String userId = (String) users.nextElement ();
        Object o = accounts.get (userId);
        AccountPassword ap = null;
        String password = null;
        // A value that is not an AccountPassword throws ClassCastException here; the Throwable is
        // printed and password stays null, which selects the message naming the value's actual
        // class. An AccountPassword whose _password is null also ends up in that branch.
        try {
          ap = (AccountPassword) o;
          password = ap._password;
        } catch (Throwable t){
          t.printStackTrace ();
        }
        System.out.print (indents[numIndents+5]);
        if (password != null){
          System.out.println ("userId=" + userId + ":password=" + password);
        } else {
          System.out.println ("For userId '" + userId +
                              "' could not cast class " + o.getClass().getName() +
                              " to an AccountPassword");
        }
      }
    } else {
      // Uses print without a newline; the println after the if ends the line in both branches.
      System.out.print ("NO ACCOUNTS!");
    }
    System.out.println ();
  }

  /**
   * Prints each ACL entry as the principal name followed by its permissions joined with '|'. For
   * example, an entry with two permissions prints name:A|B, and an entry with none prints name:NO
   * PERMISSIONS!.
   */
  public static void printACL (ProjectACL acl, int numIndents)
  {
    System.out.print (indents[numIndents]);
    System.out.println ("ACL Entries:");
    Enumeration en = acl.entries ();
    while (en.hasMoreElements ()){
      AclEntry aclEntry = (AclEntry)en.nextElement ();
      System.out.print (indents[numIndents+5]);
      System.out.print (aclEntry.getPrincipal().getName());
      System.out.print (":");
      Enumeration permissions = aclEntry.permissions ();
      if (permissions.hasMoreElements()){
        while (permissions.hasMoreElements()){
          Permission permission = (Permission)permissions.nextElement ();
          System.out.print (permission.toString ());
          // The separator is written only when another permission follows, so no '|' trails the
          // last one.
          if (permissions.hasMoreElements()){
            System.out.print ("|");
          }
        }
      } else {
        System.out.print ("NO PERMISSIONS!");
      }
      System.out.println ();
    }
  }

  public static void printResourceInfo (ResourceInfo resourceInfo, int numIndents)
  {
    System.out.print (indents[numIndents]);
    System.out.println ("ResourceId == " + resourceInfo.getResourceId());
    System.out.print (indents[numIndents]);
    System.out.println ("FolderId == " + resourceInfo.getCachedProjectId ());
    System.out.print (indents[numIndents]);
    System.out.println ("ServerId == " + resourceInfo.getCachedServerId ());
    System.out.print (indents[numIndents]);
    System.out.println ("ResourceInfoId == " + resourceInfo.getId());
    // The alias MIME type is stored under ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY, and its line is
    // printed only when get returns non-null.
    MIMEType aliasMimeType = (MIMEType) resourceInfo.get (ResourceInfo.ALIAS_TARGET_MIMETYPE_KEY);
    if (aliasMimeType != null){
      System.out.print (indents[numIndents]);
      System.out.println ("Alias target mimeType == " + aliasMimeType);
    }
    System.out.print (indents[numIndents]);
    System.out.println ("ResourceSize == " + resourceInfo.getResourceSize());
    // Each timestamp is printed twice: once through this pattern, which ends with the numeric zone
    // offset from Z, and once with its own toString, so both forms can be compared.
    SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd:HH:mm:ssZ");
    String sTmp = null;
    sTmp = sdf.format (resourceInfo.getTimeResourceAddedRef());
    System.out.print (indents[numIndents]);
    System.out.println ("TimeResourceAdded == " + sTmp);
    System.out.print (indents[numIndents]);
    System.out.println ("TimeResourceAdded == " + resourceInfo.getTimeResourceAddedRef());
    System.out.print (indents[numIndents]);
    sTmp = sdf.format (resourceInfo.getTimeResourceModifiedRef());
    System.out.println ("TimeResourceModified == " + sTmp);
    System.out.print (indents[numIndents]);
    System.out.println ("TimeResourceModified == " + resourceInfo.getTimeResourceModifiedRef());
    System.out.println ("MIMEType == " + resourceInfo.getResourceMIMETypeRef());

    System.out.print (indents[numIndents]);
    // Walks ResourceInfo.getBaseKeys and prints only entries whose key and value are both Strings;
    // other key or value types and missing values are skipped, since null fails instanceof.
    Vector keys = ResourceInfo.getBaseKeys ();
    int nkeys = keys.size ();
    for (int i = 0; i < nkeys; i++){
      Object key = keys.elementAt (i);
      if (key instanceof String){
        Object object = resourceInfo.get ((String)key);
        if (object instanceof String){
          System.out.print (indents[numIndents]);
          System.out.println (key + " == " + (String)object);
        }
      }
    }
  }

  /**
   * Set by main only when two arguments are given, and read by every defrostProject call, nested
   * ones included.
   */
  private static boolean _recursive = false;

  /**
   * Entry i holds exactly i spaces, from 0 to 64, so indents[n] indents by n columns.
   */
  private static String[] indents =
  {"",
   " ",
   "  ",
   "   ",
   "    ",
   "     ",
   "      ",
   "       ",
   "        ",
   "         ",
   "          ",
   "           ",
   "            ",
   "             ",
   "              ",
   "               ",
   "                ",
   "                 ",
   "                  ",
   "                   ",
   "                    ",
   "                     ",
   "                      ",
   "                       ",
   "                        ",
   "                         ",
   "                          ",
   "                           ",
   "                            ",
   "                             ",
   "                              ",
   "                               ",
   "                                ",
   "                                 ",
   "                                  ",
   "                                   ",
   "                                    ",
   "                                     ",
   "                                      ",
   "                                       ",
   "                                        ",
   "                                         ",
   "                                          ",
   "                                           ",
   "                                            ",
   "                                             ",
   "                                              ",
   "                                               ",
   "                                                ",
   "                                                 ",
   "                                                  ",
   "                                                   ",
   "                                                    ",
   "                                                     ",
   "                                                      ",
   "                                                       ",
   "                                                        ",
   "                                                         ",
   "                                                          ",
   "                                                           ",
   "                                                            ",
   "                                                             ",
   "                                                              ",
   "                                                               ",
   "                                                                "
  };
}
