package nlk.indexer;

import java.util.concurrent.ThreadFactory;

/**
 * A class that can create Threads
 * 
 */
public class IndexThreadFactory implements ThreadFactory {

    /**
     * Static and unsynchronized, so the count is shared by all factories and concurrent calls may
     * produce duplicate names.
     */
    private static int numThreads = 0;

    public Thread newThread(Runnable r) {
        // threads are named "Index-<n>" in order of creation
        Thread t = new Thread(r, "Index-" + numThreads);

        numThreads++;

        return t;
    }

}
