package nlk.serverManager;

/**
 * Told by the ServerCache when a cached server entry has expired (not seen for too long).
 */
public interface CacheListener
{
    /**
     * Called with the server entry that expired.
     */
    public void entryHasExpired(ServerEntry se);
}
