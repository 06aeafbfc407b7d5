package nlk.resio;

import java.util.Hashtable;

import nlk.base.ObjectId;

/**
 * Told by the server (PrivServer) of what happens to the resources it stores, so that services
 * such as the indexer, the audit trail or discussion threads can follow. serviceParam is the
 * request that caused the change (it may be empty).
 */
public interface CMapServerListener
{
    /**
     * Sent before the reader is built, so a listener can still change what is read. Through
     * PrivServer, serviceParam is never null: an empty table is passed instead.
     */
    public void resourceReaderRequested(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam);

    public void resourceRead(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam);

    public void resourceTokenReleased(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam);

    public void resourceAdded(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam);

    public void resourceModified(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam);

    public void resourceDeleted(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam);

    /**
     * PrivServer sends this variant and the one without isFolder separately, through two different
     * notify methods.
     */
    public void resourceDeleted(ObjectId serverId, ObjectId folderId, ObjectId resourceId, boolean isFolder, Hashtable serviceParam);

    public void resourceMoved(ObjectId serverId, ObjectId oldFolderId, ObjectId newFolderId, ObjectId resourceId, Hashtable serviceParam);

    public void resourceInfoChanged(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam);

    public void resourceReplaced(ObjectId serverId, ObjectId folderId, ObjectId resourceId, Hashtable serviceParam);

    /**
     * Carries no serviceParam: it reports the folder only, not the request.
     */
    public void projectAclModified(ObjectId serverId, ObjectId folderId);

    /** The server finished indexing its root folder; resourceTable holds its entries (empty when kept in a database). */
    public void reindexingComplete(ResourceTable resourceTable);

    public void rootDirectoryChanged();

    /**
     * The collaboration notices carry neither a server id nor a folder id.
     */
    public void clientCollaborationChanged(boolean joined, ObjectId resourceId, Hashtable serviceParam);

    public void clientCollaborationChatSent(ObjectId resourceId, Hashtable serviceParam);
}
