package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.security.Principal;

import nlk.exception.resio.ResioXcp;

/** Reply to CreateDirectoryUserEvt: the principal of the new user, or the exception of the failure. */
public class CreateDirectoryUserRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CreateDirectoryUserRepEvt()
    {
        // No module, and both fields are null.
        super(null);
    }

    /**
     * Success reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param principal the principal of the created user.
     */
    public CreateDirectoryUserRepEvt(Module responseModule, Principal principal)
    {
        super(responseModule);
        // A non-null principal marks success; _exception stays null.
        _principal = principal;
    }

    /**
     * Failure reply.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param exception the reason the user was not created.
     */
    public CreateDirectoryUserRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);
        // _principal stays null, so either field tells the outcome.
        _exception = exception;
    }

    /** The created principal, or null on failure. */
    public Principal _principal = null;

    /** The failure, or null on success. */
    public ResioXcp _exception = null;
}
