package nlk.indexer;

import java.io.File;
import java.util.Date;

public class MarkEndJob
	implements Runnable
{
	String _indexFileName;
	ThreadPool _tp;
	ThreadPool _hp; //hmtl thread pool

	/**
	 *  <code>MarkEndJob</code> - constructor.
	 *  @param ifn - the base file name of the index
	 *  @param tp -  the active thread pool in use, or null if none
	 *  @param htmlPool - the html thread pool, or null if none
	 */
    public MarkEndJob(String ifn, ThreadPool tp, ThreadPool htmlPool)
    {
    	this._indexFileName = ifn;
    	this._tp = tp;
    	this._hp = htmlPool;
    }

    /**
     * Runs when the end job runs. While the pool still has work it re-queues itself; otherwise it removes the
     * "notFinished" marker, reports the timing, optimizes the index and, when an html pool is given, starts
     * that pool with its own end job.
     */
    public void run()
    {
    	// directory part of the index file name
    	String dir = this._indexFileName.substring(0,this._indexFileName.lastIndexOf(File.separator)+1);

        // A non-empty pool means jobs may still be running, so this job re-queues itself instead
        // of finishing; a null pool goes straight to the finishing steps.
        if ((this._tp != null) && (!this._tp.poolEmpty()))
        {
            System.out.println("The pool is not empty, so wait and minute and add the endJob again");
            this._tp.showPending();
            //need to give allowance for new vector to get filled, if jobs still running
            try
            {
                // Waits ten seconds before re-queuing so running jobs can fill the queue again; an
                // interrupt only cuts the wait short and the job is still re-queued.
                Thread.sleep(10000);
            }
            catch (InterruptedException ie)
            {
                System.out.println("endJob sleep interrupted.");
            }
            // A fresh end job is queued with the same pools, so the check repeats until the pool
            // drains.
            this._tp.addJob((Runnable)new MarkEndJob(this._indexFileName, this._tp, _hp));
        }
        else { //do all the finishing up, mark the end of the run

                        // This is the end of the run
            try
            {
                // Deleting this marker in the index directory records that the run completed; if
                // deletion fails the rest of the finishing up still runs.
                File f = new File(dir + "notFinished");
                if (f.exists())
                {
                    f.delete();
                }
            }
            catch (Exception ioe)
            {
                System.out.println("Could not write markStart file " + ioe);
            }
            CMIndex._endTime = new Date();
            double dTime;
            if(CMIndex._startTime != null) {
            	dTime = CMIndex._endTime.getTime() - CMIndex._startTime.getTime();
            } else {
            	// With no start time the elapsed time is taken as one second, so the rate below
            	// divides by 1 rather than 0.
            	dTime = 1000; // 1000 millisecond, arbitrary number but there shouldn't be 0 files anyways
            }
            // Elapsed milliseconds converted, e.g. 90000 ms gives 1.5 minutes and 90 seconds.
            double dMin = (dTime / 60000);
            double dSec = (dTime / 1000);
            String fn;
            int totalResources = 0;
            // A non-null html pool marks the first pass, which reports the total resource count;
            // the html pass that follows has no html pool and reports the html count.
            if (_hp != null) { //this is the cmindex fs
            	fn = "timing.txt";
            	totalResources = CMIndex._totalResources;
            } else {
            	fn = "hmtlTiming.txt";
            	totalResources = CMIndex._totalHTMLResources;
            }
            // Rate is resources per second, e.g. 450 resources in 90 seconds gives 5.0
            // resources/sec.
            String osStr = "Indexing took " + dMin + " minutes @ " + (totalResources / dSec) + " resources/sec.";
            System.out.println(osStr);
            CMIndex.optimize();

            if (CMIndex._isf != null)
            {
                CMIndex._isf.setIndexChanged(true);
            }
            // The index is marked ready only after optimizing and flagging the change.
            CMIndex.setReady(true);

            // trigger the content indexer when the fetching is over.
            if (_hp != null) {
            	IndexChangeService.getIndexChangeService().indexerFinished();
                    
                    // The start time is reset so the html pass times only itself.
                    CMIndex._startTime = new Date();
                    // The end job is queued before the pool starts, so it is waiting when the html
                    // jobs finish; its null html pool makes it the final pass.
                    this._hp.addJob(new MarkEndJob(this._indexFileName, this._hp, null));
                    this._hp.start();
                    return;
            }
            else
            {
            	CMIndex.optimize();
            }
        }
    }
}
