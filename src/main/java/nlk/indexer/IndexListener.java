package nlk.indexer;

/**
 * Told about the progress of an indexing run (see CMIndex.addIndexListener): how many resources
 * are done, and which pool thread is busy.
 */
public interface IndexListener {

    /**
     * @param complete number of resources indexed so far (negative when the run was abandoned)
     * @param totalResources number of resources in this run
     */
    void updateProgress(int complete, int totalResources);

    /**
     * @param threadNum number of the pool thread
     * @param val 100 when it starts a job, 0 when it finished it
     */
    void updateThread(int threadNum, int val);

    /** @param num number of threads indexing */
    void setNumberOfIndexThreads(int num);
}
