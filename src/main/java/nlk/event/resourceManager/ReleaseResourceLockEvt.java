package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import nlk.resio.LockToken;

/** The event used to release a lock on a resource of a resource manager. */
public class ReleaseResourceLockEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public ReleaseResourceLockEvt()
    {
        // No-argument form leaves the lock token null, although the other forms expect a non-null
        // token.
        super(null);
    }

    /**
     * Constructs a ReleaseResourceLockEvt.
     * @param requestingModule the <code>Module</code> responding to this event.
     * @param lockToken non-null LockToken of a server resource to release.
     * @param progressReporter a <code>ProgressReporter</code> if progress is to be tracked.
     */
    public ReleaseResourceLockEvt(Module requestingModule, LockToken lockToken, ProgressReporter progressReporter)
    {
        // Base class records the requesting module; the token is stored unchecked, so a null token
        // is only caught later.
        super(requestingModule);

        _lockToken         = lockToken;
        _progressReporter  = progressReporter;
    }

    /** The non-null lock token of the resource to release the lock on. */
    public LockToken _lockToken;

    /** A local ProgressReporter or null if progress is not to be reported. This is null when the event is used remotely. */
    public ProgressReporter _progressReporter;
}
