package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.base.ObjectId;
import nlk.resio.LockToken;

/**
 * The event used to hand a lock this client holds over to another client (e.g. a collaboration
 * service). The resource manager stops tracking the lock as its own.
 */
public class TransferResourceLockEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public TransferResourceLockEvt()
    {
        // No-argument form leaves the lock token and client id null.
        super(null);
    }

    /**
     * Constructs a TransferResourceLockEvt.
     * @param requestingModule the <code>Module</code> sending this request.
     * @param lockToken the lock token held by this client.
     * @param newClientId the id of the client that receives the lock.
     * @param progressReporter a <code>ProgressReporter</code> if progress is to be tracked.
     */
    public TransferResourceLockEvt(Module requestingModule, LockToken lockToken, ObjectId newClientId,
                                   ProgressReporter progressReporter)
    {
        // Arguments are stored as given, with no null checks.
        super(requestingModule);

        // No account or password travels with this request; the token alone names the lock being
        // handed over.
        _lockToken         = lockToken;
        _newClientId       = newClientId;
        // May be null when progress is not tracked.
        _progressReporter  = progressReporter;
    }

    /** The lock token of the resource whose lock is transferred. */
    public LockToken _lockToken;

    /** The id of the client that receives the lock. */
    public ObjectId _newClientId;

    /** A local ProgressReporter or null if progress is not to be reported. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}
