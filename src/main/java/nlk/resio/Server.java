/*
 * Declares what a resource server answers: its id and start-up, folder listings from the root
 * down, project ACLs, copying, moving and deleting resources, reading and setting resource
 * information, and moving resource bytes. Most calls name the server by serverId and pass the
 * requester's account and password, and every method reports failure as a ResioXcp. Content is
 * read through getResourceReader for a folder, resource and optional part; the byte calls after it
 * name their transfer only by a token id, such as the one a ResourceReader gives through
 * getTokenId, with no folder, resource or account, until releaseResourceToken frees it.
 */
package nlk.resio;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ProjectACL;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.exception.resio.ResioXcp;

/**
 * A resource server as the programs that host one see it: a LocalServer (the client's own
 * folders) or a RemoteServer (a CmapServer). Both keep their folders and resources in a
 * PrivServer; account and password are those of the requester.
 */
public interface Server
{
    public void startProjectManager() throws ResioXcp;

    public ObjectId getServerId() throws ResioXcp;

    public ResourceInfo getRootResourceInfo(ObjectId serverId, String account, String password) throws ResioXcp;

    public ObjectId getRootFolderId(ObjectId serverId, String account, String password) throws ResioXcp;

    public Vector getRootFolderTOC(ObjectId serverId, String account, String password) throws ResioXcp;

    public Vector getFolderTOC(ObjectId serverId, ObjectId folderId, String account, String password) throws ResioXcp;

    public ProjectACL getProjectACL(ObjectId serverId, ObjectId folderId, String account, String password) throws ResioXcp;

    /**
     * newAccountPasswords is passed alongside the requester's own account and password.
     */
    public void setProjectACL(ObjectId serverId, ObjectId folderId, ProjectACL acl, String account, String password,
                              Vector newAccountPasswords) throws ResioXcp;

    /**
     * The source and the destination each come with their own account and password, so a copy can
     * span folders that different accounts may use; overwrite says whether an existing resource at
     * the destination may be replaced.
     */
    public ResourceInfo copyResource(ObjectId serverId, ObjectId srcFolderId, ObjectId srcResourceId, String srcAccount,
                                     String srcPassword, ObjectId dstFolderId, ResourceInfo dstResourceInfo,
                                     String dstAccount, String dstPassword, boolean overwrite) throws ResioXcp;

    /**
     * Takes one server id (the source's) and separate source and destination credentials.
     */
    public ResourceInfo moveResource(ObjectId srcServerId, ObjectId srcFolderId, ObjectId resourceId, String srcAccount,
                                     String srcPassword, ObjectId dstFolderId, String dstAccount, String dstPassword,
                                     boolean overwrite) throws ResioXcp;

    public void deleteResourceFromFolder(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account,
                                         String password) throws ResioXcp;

    public ResourceInfo getResourceInfo(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String account,
                                        String password) throws ResioXcp;

    public void setResourceInfo(ObjectId serverId, ObjectId folderId, ObjectId resourceId, ResourceInfo resourceInfo,
                                String account, String password) throws ResioXcp;

    public Vector getResourceInfoPathToResource(ObjectId serverId, ObjectId folderId, ObjectId resourceId,
                                                String account, String password) throws ResioXcp;

    public ResourceReader getResourceReader(ObjectId serverId, ObjectId folderId, ObjectId resourceId, String partName,
                                            String account, String password) throws ResioXcp;

    /**
     * Works on a token rather than a folder and resource, so no account or password is passed;
     * offset and len pick the slice of bytes to write.
     */
    public void writeResourceBytes(ObjectId serverId, ObjectId tokenId, byte[] bytes, int offset, int len) throws ResioXcp;

    /**
     * One overload reads up to len bytes, the other takes no length.
     */
    public byte[] readResourceBytes(ObjectId serverId, ObjectId tokenId, int len) throws ResioXcp;

    public byte[] readResourceBytes(ObjectId serverId, ObjectId tokenId) throws ResioXcp;

    public void releaseResourceToken(ObjectId serverId, ObjectId tokenId) throws ResioXcp;

    public long getResourceLength(ObjectId serverId, ObjectId tokenId) throws ResioXcp;

    public Vector getNamesOfAllServices() throws ResioXcp;
}
