package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Reply to UnsetUserHomeFolderEvt. On success it holds the entry that was stored under the
 * credential and the folder that was the home folder, in the order the server returns them; on
 * failure only the exception.
 */
public class UnsetUserHomeFolderRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public UnsetUserHomeFolderRepEvt()
    {
        // No module and all fields null; a null _exception reads as success.
        super(null);
    }

    /**
     * Success reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param oldResourceInfo the entry that was stored under the credential.
     * @param formerHomeFolderResourceInfo the folder that was the home folder.
     */
    public UnsetUserHomeFolderRepEvt(Module responseModule, ResourceInfo oldResourceInfo,
                                     ResourceInfo formerHomeFolderResourceInfo)
    {
        super(responseModule);
        // Positional: the stored entry comes first, then the former home folder, as the server
        // returns them; swapped arguments silently swap the fields.
        _oldResourceInfo              = oldResourceInfo;
        _formerHomeFolderResourceInfo = formerHomeFolderResourceInfo;
    }

    /**
     * Failure reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param exception the reason the home folder was not unset.
     */
    public UnsetUserHomeFolderRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);
        // Both ResourceInfo fields stay null on failure.
        _exception = exception;
    }

    /** The entry that was stored under the credential. */
    public ResourceInfo _oldResourceInfo = null;

    /** The folder that was the home folder. */
    public ResourceInfo _formerHomeFolderResourceInfo = null;

    /** The failure, or null on success. */
    public ResioXcp _exception = null;
}
