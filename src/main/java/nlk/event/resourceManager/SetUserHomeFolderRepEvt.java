package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Reply to SetUserHomeFolderEvt. On success it holds the new home folder, the previous entry
 * stored under the credential and the credential's former home folder, in the order the server
 * returns them; on failure only the exception.
 */
public class SetUserHomeFolderRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public SetUserHomeFolderRepEvt()
    {
        // No module and all fields null; a null _exception reads as success with no folders.
        super(null);
    }

    /**
     * Success reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param newHomeFolderResourceInfo the folder that is now the home folder.
     * @param oldResourceInfo the entry previously held under the credential, or null.
     * @param formerHomeFolderResourceInfo the credential's former home folder, or null.
     */
    public SetUserHomeFolderRepEvt(Module responseModule, ResourceInfo newHomeFolderResourceInfo,
                                   ResourceInfo oldResourceInfo, ResourceInfo formerHomeFolderResourceInfo)
    {
        super(responseModule);
        // Order matters: the new folder, then the old entry, then the former home folder, as the
        // server returns them; the last two may be null.
        _newHomeFolderResourceInfo    = newHomeFolderResourceInfo;
        _oldResourceInfo              = oldResourceInfo;
        _formerHomeFolderResourceInfo = formerHomeFolderResourceInfo;
    }

    /**
     * Failure reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param exception the reason the home folder was not set.
     */
    public SetUserHomeFolderRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);
        // The three ResourceInfo fields stay null; test _exception, not the folders, to tell
        // failure from success.
        _exception = exception;
    }

    /** The folder that is now the home folder. */
    public ResourceInfo _newHomeFolderResourceInfo = null;

    /** The entry previously held under the credential. */
    public ResourceInfo _oldResourceInfo = null;

    /** The credential's former home folder. */
    public ResourceInfo _formerHomeFolderResourceInfo = null;

    /** The failure, or null on success. */
    public ResioXcp _exception = null;
}
