/*
 * Logs server events to standard output. Most resource callbacks print the folder and resource
 * pathnames through ProjectManager. They then read a LogicalOperationInfo and a ClientInfo from
 * serviceParam under "logical.operation.info" and "client.info" and pass both to
 * printLogicalAndClientInfo. The ACL, info-change, reindexing, root-directory, replace and
 * collaboration callbacks print only their label. Each line starts with a funcname label, which
 * does not always match the method name.
 */
package nlk.resio;

import java.util.Hashtable;

import nlk.base.ClientInfo;
import nlk.base.LogicalOperationInfo;
import nlk.base.ObjectId;

/**
 * A CMapServerListener that prints the pathname of the resource
 * for each event
 *
 */
public class MyTestListener implements CMapServerListener {

  public void resourceReaderRequested(
  ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
    // Output is labelled resourcePreRead, not resourceReaderRequested, so log searches need that
    // label.
    String funcname = "MTS::resourcePreRead: ";
    System.out.println(funcname + "The folder with folderId " + folderId + " is " + ProjectManager.findPathnameNoXcp(folderId));
    System.out.println(funcname + "The file with resourceId " + resourceId + " is " + ProjectManager.findResourcePathname(resourceId));
    
    // serviceParam must not be null. The casts throw ClassCastException if an entry holds another
    // type. A missing entry yields null, which is printed as "null".
    LogicalOperationInfo loi = (LogicalOperationInfo) serviceParam.get("logical.operation.info");
    ClientInfo ci = (ClientInfo) serviceParam.get("client.info");
    printLogicalAndClientInfo(funcname, loi, ci);
  }
  
  public void resourceRead(
  ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
    String funcname = "MTS::resourceRead: ";
    System.out.println(funcname + "The folder with folderId " + folderId + " is " + ProjectManager.findPathnameNoXcp(folderId));
    System.out.println(funcname + "The file with resourceId " + resourceId + " is " + ProjectManager.findResourcePathname(resourceId));
    
    LogicalOperationInfo loi = (LogicalOperationInfo) serviceParam.get("logical.operation.info");
    ClientInfo ci = (ClientInfo) serviceParam.get("client.info");
    printLogicalAndClientInfo(funcname, loi, ci);
  }
  
  public void resourceTokenReleased(
  ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
    String funcname = "MTS::resourceTokenReleased: ";
    System.out.println(funcname + "The folder with folderId " + folderId + " is " + ProjectManager.findPathnameNoXcp(folderId));
    System.out.println(funcname + "The file with resourceId " + resourceId + " is " + ProjectManager.findResourcePathname(resourceId));
    
    LogicalOperationInfo loi = (LogicalOperationInfo) serviceParam.get("logical.operation.info");
    ClientInfo ci = (ClientInfo) serviceParam.get("client.info");
    printLogicalAndClientInfo(funcname, loi, ci);
  }
  
  public void resourceAdded(
  ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
    String funcname = "MTS::resourceAdded (to empty spot): ";
    System.out.println(funcname + "The folder with folderId " + folderId + " is " + ProjectManager.findPathnameNoXcp(folderId));
    System.out.println(funcname + "The file with resourceId " + resourceId + " is " + ProjectManager.findResourcePathname(resourceId));
    
    LogicalOperationInfo loi = (LogicalOperationInfo) serviceParam.get("logical.operation.info");
    ClientInfo ci = (ClientInfo) serviceParam.get("client.info");
    printLogicalAndClientInfo(funcname, loi, ci);
  }

  public void resourceModified(
  ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
    String funcname = "MTS::resourceModified: ";
    System.out.println(funcname + "The folder with folderId " + folderId + " is " + ProjectManager.findPathnameNoXcp(folderId));
    System.out.println(funcname + "The file with resourceId " + resourceId + " is " + ProjectManager.findResourcePathname(resourceId));
    
    LogicalOperationInfo loi = (LogicalOperationInfo) serviceParam.get("logical.operation.info");
    ClientInfo ci = (ClientInfo) serviceParam.get("client.info");
    printLogicalAndClientInfo(funcname, loi, ci);
  }
  
  public void resourceDeleted(
  ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam) {
    String funcname = "MTS::resourceDeleted: (UNIMPLEMENTED) ";
    // Unlike the five-argument overload, this one knows nothing of file or folder. It prints the
    // raw resourceId and only the folder pathname.
    System.out.println(funcname + "Delete resourceId " + resourceId + " from folder " + ProjectManager.findPathnameNoXcp(folderId));

    LogicalOperationInfo loi = (LogicalOperationInfo) serviceParam.get("logical.operation.info");
    ClientInfo ci = (ClientInfo) serviceParam.get("client.info");
    printLogicalAndClientInfo(funcname, loi, ci);
  }

