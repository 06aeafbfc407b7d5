package nlk.indexer;

/**
 * Snapshot of a ThreadPool: its configured sizes and how many jobs wait or run.
 * -1 in a size means "no limit".
 */
public class Stats {
    public int maxThreads;
    public int minThreads;
    public int maxIdleTime;
    public int pendingJobs;
    public int numThreads;
    public int jobsInProgress;

    /**
     * One line for logs, e.g. "maxThreads=-1 ..." when the pool size has no limit.
     */
    public String toString() {
        return "maxThreads=" + maxThreads + " minThreads=" + minThreads + " maxIdleTime=" + maxIdleTime
                + " pendingJobs=" + pendingJobs + " numThreads=" + numThreads + " jobsInProgress=" + jobsInProgress;
    }
}
