package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;
import nlk.resio.LockToken;

/** The event used to respond to ReleaseResourceLockEvt. */
public class ReleaseResourceLockRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ReleaseResourceLockRepEvt()
    {
        // No-argument form leaves both the exception and the token null.
        super(null);
    }

    /**
     * Constructs a ReleaseResourceLockRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param exception contains information about a release lock failure.
     * @param lockToken the locking token of the unlocked resource.
     */
    public ReleaseResourceLockRepEvt(Module responseModule, ResioXcp exception, LockToken lockToken)
    {
        // The token is returned even on failure, so the receiver can tell which release failed.
        super(responseModule);

        _exception   = exception;
        _lockToken   = lockToken;
    }

    /**
     * Constructs a ReleaseResourceLockRepEvt.
     * @param responseModule the <code>Module</code> receiving this response event.
     * @param lockToken the locking token of the unlocked resource.
     */
    public ReleaseResourceLockRepEvt(Module responseModule, LockToken lockToken)
    {
        super(responseModule);

        // Success form leaves the exception null.
        _lockToken   = lockToken;
    }

    /** The exception containing error information or null if no error occurred. */
    public ResioXcp _exception;

    /** The locking token of the unlocked resource. */
    public LockToken _lockToken;
}
