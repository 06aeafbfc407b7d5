package nlk.indexer;

import java.util.Date;
import java.util.Vector;

import nlk.util.GeneralUtils;

/*
 * JobScheduler runs a group of job lists, one after another, each in its own
 * thread pool, and finishes the index once all of them are processed.
 */
public class JobScheduler extends Thread {
    private Vector _jobLists = null;
    private int[] _poolSizes = null;
    private int _totalResources = 0;

    /*
     * Creates a JobScheduler for the given job lists and their thread pool sizes.
     */
    public JobScheduler(Vector jobLists, int[] poolSizes) {
        this.setName("IndexStartup");
        _jobLists = jobLists;
        _poolSizes = poolSizes;
    }

    public void run() {
        String funcname = "ICS::JobScheduler::run:";
        long startTime = new Date().getTime();

        // Lists run strictly in order; the next pool starts only after the previous one has
        // terminated.
        for (int i = 0; i < _jobLists.size(); i++) {
            // poolSizes needs at least as many entries as there are job lists.
            int numThreads = _poolSizes[i];

            ExecutorThreadPool queue = new ExecutorThreadPool(numThreads, 10000);
            Vector jobs = (Vector) _jobLists.elementAt(i);

            if (jobs.size() > 0) {

                GeneralUtils.log("Starting Queue " + i + " with " + numThreads + " threads and " + jobs.size()
                        + " elements to process.", funcname);

                _totalResources += jobs.size();

                queue.addPendingJobs(jobs);
                queue.shutdown();

                // Polls once a second; an interrupt is logged and the wait continues.
                while (!queue.isTerminated()) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                GeneralUtils.log("Skipping Queue " + i + " with " + numThreads + " threads and " + jobs.size()
                        + " elements to process.", funcname);
            }
        }

        // Done once after all queues, so the index is optimized a single time rather than per
        // list.
        CMIndex.markEnd();
        CMIndex.optimize(); // optimize out all the visible indecies at once
        IndexChangeService.getIndexChangeService().indexerFinished();

        CMIndex.setReady(true);

        long endTime = new Date().getTime();

        double duration = (endTime - startTime) / 1000.0;

        // If indexing took under a millisecond the duration is 0 and the rate prints as Infinity
        // or NaN.
        GeneralUtils.log("INDEXING COMPLETE: it took " + duration + " seconds for " + _totalResources + " resources @ "
                + (_totalResources / duration) + " res/sec", funcname);
    }
}
