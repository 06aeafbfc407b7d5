package nlk.event.resourceLockMod;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;
import nlk.resio.LockInfo;
import nlk.resio.LockToken;

/**
 * Reply to CreateAndLockResourceEvt. The resource lock module fills the fields after
 * construction: the lock token and info on success, the exception on failure.
 */
public class CreateAndLockResourceRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public CreateAndLockResourceRepEvt()
    {
        super(null);
    }

    /**
     * Constructs an empty reply; the sender assigns the fields.
     * @param responseModule the <code>Module</code> sending this reply.
     */
    public CreateAndLockResourceRepEvt(Module responseModule)
    {
        // All three fields stay null until the sender assigns them, so a reply where nothing was
        // set has no exception and no token.
        super(responseModule);
    }

    /** The failure, or null if the resource was created and locked. */
    public ResioXcp _exception = null;

    /** Information about the lock. */
    public LockInfo _lockInfo = null;

    /** The token of the lock. */
    public LockToken _lockToken = null;
}
