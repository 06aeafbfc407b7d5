package nlk.resio;

import java.sql.ResultSet;

import nlk.base.ObjectId;
import nlk.exception.DuplicateElementXcp;

/**
 * A persistent store of the server's resource entries, so a large server need not rebuild and
 * hold every entry in memory at startup.
 */
public interface ResourceEntryDB
{
    /** Whether the store already exists (from an earlier run). */
    public boolean exists();

    public void createTable();

    /** Whether the last full build of the store finished. */
    public boolean isComplete();

    /**
     * Records that the full build finished, the state isComplete reports.
     */
    public void markAsComplete();

    public boolean isEmpty();

    public void clear();

    /** Adds that follow are sent together until endBatch. */
    public void startBatch();

    /**
     * Closes the batch begun by startBatch.
     */
    public void endBatch();

    /** @return false when the entry could not be stored */
    public boolean addResourceEntry(ResourceEntry re) throws DuplicateElementXcp;

    public ResourceEntry getResourceEntry(ObjectId resourceId);

    public void removeResourceEntry(ObjectId resourceId);

    public void updateResourceEntry(ResourceEntry re);

    /** Gives the children of existingId the parent newResourceId. */
    public void updateResourceEntryChildren(ObjectId existingId, ObjectId newResourceId);

    public void setReindexedStatus(boolean reindexed);

    /** Every entry, as rows (resourceId, parentId, name, isPendingThumbnail, isFolder, isReindexed). */
    public ResultSet getAllEntries();

    public void shutdown();
}
