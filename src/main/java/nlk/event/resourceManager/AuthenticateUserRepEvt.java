package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import java.security.Principal;

import nlk.exception.resio.ResioXcp;

/** Reply to AuthenticateUserEvt: the authenticated principal, or the exception of the failure. */
public class AuthenticateUserRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public AuthenticateUserRepEvt()
    {
        // No-argument form leaves both the principal and the exception null.
        super(null);
    }

    /**
     * Success reply; the exception stays null.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param principal the authenticated principal.
     */
    public AuthenticateUserRepEvt(Module responseModule, Principal principal)
    {
        super(responseModule);
        // Passing a null principal leaves both fields null, a reply that is neither a success nor
        // a failure.
        _principal = principal;
    }

    /**
     * Failure reply; the principal stays null.
     * @param responseModule the <code>Module</code> sending this reply.
     * @param exception the reason authentication failed.
     */
    public AuthenticateUserRepEvt(Module responseModule, ResioXcp exception)
    {
        super(responseModule);
        // Passing a null exception leaves both fields null, which a caller would read as a success
        // with no principal.
        _exception = exception;
    }

    /** The authenticated principal, or null if authentication failed. */
    public Principal _principal = null;

    /** The failure, or null if authentication succeeded. */
    public ResioXcp _exception = null;
}
