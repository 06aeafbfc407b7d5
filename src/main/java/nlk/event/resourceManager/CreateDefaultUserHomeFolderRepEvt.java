package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;

/**
 * Reply to CreateDefaultUserHomeFolderEvt. On success it holds the new home folder, the previous
 * entry stored under the credential and the credential's former home folder (either of the last
 * two may be null); on failure only the exception.
 */
public class CreateDefaultUserHomeFolderRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CreateDefaultUserHomeFolderRepEvt()
    {
        // With no module and every field null, this form has a null _exception, which the field
        // comment reads as success with no folders.
        super(null);
    }

    /**
     * Success reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param newHomeFolderResourceInfo the created home folder.
     * @param oldResourceInfo the entry previously held under the credential, or null.
     * @param formerHomeFolderResourceInfo the credential's former home folder, or null.
     */
    public CreateDefaultUserHomeFolderRepEvt(Module responseModule, ResourceInfo newHomeFolderResourceInfo,
                                             ResourceInfo oldResourceInfo, ResourceInfo formerHomeFolderResourceInfo)
    {
        super(responseModule);
        // The three results are positional; the two trailing ones may be null, so a null there
        // does not mean failure.
        _newHomeFolderResourceInfo    = newHomeFolderResourceInfo;
        _oldResourceInfo              = oldResourceInfo;
        _formerHomeFolderResourceInfo = formerHomeFolderResourceInfo;
    }

    /**
     * Failure reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param exception the reason the home folder was not created.
     */
    public CreateDefaultUserHomeFolderRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);
        // The three ResourceInfo fields stay null, so test _exception, not the folders, to tell
        // failure from success.
        _exception = exception;
    }

    /** The created home folder. */
    public ResourceInfo _newHomeFolderResourceInfo = null;

    /** The entry previously held under the credential. */
    public ResourceInfo _oldResourceInfo = null;

    /** The credential's former home folder. */
    public ResourceInfo _formerHomeFolderResourceInfo = null;

    /** The failure, or null on success. */
    public ResioXcp _exception = null;
}
