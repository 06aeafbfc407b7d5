/*
 * Request event to lock a resource, addressed by server, folder and resource ObjectIds, with
 * account, password, a lock type and a ProgressReporter. Extra lock attributes go into the event's
 * own LockInfo through put and get, which forward to it.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.io.Serializable;

import nlk.base.ObjectId;
import nlk.resio.LockInfo;

public class GetResourceLockEvt
    extends ModuleEvt
{
    public GetResourceLockEvt()
    {
        super(null);
    }

    public GetResourceLockEvt(Module module)
    {
        super(module);
    }

    public GetResourceLockEvt(Module module, ObjectId serverId, ObjectId sourceFolderId,
                              ObjectId sourceResourceId,
                              String account, String password, String lockType, ProgressReporter progressReporter)
    {
        super(module);
        _serverId = serverId;
        _folderId = sourceFolderId;
        _resourceId = sourceResourceId;
        _account = account;
        _password = password;

        // Here we check the _lockType
        if (_lockType.equals("WRITE_LOCK") == false && _lockType.equals("ANY_LOCK") == false)
        {
            throw new IllegalArgumentException("_lockType must be WRITE_LOCK or ANY_LOCK");
        }
        _lockType = lockType;

        _progressReporter = progressReporter;
    }

    /**
     * Forwards to _lockInfo.put and returns its result; keys and values must be Serializable.
     */
    public Object put(Serializable key, Serializable value)
    {
        return _lockInfo.put(key, value);
    }

    /**
     * Forwards to _lockInfo.get.
     */
    public Object get(Object key)
    {
        return _lockInfo.get(key);
    }

    /**
     * A new LockInfo is created with each event, so put and get have a map to work on even after
     * the no-argument constructor.
     */
    public LockInfo _lockInfo = new LockInfo();

    public ObjectId _serverId;
    public ObjectId _folderId;
    public ObjectId _resourceId;
    public String _account;
    public String _password;
    /**
     * Defaults to ANY_LOCK, the value kept by the constructors that take no lock type.
     */
    public String _lockType = "ANY_LOCK";

    public ProgressReporter _progressReporter;
}
