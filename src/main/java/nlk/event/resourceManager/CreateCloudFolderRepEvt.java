package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/** Reply to CreateCloudFolderEvt: the new folder's ResourceInfo or the exception; the other stays null. */
public class CreateCloudFolderRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CreateCloudFolderRepEvt()
    {
        super(null);
    }

    /**
     * Success reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param resourceInfo the created cloud folder.
     */
    public CreateCloudFolderRepEvt(Module responseModule, ResourceInfo resourceInfo)
    {
        super(responseModule);
        // Provided the argument is not null, each constructor sets exactly one of _resourceInfo
        // and _exception and leaves the other null.
        _resourceInfo = resourceInfo;
    }

    /**
     * Failure reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param exception the reason the folder was not created.
     */
    public CreateCloudFolderRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);
        // A null exception here leaves both fields null, a reply that is neither success nor
        // failure.
        _exception = exception;
    }

    /** The created cloud folder, or null on failure. */
    public ResourceInfo _resourceInfo = null;

    /** The failure, or null on success. */
    public ResioXcp _exception = null;
}
