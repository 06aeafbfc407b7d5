package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * An event for informing the requester that their resource was successfully moved or that an exception occurred.
 */
public class MoveResourceRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public MoveResourceRepEvt()
    {
        // No-argument form leaves every field null.
        super(null);
    }


    /**
     * Constructs a MoveResourceRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param serverId the id of the server that this resource now belongs to.
     * @param folderId the id of the folder where the resource is now located.
     * @param resourceId the resourceId of the new resource.
     * @param resourceInfo information describing the new resource.
     */
    public MoveResourceRepEvt(Module responseModule, ObjectId serverId, ObjectId folderId, ObjectId resourceId,
                              ResourceInfo resourceInfo)
    {
        // The ids describe where the resource now lives after the move, and they may differ from
        // the source ids of the request.
        super(responseModule);

        _serverId       = serverId;
        _folderId       = folderId;
        _resourceId     = resourceId;
        _resourceInfo   = resourceInfo;
    }


    /**
     * Constructs a MoveResourceRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param xcp contains information about a move resource failure.
     */
    public MoveResourceRepEvt(Module responseModule, ResioXcp xcp)
    {
        // Failure form sets only the exception; the location ids and resource info stay null.
        super(responseModule);

        _exception = xcp;
    }


    /** The exception containing error information or null if no error occurred. */
    public ResioXcp _exception = null;


    /** The id of the server that the resource was moved to. */
    public ObjectId _serverId;


    /** The id of the folder that the resource was added to. */
    public ObjectId _folderId;


    /** The id of the resource that was saved. */
    public ObjectId _resourceId;


    /** Information describing the new resource. */
    public ResourceInfo _resourceInfo;
}
