package nlk.indexer;

import java.util.Vector;

/**
 * A pool of threads that runs indexing jobs (DocumentBuilder, MarkEndJob, the change jobs of the
 * IndexChangeService) in the order they are added. Implemented by ThreadPoolImpl and
 * ExecutorThreadPool.
 */
public interface ThreadPool {

    /** Queues one job; it runs as soon as a thread of the pool is free. */
    void addJob(Runnable job);

    /** Queues every Runnable of jobList, in order. */
    void addPendingJobs(Vector jobList);

    /** Drops the jobs still waiting; running jobs go on. */
    void clearJobs();

    /** Starts threads that were created paused. */
    void start();

    /** @return a snapshot of the pool's sizes and job counts */
    Stats getStats();

    /** @return true when no job is waiting and (nearly) every thread is idle */
    boolean poolEmpty();

    /** @return true when no job is waiting and every thread is idle */
    boolean poolReallyEmpty();

    /** Logs the jobs still waiting. */
    void showPending();

    /** Sets the number of resources this run will index, for progress reports. */
    void setTotalResources(int i);
}
