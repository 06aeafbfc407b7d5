package nlk.serverManager;

import nlk.serverManager.util.Task;

/**
 * Drops from the server cache the entries of a service type that have expired, and writes the
 * cache.
 */
public class CacheTask extends Task
{
    public CacheTask(ServerCache cache, String serviceType)
    {
        super(serviceType);
        // Checked here, so a missing cache fails when the task is built rather than when it runs.
        if (cache == null)
            throw new NullPointerException("cache");
        _cache = cache;
    }

    public void run()
    {
        try
        {
            _cache.checkExpiredEntries(_serviceType);
            // Written only after the expiry check succeeds. An exception in either step is printed
            // and ends this run.
            _cache.persistChange();
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
        }
    }

    private final ServerCache _cache;
}
