package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;

/** An event for informing the requester whether their resource was successfully removed or not. */
public class RemoveResourceRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public RemoveResourceRepEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }

    /**
     * Constructs a RemoveResourceRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param serverId the id of the server that the resource was removed from.
     * @param folderId the id of the folder that the resource was removed from.
     * @param resourceId the id of the removed Resource.
     */
    public RemoveResourceRepEvt(Module responseModule, ObjectId serverId, ObjectId folderId, ObjectId resourceId)
    {
        // Success form leaves the exception null.
        super(responseModule);

        _serverId       = serverId;
        _folderId       = folderId;
        _resourceId     = resourceId;
    }

    /**
     * Constructs a RemoveResourceRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param xcp contains information about a failure to remove the resource.
     */
    public RemoveResourceRepEvt(Module responseModule, ResioXcp xcp)
    {
        super(responseModule);

        // Failure form sets only the exception; the ids stay null.
        _exception = xcp;
    }

    /** The exception containing error information or null if no error occurred. */
    public ResioXcp _exception = null;

    /** The id of the server that the resource was removed from. */
    public ObjectId _serverId;

    /** The id of the folder that the resource was removed from. */
    public ObjectId _folderId;

    /** The id of the resource that was removed. */
    public ObjectId _resourceId;
}
