package nlk.event.resourceLockMod;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;

/**
 * Reply to UnlockResourceEvt. The exception is set only when releasing the real lock failed.
 */
public class UnlockResourceRepEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public UnlockResourceRepEvt()
    {
        super(null);
    }

    /**
     * Constructs an empty reply; the sender assigns the exception if there is one.
     * @param responseModule the <code>Module</code> sending this reply.
     */
    public UnlockResourceRepEvt(Module responseModule)
    {
        // A null exception also covers an unlock that only dropped one holder and released no real
        // lock.
        super(responseModule);
    }

    /** The failure, or null. */
    public ResioXcp _exception = null;
}
