package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Reply to CopyResourceEvt. On success it names the source that was copied and holds the
 * ResourceInfo of the copy; on failure only the exception.
 */
public class CopyResourceRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CopyResourceRepEvt()
    {
        // Leaves the exception, ids and info all null.
        super(null);
    }

    /**
     * Success reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param serverId the id of the server of the copied source.
     * @param folderId the id of the folder of the copied source.
     * @param resourceId the id of the copied source.
     * @param resourceInfo the ResourceInfo of the new copy.
     */
    public CopyResourceRepEvt(Module responseModule, ObjectId serverId, ObjectId folderId, ObjectId resourceId,
                              ResourceInfo resourceInfo)
    {
        super(responseModule);

        // These ids name the source that was copied, not the new copy, which is known only through
        // _resourceInfo.
        _serverId     = serverId;
        _folderId     = folderId;
        _resourceId   = resourceId;
        _resourceInfo = resourceInfo;
    }

    /**
     * Failure reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param exception the reason the copy failed.
     */
    public CopyResourceRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);
        // The ids and info have no initializer, so they stay null in a failure reply.
        _exception = exception;
    }

    /** The failure, or null on success. */
    public ResioXcp _exception = null;

    /** The id of the server of the copied source. */
    public ObjectId _serverId;

    /** The id of the folder of the copied source. */
    public ObjectId _folderId;

    /** The id of the copied source. */
    public ObjectId _resourceId;

    /** The ResourceInfo of the new copy. */
    public ResourceInfo _resourceInfo;
}
