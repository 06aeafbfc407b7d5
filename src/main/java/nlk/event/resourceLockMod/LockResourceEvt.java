package nlk.event.resourceLockMod;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.util.ACLXcpHelper;

/**
 * Request to the resource lock module for a lock on an existing resource. If this session already
 * holds the lock, the module hands out the same lock again and counts one more holder; otherwise
 * it asks the resource manager with a GetResourceLockEvt. Each lock must be matched by one
 * UnlockResourceEvt.
 */
public class LockResourceEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public LockResourceEvt()
    {
        // No-argument form leaves the ids null and the lock type at "ANY_LOCK".
        super(null);
    }

    /**
     * Constructs a LockResourceEvt.
     * @param module the <code>Module</code> sending this request.
     * @param serverId the id of the server holding the resource.
     * @param folderId the id of the folder holding the resource.
     * @param resourceId the id of the resource to lock.
     * @param lockType "WRITE_LOCK" or "ANY_LOCK", passed on to the resource manager.
     * @param aclXcpHelper the helper for access errors, or null.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public LockResourceEvt(Module module, ObjectId serverId, ObjectId folderId, ObjectId resourceId,
                           String lockType, ACLXcpHelper aclXcpHelper, ProgressReporter progressReporter)
    {
        super(module);

        _serverId         = serverId;
        _folderId         = folderId;
        // Unlocking uses these same three ids, so keep them to post the matching UnlockResourceEvt
        // once the lock is no longer needed.
        _resourceId       = resourceId;
        // Field initializers run before this body, so a null lockType overwrites the "ANY_LOCK"
        // default instead of falling back to it.
        _lockType         = lockType;
        _aclXcpHelper     = aclXcpHelper;
        _progressReporter = progressReporter;
    }

    /** The id of the server holding the resource. */
    public ObjectId _serverId;

    /** The id of the folder holding the resource. */
    public ObjectId _folderId;

    /** The id of the resource to lock. */
    public ObjectId _resourceId;

    /** The kind of lock asked for. */
    public String _lockType = "ANY_LOCK";

    /** Attached to the resource manager's request under "acl.xcp.helper" when not null. */
    public ACLXcpHelper _aclXcpHelper;

    /** A local ProgressReporter used for this request, or null. */
    public ProgressReporter _progressReporter;
}