  public void resourceDeleted(
  ObjectId serverId, ObjectId folderId, ObjectId resourceId, boolean isFolder, Hashtable serviceParam) {
    String funcname = "MTS::resourceDeleted: ";
    String resourceType = "file";
    // isFolder only changes the word printed, "file" or "folder".
    if (isFolder) {resourceType = "folder";};
    System.out.println(funcname + "Deleted " + resourceType + " with resourceId " + resourceId + " from folder " + ProjectManager.findPathnameNoXcp(folderId));
    
    LogicalOperationInfo loi = (LogicalOperationInfo) serviceParam.get("logical.operation.info");
    ClientInfo ci = (ClientInfo) serviceParam.get("client.info");
    printLogicalAndClientInfo(funcname, loi, ci);
  }
  
  public void resourceMoved(
  ObjectId serverId, ObjectId oldFolderId, ObjectId newFolderId, ObjectId resourceId, Hashtable serviceParam) {
    String funcname = "MTS::resourceMoved (to empty spot): ";
    // Makes three lookups in one line: the resource pathname, then the old folder pathname, then
    // the new one.
    System.out.println(funcname + "Moved resource " + ProjectManager.findResourcePathname(resourceId) + " from folder " +
        ProjectManager.findPathnameNoXcp(oldFolderId) + " to folder " + ProjectManager.findPathnameNoXcp(newFolderId));
    
    LogicalOperationInfo loi = (LogicalOperationInfo) serviceParam.get("logical.operation.info");
    ClientInfo ci = (ClientInfo) serviceParam.get("client.info");
    printLogicalAndClientInfo(funcname, loi, ci);
  }
  
  private void printLogicalAndClientInfo(String funcname, LogicalOperationInfo loi, ClientInfo ci) {
    // Both objects go through string concatenation, so a null prints as "null" rather than
    // throwing. ClientInfo is shown only through its toString.
    System.out.println(funcname + "logicalOperationInfo == " + loi);
    System.out.println(funcname + "clientInfo == " + ci);
      
    // The four public fields are read only when loi is present.
    if (loi != null) {
      System.out.println(funcname + "logical operation == " + loi._operation);
      System.out.println(funcname + "origin (remote or local) == " + loi._origin);    
      System.out.println(funcname + "src ResourceReference  == " + loi._srcResourceReference);
      System.out.println(funcname + "dst ResourceReference  == " + loi._dstResourceReference);
    }
  }
  
  public void resourceInfoChanged(
  ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable extrainfo) {
    String funcname = "MTS::resourceInfoChanged: ";
    // Prints the label alone; extrainfo is not read.
    System.out.println(funcname);
  }
  
  public void projectAclModified(
  ObjectId serverId, ObjectId folderId) {
    // The label reads resourceAclModified, although the callback is projectAclModified.
    String funcname = "MTS::resourceAclModified: ";
    System.out.println(funcname);
  }

  //-----------------------------------------------------------------

  public void reindexingComplete(ResourceTable resourceTable) {
    String funcname = "MTS::reindexingComplete: ";
    // resourceTable is not read; only the label is printed.
    System.out.println(funcname);
  }
  
  //-----------------------------------------------------------------
    
  public void rootDirectoryChanged() {
    String funcname = "MTS::rootDirectoryChanged: ";
    System.out.println(funcname);
  }
  
  //!!!! DIDN'T EXPECT THIS TO BE CALLED
  public void resourceReplaced(
  ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable extrainfo) {
    // The label names resourceModified as the callback expected instead; extrainfo is not read.
    String funcname = "MTS::resourceReplaced: (DIDN'T EXPECT TO BE CALLED! Use resourceModified): ";
    System.out.println(funcname);
  }
  
  public void clientCollaborationChanged(boolean joined, ObjectId resourceId, Hashtable extraInfo) {
    // The label reads clientJoinedCollaboration whether joined is true or false, so joins and
    // leaves look the same in the output.
    String funcname = "MTS::clientJoinedCollaboration: ";
    System.out.println(funcname);
  }
  
  public void clientCollaborationChatSent(ObjectId resourceId, Hashtable extraInfo) {
    // Only the label is printed; resourceId and extraInfo are not read.
    String funcname = "MTS::clientCollaborationChatSent: ";
    System.out.println(funcname);
  }

}
