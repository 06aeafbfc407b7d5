/*
 * Reply to a lock request. On success it holds a LockToken; on failure it holds a ResioXcp,
 * optionally with the LockInfo that came with it.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;

import nlk.exception.resio.ResioXcp;
import nlk.resio.LockInfo;
import nlk.resio.LockToken;

public class GetResourceLockRepEvt
    extends ModuleEvt
{
    public GetResourceLockRepEvt()
    {
        super(null);
    }

    public GetResourceLockRepEvt(Module module, LockToken lockToken)
    {
        super(module);
        _lockToken = lockToken;
    }

    public GetResourceLockRepEvt(Module module, ResioXcp exception, LockInfo lockInfo)
    {
        super(module);
        _exception = exception;
        _lockInfo = lockInfo;
    }

    public GetResourceLockRepEvt(Module module, ResioXcp exception)
    {
        super(module);
        this._exception = exception;
    }

    /**
     * Creates an empty LockInfo on the first call if none was given, so it never returns null, and
     * later calls return that same instance.
     */
    public LockInfo getLockInfo()
    {
        if (_lockInfo == null)
        {
            _lockInfo = new LockInfo();
        }
        return _lockInfo;
    }

    public LockToken getLockToken()
    {
        return _lockToken;
    }

    public LockInfo _lockInfo;
    public LockToken _lockToken;
    public ResioXcp _exception;
}
