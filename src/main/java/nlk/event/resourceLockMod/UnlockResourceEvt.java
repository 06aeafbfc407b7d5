package nlk.event.resourceLockMod;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;

/**
 * Request to the resource lock module to give up one hold on a resource's lock. The real lock is
 * released only when the last holder unlocks.
 */
public class UnlockResourceEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public UnlockResourceEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs an UnlockResourceEvt.
     * @param module the <code>Module</code> sending this request.
     * @param serverId the id of the server holding the resource.
     * @param folderId the id of the folder holding the resource.
     * @param resourceId the id of the locked resource.
     * @param progressReporter a ProgressReporter linked to this request, or null.
     */
    public UnlockResourceEvt(Module module, ObjectId serverId, ObjectId folderId, ObjectId resourceId,
                             ProgressReporter progressReporter)
    {
        super(module);

        _serverId         = serverId;
        _folderId         = folderId;
        // These ids must name the same resource as the lock or create-and-lock request whose hold
        // is being given up, or the wrong lock's holder count changes.
        _resourceId       = resourceId;
        _progressReporter = progressReporter;
    }

    /** The id of the server holding the resource. */
    public ObjectId _serverId;

    /** The id of the folder holding the resource. */
    public ObjectId _folderId;

    /** The id of the locked resource. */
    public ObjectId _resourceId;

    /** A local ProgressReporter used for this request, or null. */
    public ProgressReporter _progressReporter;
}
