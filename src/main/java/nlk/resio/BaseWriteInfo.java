package nlk.resio;

import nlk.base.ObjectId;

/**
 * What the server keeps for a write token while a client writes a resource: when it was last used
 * (writes touch _lastAccessTime), so that tokens abandoned by their clients can be dropped.
 */
public abstract class BaseWriteInfo implements java.io.Serializable
{
    /** How long a write may be idle before its token is dropped: 30 minutes. */
    public static final long DEFAULT_MAX_IDLE_MILLIS = 30L * 60L * 1000L;

    protected BaseWriteInfo()
    {
        _creationTime = System.currentTimeMillis();
        // A new write counts as just used, so it is not too old until a full idle period has
        // passed.
        _lastAccessTime = _creationTime;
    }

    /** The resource being written. */
    public abstract ObjectId getResourceId();

    /** Whether this write has been idle longer than the default limit. */
    public boolean tooOld()
    {
        return tooOld(DEFAULT_MAX_IDLE_MILLIS);
    }

    /** Whether this write has been idle longer than maxIdleMillis. */
    public boolean tooOld(long maxIdleMillis)
    {
        // The comparison is strict: a write idle exactly maxIdleMillis is kept. Idle time counts
        // from the last touch, not from creation.
        return System.currentTimeMillis() - _lastAccessTime > maxIdleMillis;
    }

    public void touch()
    {
        // Each write must call this, otherwise a write still in use is dropped once the limit
        // passes.
        _lastAccessTime = System.currentTimeMillis();
    }

    public long getCreationTime()
    {
        return _creationTime;
    }

    public long getLastAccessTime()
    {
        return _lastAccessTime;
    }

    protected long _creationTime;
    protected long _lastAccessTime;
}
