package nlk.indexer;

import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fixed-size pool over an unbounded FIFO queue, so execute never rejects work while the pool is
 * running.
 */
public class ExecutorThreadPool extends ThreadPoolExecutor implements ThreadPool {

    private volatile int numPendingJobs = 0;
    private int numCompletedJobs = 0;
    private int _totalResources;


    public ExecutorThreadPool (int numThreads, int keepAliveTime) {
	super(numThreads, 			// core pool size
	      numThreads, 			// maximum pool size
	      keepAliveTime, 			// keep alive time
	      TimeUnit.MILLISECONDS, 		// time units for keep aliveTime
	      new LinkedBlockingQueue(), 	// unbounded blocking FIFO queue
	      new IndexThreadFactory ());	// ThreadFactory
    }


    /**
     * The pending counter is changed here and in afterExecute on worker threads,
     * under the pool's lock.
     */
    public void addJob (Runnable job) {
	// hand the task to the executor; it is counted as pending until afterExecute
	synchronized (this) { numPendingJobs++; }
	
	execute(job);
    }



    protected void afterExecute(Runnable r, Throwable t) {
	super.afterExecute(r, t);
	// afterExecute runs on the worker after each job, including one that threw, so the counter
	// drops either way.
	synchronized (this) {
	    numPendingJobs--;
	    numCompletedJobs++;
	}
    }


    public void clearJobs () {
	BlockingQueue bq = getQueue();
	// Jobs cleared from the queue never reach afterExecute, so they are taken off numPendingJobs
	// here.
	int removed = bq.drainTo(new Vector());	// only queued jobs are dropped, running ones continue
	synchronized (this) { numPendingJobs -= removed; }

    }


    public Stats getStats () {
	System.out.println("A ThreadPoolExecutor thread pool");
	return null;
    }

    public boolean poolEmpty () {
	return (numPendingJobs <= 0);
    }


    public boolean poolReallyEmpty () {
	return (numPendingJobs <= 0);
    }



    public void addPendingJobs (Vector jobList) {
	Enumeration e = jobList.elements();
	while (e.hasMoreElements()) {
	    Runnable r = (Runnable) e.nextElement();
	    addJob(r);
	}

    }


    public void showPending () {
    }


    public int getPending () {
	return numPendingJobs;
    }


    public void start () {
    }


    public void setTotalResources (int i) {
	_totalResources = i;
    }

}
