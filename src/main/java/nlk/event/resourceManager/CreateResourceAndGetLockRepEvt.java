/*
 * Reply to a create-and-lock request. On success it carries a LockToken. On failure it carries a
 * ResioXcp, optionally with the LockInfo that goes with the failure.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;
import nlk.resio.LockInfo;
import nlk.resio.LockToken;

public class CreateResourceAndGetLockRepEvt
  extends ModuleEvt
{
    public CreateResourceAndGetLockRepEvt()

    {
        super( null );
    }

    public CreateResourceAndGetLockRepEvt( Module src,
                                           LockToken lockToken )
    {
        super( src );
        _lockToken = lockToken;
    }

    /**
     * Failure reply that also returns lock information. _lockToken stays null.
     */
    public CreateResourceAndGetLockRepEvt( Module src,
                                           ResioXcp exception,
                                           LockInfo lockInfo )
    {
        super( src );
        _exception = exception;
        _lockInfo = lockInfo;
    }

    /**
     * Failure reply without lock information. _lockInfo stays null until getLockInfo is first
     * called.
     */
    public CreateResourceAndGetLockRepEvt( Module src,
                                           ResioXcp exception )
    {
        super( src );
        _exception = exception;
    }

    /**
     * Returns null for replies built by the failure constructors or the no-arg constructor.
     */
    public LockToken getLockToken()
    {
        return _lockToken;
    }

    /**
     * Creates an empty LockInfo on first call when none was supplied and stores it in _lockInfo.
     * Later calls return that same instance, so callers never get null here. Code that reads
     * _lockInfo directly before this call can still see null.
     */
    public LockInfo getLockInfo()
    {
        if ( _lockInfo == null )
            _lockInfo = new LockInfo();
        return _lockInfo;
    }

    public ResioXcp _exception;
    public LockInfo _lockInfo;
    public LockToken _lockToken;
}
