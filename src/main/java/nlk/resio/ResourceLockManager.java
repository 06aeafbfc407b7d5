package nlk.resio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResourceAlreadyLockedXcp;

/**
 * The edit locks a server holds on its resources, one per resource, each owned by one client id
 * (a client editing the resource, or the collaboration service a client handed its lock to).
 * A lock is given as a LockToken; the holder gives the token back to release the lock or to hand
 * it to another client. A lock lasts for the duration asked for from the last time its holder
 * was heard from (it asked for the lock again, or updatePollTime was called for it); after that
 * another client may take it.
 */
public class ResourceLockManager
{
    /** The key under which the lock's grant id is kept in its LockInfo. */
    public static final String LOCK_ID_KEY = "lock.id";

    public ResourceLockManager()
    {
    }

    /** The key of the lock on a resource of a server; a LockToken's toString gives the same. */
    public static String makeHashKey(ObjectId serverId, ObjectId resourceId)
    {
        // A null serverId gives the key "null:" followed by the resource id.
        return serverId + ":" + resourceId;
    }

    /**
     * Locks a resource for a client. The client that holds the lock already gets the same token
     * again, its count raised by one (each getLock is matched by one removeLock).
     *
     * @param lockDuration how long (ms) the lock lasts without its holder being heard from
     * @param lockInfo what the lock tells others about its holder (user name, resource info); a
     *        new one when null. The client id and a grant id are set in it.
     * @throws ResourceAlreadyLockedXcp carrying the holder's LockInfo when another client holds
     *         a lock on the resource that has not run out
     */
    public LockToken getLock(ObjectId serverId, ObjectId resourceId, ObjectId clientId, long lockDuration,
                             LockInfo lockInfo) throws ResourceAlreadyLockedXcp
    {
        if (resourceId == null)
            throw new NullPointerException("resourceId");
        if (clientId == null)
            throw new NullPointerException("clientId");
        String key = makeHashKey(serverId, resourceId);
        // Every read and change of _locks happens under this monitor, so the check and the put
        // cannot interleave with other clients.
        synchronized (_locks)
        {
            Lock lock = (Lock) _locks.get(key);
            long now = System.currentTimeMillis();
            // A lock that has run out is treated as absent and replaced, so the resource goes to
            // whoever asks next and gets a new grant id.
            if (lock != null && !lock.hasRunOut(now))
            {
                if (!lock._holder.equals(clientId))
                    throw new ResourceAlreadyLockedXcp(lock._token.getLockInfo());
                // The holder asking again keeps its token; the timer restarts and the newly asked
                // duration replaces the old one.
                lock._token.incCount();
                lock._lastHeardFrom = now;
                lock._duration = lockDuration;
                return lock._token;
            }
            if (lockInfo == null)
                lockInfo = new LockInfo();
            // The caller's LockInfo object itself is changed and kept in the token; no copy is
            // made.
            lockInfo.setClientId(clientId);
            // Each new lock gets a new grant id, so tokens of an earlier lock under the same key
            // no longer match in find.
            lockInfo.put(LOCK_ID_KEY, new ObjectId());
            LockToken token = new LockToken(serverId, resourceId, key, lockInfo);
            _locks.put(key, new Lock(token, clientId, lockDuration, now));
            return token;
        }
    }

    /**
     * Gives back one hold on the lock a token stands for; the lock goes when its last hold is
     * given back. A token of a lock that has gone, or of an earlier lock on the same resource,
     * changes nothing.
     */
    public void removeLock(LockToken lockToken)
    {
        if (lockToken == null)
            throw new NullPointerException("lockToken");
        synchronized (_locks)
        {
            Lock lock = find(lockToken);
            // The entry is removed only when the last hold is given back; earlier calls just lower
            // the count.
            if (lock != null && lock._token.decCount() <= 0)
                _locks.remove(lockToken.getHashKey());
        }
    }

    /**
     * Hands the lock a token stands for to another client (for example to the collaboration
     * service), without letting it go in between.
     *
     * @throws ResioXcp when the token's lock is not held any more
     */
    public void transferLock(LockToken lockToken, ObjectId newClientId) throws ResioXcp
    {
        if (lockToken == null)
            throw new NullPointerException("lockToken");
        if (newClientId == null)
            throw new NullPointerException("newClientId");
        synchronized (_locks)
        {
            Lock lock = find(lockToken);
            if (lock == null)
                throw new ResioXcp(ResioXcp.GENERAL_ERROR, "no lock is held for " + lockToken);
            // The count is kept, and the timer restarts so the new holder gets the full duration.
            lock._holder = newClientId;
            lock._token.getLockInfo().setClientId(newClientId);
            lock._lastHeardFrom = System.currentTimeMillis();
        }
    }

    /** The holder of every lock this client holds has been heard from now. */
    public void updatePollTime(ObjectId clientId)
    {
        if (clientId == null)
            return;
        long now = System.currentTimeMillis();
        synchronized (_locks)
        {
            for (Enumeration e = _locks.elements(); e.hasMoreElements();)
            {
                Lock lock = (Lock) e.nextElement();
                // A poll does not bring back a lock that has already run out.
                if (lock._holder.equals(clientId) && !lock.hasRunOut(now))
                    lock._lastHeardFrom = now;
            }
        }
    }

    /**
     * The LockInfo of the lock another client holds on a resource, or null when the resource is
     * free or the lock is this client's own.
     */
    public LockInfo getLockHeldByOther(ObjectId serverId, ObjectId resourceId, ObjectId clientId)
    {
        synchronized (_locks)
        {
            Lock lock = (Lock) _locks.get(makeHashKey(serverId, resourceId));
            if (lock == null || lock.hasRunOut(System.currentTimeMillis()))
                return null;
            // With no client id, any lock still held counts as another's.
            if (clientId != null && lock._holder.equals(clientId))
                return null;
            return lock._token.getLockInfo();
        }
    }

    /** The tokens of the locks that have not run out. */
    public Vector getLockTokens()
    {
        Vector v = new Vector();
        long now = System.currentTimeMillis();
        synchronized (_locks)
        {
            for (Enumeration e = _locks.elements(); e.hasMoreElements();)
            {
                Lock lock = (Lock) e.nextElement();
                if (!lock.hasRunOut(now))
                    v.addElement(lock._token);
            }
        }
        return v;
    }

    /** The lock a token (given out here, or a copy sent back by a client) stands for. */
    private Lock find(LockToken lockToken)
    {
        Lock lock = (Lock) _locks.get(lockToken.getHashKey());
        if (lock == null)
            return null;
        Object grant = lock._token.getLockInfo().get(LOCK_ID_KEY);
        LockInfo presented = lockToken.getLockInfo();
        // A lock without a grant id matches any token with its key; otherwise the presented token
        // must carry an equal grant id.
        if (grant != null && (presented == null || !grant.equals(presented.get(LOCK_ID_KEY))))
            return null;
        return lock;
    }

    private static class Lock
    {
        Lock(LockToken token, ObjectId holder, long duration, long now)
        {
            _token = token;
            _holder = holder;
            _duration = duration;
            _lastHeardFrom = now;
        }

        boolean hasRunOut(long now)
        {
            // A duration of zero or less never runs out. With duration 60000 and last heard at
            // 1000, the lock still holds at 61000 (difference 60000 is not greater) and has run
            // out at 61001.
            return _duration > 0 && now - _lastHeardFrom > _duration;
        }

        final LockToken _token;
        ObjectId _holder;
        long _duration;
        long _lastHeardFrom;
    }

    private final Hashtable _locks = new Hashtable();
}
