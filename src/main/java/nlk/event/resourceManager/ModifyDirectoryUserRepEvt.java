package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.security.Principal;

import nlk.exception.resio.ResioXcp;

/** An event for informing the requester of the principal returned by a ModifyDirectoryUserEvt. */
public class ModifyDirectoryUserRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ModifyDirectoryUserRepEvt()
    {
        // No-argument form leaves both the principal and the exception null.
        super(null);
    }

    /**
     * Constructs a ModifyDirectoryUserRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param principal the principal returned from ModifyDirectoryUserEvt.
     */
    public ModifyDirectoryUserRepEvt(Module responseModule, Principal principal)
    {
        super(responseModule);

        // Only the principal is set here; the exception stays null, which marks success.
        _principal = principal;
    }

    /**
     * Constructs a ModifyDirectoryUserRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param exception may contain information about a failure to modify <code>DirectoryUser</code> objects
     */
    public ModifyDirectoryUserRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);

        // Only the exception is set here; the principal stays null.
        _exception = exception;
    }

    /** The modified principal or null if an exception is raised while modifying. */
    public Principal _principal = null;

    /** Contains information about a failure to modify DirectoryUser or null if none occurred. */
    public ResioXcp _exception = null;

}
