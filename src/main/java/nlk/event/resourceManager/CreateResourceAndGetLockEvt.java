/*
 * Requests that a resource described by _resourceInfo be created in folder _folderId on server
 * _serverId, using the given credentials and progress reporter. It also carries a LockInfo that
 * callers fill with key/value pairs through put before sending. Each instance builds its own
 * LockInfo when constructed, so put and get work after any of the three constructors.
 */
package nlk.event.resourceManager;

import core.base.Module;
import core.event.ModuleEvt;
import core.util.ProgressReporter;

import java.io.Serializable;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.resio.LockInfo;

public class CreateResourceAndGetLockEvt
    extends ModuleEvt
{
    public CreateResourceAndGetLockEvt()
    {
        super( null );
    }

    public CreateResourceAndGetLockEvt( Module src,
                                        ObjectId serverId,
                                        ObjectId folderId,
                                        ResourceInfo resourceInfo,
                                        String account,
                                        String password,
                                        ProgressReporter progReporter)
    {
        super( src );
        _serverId = serverId;
        _folderId = folderId;
        _resourceInfo = resourceInfo;
        _account = account;
        _password = password;
        _progressReporter = progReporter;
    }

    /**
     * Only the source is set. Ids, resource info, credentials and reporter stay null, and
     * _lockInfo is still the fresh instance from its initializer.
     */
    public CreateResourceAndGetLockEvt( Module src )
    {
        super( src );
    }

    // Put a (key, value) pair into the lock info
    public Object put( Serializable key, Serializable value )
    {
        // Delegates to the LockInfo and returns whatever its put returns. Both key and value must
        // be Serializable.
        return _lockInfo.put( key, value );
    }

    // Get a value from the lock info
    public Object get( Object key )
    {
        // Unlike put, accepts any Object key and returns the LockInfo's answer directly.
        return _lockInfo.get( key );
    }

    public ObjectId _serverId;
    public ObjectId _folderId;
    public ResourceInfo _resourceInfo;
    /**
     * Initialized at declaration, so it is non-null unless a caller reassigns this public field.
     */
    public LockInfo _lockInfo = new LockInfo();
    public String _account;
    public String _password;
    public ProgressReporter _progressReporter;

}
