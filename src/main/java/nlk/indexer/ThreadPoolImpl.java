/*
 * Runs queued Runnable jobs on a set of worker threads that grows and shrinks, and reports
 * progress to index listeners. addJob appends a job to the shared pending queue. It then either
 * wakes the first idle worker or, while below the thread limit, creates a new one. Each worker
 * loops: it takes the head of the queue under the pool's monitor, runs it outside that monitor,
 * and, once the queue is empty, marks itself idle and waits on its own monitor. Workers leave the
 * pool when interrupted or, after an idle wait, when more than minThreads remain; poolEmpty and
 * poolReallyEmpty let callers poll for completion from the idle counts.
 */
package nlk.indexer;

import java.io.FileWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import nlk.util.GeneralUtils;

public class ThreadPoolImpl implements ThreadPool
{
    /**
     * Bookkeeping for one worker: whether it is marked idle, and when it was created or last
     * handed a job, which findNumIdleThreads uses to treat long-running workers as idle.
     */
    private class ThreadElement
    {
        private boolean _idle;
        public Thread _thread;
        private Date _startTime = null;

        public ThreadElement(Thread thread)
        {
            _thread = thread;
            _idle = true;
            _startTime = new Date();
        }
    }

    /**
     * Worker thread whose _lock is the pool itself, so its queue and thread-list steps are
     * serialized with the pool's synchronized methods, while its own monitor is the one it waits
     * on for new work.
     */
    private class PoolThread extends Thread
    {
        private Object _lock;
        public String _myName = "";
        public int _thisThreadNum;

        public PoolThread(Object lock,
                          String name)
        {
            super(name);
            _lock = lock;
            setPriority(2);

            setName(name);
            _myName = name;
            // The element for this thread is added to the list only after construction, so the
            // current size is the index it will get; this number is the slot passed to listeners'
            // updateThread.
            _thisThreadNum = _availableThreads.size();
        }

        public void run()
        {
            String funcname = "ICS::TPImpl::run:";
            Runnable job = null;
            boolean haveJob;

            while (true)
            {
                synchronized (_lock)
                {
                    // With nothing queued, the worker flags its own entry idle so addJob can pick
                    // it; if its entry is gone it has been removed from the pool and the thread
                    // ends.
                    if (_pendingJobs.size() == 0)
                    {
                        if (_debug)
                        {
                            GeneralUtils.log("Idle Thread...", funcname);
                        }
                        int index = findMe();
                        if (index == -1)
                            return;
                        ((ThreadElement)_availableThreads.get(index))._idle =
                            true;
                        haveJob = false;
                    }
                    else
                    {
                        // Jobs are taken first-in first-out, and taking one happens under the lock
                        // so two workers cannot take the same job.
                        job = (Runnable)_pendingJobs.firstElement();
                        _pendingJobs.removeElementAt(0);
                        haveJob = true;
                    }
                }

                // the job itself runs outside the lock
                if (haveJob)
                {
                    // A MarkEndJob that is not also a DocumentBuilder relabels this worker and
                    // resets the shared job counter to 0, so numbering restarts for what follows.
                    if(!(job instanceof DocumentBuilder) && (job instanceof MarkEndJob)) {
                        _myName = "EndJob";
                        jobNum = 0;
                    }
                    GeneralUtils.log("Pool:"+_myName+" Indexing resource "+jobNum+" with "+_pendingJobs.size()+" pending.",funcname);
                    // Listeners get the job number against _totalResources, then this worker's
                    // slot set to 100 before the run and to 0 after it completes normally.
                    notifyProcess(jobNum);

                    try{
                        notifyStart(_thisThreadNum);

                        job.run();

                        notifyEnd(_thisThreadNum);
                    }
                    catch(Throwable t){
                        GeneralUtils.log("Got an error, pushing back onto pending queue",funcname);
                        t.printStackTrace();

                        // A failing DocumentBuilder is queued again at the tail only when
                        // attemptAgain returns true; any other failing job is dropped, and on
                        // failure the slot is not reset to 0.
                        if((job instanceof DocumentBuilder) &&
                           ((DocumentBuilder)job).attemptAgain()){
                            _pendingJobs.add(job);
                        }

                    }

                    GeneralUtils.log("Resource "+jobNum+" indexed. ",funcname);
                    job = null;

                    // Records that at least one job has been run or has failed, which both
                    // emptiness checks require.
                    _initialized = true;
                    jobNum++;

                    if (_debug)
                    {
                        GeneralUtils.log(getStats().toString(), funcname);
                        showJobs();
                    }

                    // After a job the worker goes straight back to the queue, so it only waits
                    // once the queue is empty.
                    continue;
                }

                try
                {
                    // The worker waits on its own monitor, which addJob notifies after marking it
                    // busy; with _maxIdleTime -1 it waits without limit, otherwise it also wakes
                    // after that many milliseconds.
                    synchronized (this)
                    {
                        if (_maxIdleTime == -1)
                        {
                            wait();
                        }
                        else //time out if idle
                        {
                            wait(_maxIdleTime);
                        }
                    }
                } catch (InterruptedException e)
                {
                    // An interrupt during the wait removes this worker from the pool and ends it.
                    synchronized (_lock)
                    {
                        if (_debug)
                        {
                            GeneralUtils.log("Interrupted...", funcname);
                        }
                        removeMe();
                    }
                    return;
                }

                synchronized (_lock)
                {
                    // After waking with nothing queued, the worker retires only when minThreads is
                    // set and the pool holds more than that many threads; e.g. minThreads 2 with 3
                    // threads lets it go, while with 2 threads it loops back.
                    if (_pendingJobs.size() == 0 &&
                        _minThreads != -1 &&
                        _availableThreads.size() > _minThreads)
                    {
                        if (_debug)
                        {
                            GeneralUtils.log("Thread timed out...", funcname);
                        }
                        removeMe();
                        return;
                    }
                }
            }
        }

        /**
         * Tells every listener this worker's slot is at 0; with a null listener vector nothing is
         * sent.
         */
        private void notifyEnd(int thisThreadNum)
        {
            if(_indexListeners!=null){
                Enumeration e = _indexListeners.elements();
                while(e.hasMoreElements()){
                    IndexListener il = (IndexListener)e.nextElement();
                    il.updateThread(thisThreadNum,0);
                }
            }
        }

        /**
         * Counterpart of notifyEnd, reporting 100 for the slot while a job runs.
         */
        private void notifyStart(int thisThreadNum)
        {
            if(_indexListeners!=null){
                Enumeration e = _indexListeners.elements();
                while(e.hasMoreElements()){
                    IndexListener il = (IndexListener)e.nextElement();
                    il.updateThread(thisThreadNum,100);
                }
            }
        }

        /**
         * Reports the job number against the total set through setTotalResources, which stays 0
         * until that is called.
         */
        private void notifyProcess(int jobNum)
        {
            if(_indexListeners!=null){
                Enumeration e = _indexListeners.elements();
                while(e.hasMoreElements()){
                    IndexListener il = (IndexListener)e.nextElement();
                    il.updateProgress(jobNum,_totalResources);
                }
            }
        }
    }

    //vars
    private int _maxThreads = -1;
    /**
     * As with _maxThreads, -1 means unset; with no minimum, idle workers never retire after a
     * timed-out wait.
     */
    private int _minThreads = -1;
    /**
     * Milliseconds a worker waits for work before checking whether it should retire.
     */
    private int _maxIdleTime = 60000;

    /**
     * First-in first-out queue of Runnables; Vector's methods synchronize single calls, and the
     * pool's monitor serializes the compound steps.
     */
    private Vector _pendingJobs = new Vector();
    /**
     * ThreadElements in creation order; positions shift as workers remove themselves, so workers
     * look themselves up by thread identity.
     */
    private Vector _availableThreads = new Vector();

    private boolean _debug = false;
    /**
     * Until a job has run, both emptiness checks return false even with an empty queue.
     */
    private boolean _initialized = false;
    private String _name = "ThreadPool";
    private boolean _endTest = true;
    /**
     * Cleared by the start property; new workers are then created unstarted, and start() launches
     * them later.
     */
    private boolean _startThreads = true;

    /**
     * Static, so one counter is shared by every pool instance and every worker.
     */
    protected static int jobNum = 0 ;

    private FileWriter _fos = null;
    private Runtime _rt = null;
    private Vector _indexListeners;
    public int _threadNum = 0;

    /**
     * Denominator for updateProgress.
     */
    private int _totalResources;

    //constructor
    public ThreadPoolImpl(Properties props)
        throws NumberFormatException, IllegalArgumentException
    {
        // An empty listener vector means notifications go to nobody.
        this(props, new Vector());
    }

    public ThreadPoolImpl(Properties props,Vector indexListeners)
        throws NumberFormatException, IllegalArgumentException
    {
        _threadNum = 0;
        _indexListeners = indexListeners;

        // With null properties every default stays: no thread limit, no minimum, 60000 ms idle
        // time, and workers started on creation.
        if (props == null)
            return;

        Object o = props.getProperty("maxThreads");
        if (o != null)
        {
            // Integer.parseInt lets a non-numeric value escape as NumberFormatException.
            int n = Integer.parseInt( (String)o);
            if (n < 1)
             {
             throw new IllegalArgumentException(
                "maxThreads must be an integral value greater than 0");
             }
            _maxThreads = n;
         }

        o = props.getProperty("minThreads");
        if (o != null)
        {
             int n = Integer.parseInt( (String)o);
             if (n < 0)
              {
              throw new IllegalArgumentException(
                "minThreads must be an integral value greater than or equal to 0");
                }
             // minThreads is checked only against a maxThreads already read above; e.g. maxThreads
             // 4 with minThreads 5 is rejected, but minThreads 5 alone is accepted.
             if (_maxThreads != -1 && n > _maxThreads)
             {
                 throw new IllegalArgumentException(
                     "minThreads cannot be greater than maxThreads");
             }
             _minThreads = n;
         }

        o = props.getProperty("maxIdleTime");
        if (o != null)
        {
            int n = Integer.parseInt((String)o);
            if (n < 1)
             {
             throw new IllegalArgumentException(
                "maxIdleTime must be an integral value greater than 0");
             }

             _maxIdleTime = n;
          }

        // These keys act as flags: any value, even an empty one, switches the setting.
        o = props.getProperty("debug");
        if (o != null)
        {
            _debug = true;
        }

        o = props.getProperty("start");
        if (o != null)
        {
            _startThreads = false;
        }

        o = props.getProperty("name");
        if (o != null)
        {
            _name = (String)o;
        }

        o = props.getProperty("noEndTest");
        if (o != null)
        {
            _endTest = true;
        }

    }

    /**
     * Drops queued jobs only; jobs already taken by workers keep running.
     */
    public synchronized void clearJobs()
    {
        _pendingJobs.removeAllElements();
    }

    public synchronized void addPendingJobs(Vector jobList)
    {
        _pendingJobs.addAll(jobList);
        // Only positions from tailPos to the end pass through addJob, which is every position when
        // unlimited. Each step removes element i and addJob appends it again at the tail, so the
        // size stays fixed. With maxThreads 2 and 10 queued, tailPos is 10-1-2=7 and i runs 7, 8
        // and 9, giving three addJob calls that may wake or create workers.
        int tailPos = (_maxThreads == -1) ? 0 : _pendingJobs.size() - 1 - _maxThreads;

        if (tailPos < 0)
            tailPos = 0;

        for (int i = tailPos; i < _pendingJobs.size(); i++)
        {
            Runnable r = (Runnable)_pendingJobs.remove(i);
            addJob(r);
        }
    }

    /**
     * Starts each listed worker and marks it busy; a worker already started makes Thread.start
     * throw IllegalThreadStateException, which is logged before the loop moves on.
     */
    public void start(){
        String funcname = "ICS::TPImpl::start:";

        GeneralUtils.log("Starting thread pool with "+_availableThreads.size()+" threads.",funcname);

        for(int i=0;i<_availableThreads.size();i++){
            try
            {
                ThreadElement e = (ThreadElement)_availableThreads.get(i) ;
                e._idle = false;
                e._thread.start();
                GeneralUtils.log("Started "+i,funcname);
            }
            catch (Exception e)
            {
                GeneralUtils.log("Exception starting up paused thread "+e,funcname);
            }
        }
    }

    public void setTotalResources(int i){
        _totalResources = i;
    }

    public synchronized void addJob(Runnable job)
    {
        String funcname = "ICS::TPImpl::addJob:";

        // The job is queued before a worker is chosen; a worker woken or created here takes
        // whatever is at the head, not necessarily this job.
        _pendingJobs.add(job);

        // With no idle worker, a new one is created while below maxThreads; at the limit the job
        // waits in the queue for a worker to finish.
        int index = findFirstIdleThread();
        if (index == -1)
        {
            if (_maxThreads == -1 ||
                _availableThreads.size() < _maxThreads)
            {
                if (_debug)
                {
                    GeneralUtils.log("Creating a new Thread...", funcname);
                }
                //create a new thread

                ThreadElement e = new ThreadElement(new PoolThread(this, new String(_name +"_"+ _availableThreads.size())));
                // Unstarted workers keep the idle flag set by ThreadElement, so later addJob calls
                // may pick them; notifying them does nothing until start() runs them.
                if(_startThreads){
                    GeneralUtils.log("Start threads is true, so starting them up", funcname);
                    e._idle = false;
                    e._thread.start();
                }
                else{
                    GeneralUtils.log("STARTING THREADS IS FALSE",funcname);
                }
                // The new worker's first step locks the pool, which addJob still holds, so it
                // cannot look for its entry before this add.
                _availableThreads.add(e);

            }
            else
            {
                if (_debug)
                {
                    GeneralUtils.log(
                        "Max Threads created and all threads in the pool are busy.",
                        funcname);
                }

            }

        }
        else
        {
            if (_debug)
            {
                GeneralUtils.log("Using an existing thread...", funcname);
            }
            ((ThreadElement)_availableThreads.get(index))._idle = false;
            ((ThreadElement)_availableThreads.get(index))._startTime = new Date();
            // Marking busy and resetting the start time come before the notify so the worker is
            // not picked twice and its age counts from this job; notify needs the thread's
            // monitor, the same one it waits on.
            synchronized (((ThreadElement)_availableThreads.get(index))._thread)
            {
                ((ThreadElement)_availableThreads.get(index))._thread.notify();
            }

        }

    }

    /**
     * jobsInProgress counts workers that findNumIdleThreads does not treat as idle, so
     * long-running workers are left out.
     */
    public synchronized Stats getStats()
    {
        Stats stats = new Stats();
        stats.maxThreads = _maxThreads;
        stats.minThreads = _minThreads;
        stats.maxIdleTime = _maxIdleTime;
        stats.pendingJobs = _pendingJobs.size();
        stats.numThreads = _availableThreads.size();
        stats.jobsInProgress = _availableThreads.size() -
            findNumIdleThreads();
        return stats;
    }

    /**
     * Called from a worker without holding the pool monitor; ages printed are elapsed milliseconds
     * divided by 100000.
     */
    private void showJobs(){
        String funcname = "ICS::TPImpl::showJobs:";
        int size = _availableThreads.size();
        GeneralUtils.log("There are "+size+" threads available",funcname);
        for(int i=0;i<size;i++){
            ThreadElement te = (ThreadElement)_availableThreads.get(i);
            if(te._idle){
                GeneralUtils.log("Thread "+i+" is idle",funcname);
            }
            else{
                Date now = new Date();
                GeneralUtils.log(((PoolThread)te._thread)._myName+" : Time now is "+(now.getTime()/100000)+" and start time "+" was "+te._startTime.getTime()/100000+" --> it is now "+(now.getTime()-te._startTime.getTime())/100000+" minutes old.",funcname);
            }
        }
    }

    public synchronized void showPending(){
        String funcname = "ICS::TPImpl::showPending:";
        int size = _pendingJobs.size();

        String jobName = "";
        Runnable job;

        GeneralUtils.log("There are "+size+" pending jobs",funcname);
        for (int i = 0 ; i < size; i++){
            job = (Runnable)_pendingJobs.get(i);
            if (job instanceof DocumentBuilder){
                DocumentBuilder db = (DocumentBuilder) job;
                if(db != null)
                    jobName = ((DocumentBuilder)job).getName();
                else
                    jobName = "Resource";
            }
            else if (job instanceof MarkEndJob)
                jobName = "EndJob";
            GeneralUtils.log("Job " +i+ " " + jobName, funcname);
        }
    }

    /**
     * True when at most two workers count as busy, a job has run and nothing is queued; e.g. 5
     * workers with 3 idle passes, but with 2 idle it fails.
     */
    public synchronized boolean poolEmpty()
    {
        int available = _availableThreads.size();
        int idle = findNumIdleThreads();

        boolean idleMinusTwo = ((available - 2) == idle);
        boolean idleMinusOne = ((available - 1) == idle);
        boolean allIdle = (available == idle);
        boolean initialized = _initialized;
        boolean noPending = (_pendingJobs.size() == 0);

        return ( ((idleMinusTwo) || (idleMinusOne) || (allIdle)) && (initialized) && (noPending));
    }

    /**
     * Stricter check requiring every worker to count as idle.
     */
    public synchronized boolean poolReallyEmpty()
    {
        int available = _availableThreads.size();
        int idle = findNumIdleThreads();

        boolean allIdle = (available == idle);
        boolean initialized = _initialized;
        boolean noPending = (_pendingJobs.size() == 0);

        return ( ((allIdle) && (initialized) && (noPending)));
    }

    private int findNumIdleThreads()
    {
        int idleThreads = 0;

        int size = _availableThreads.size();

        for (int i = 0; i < size; i++)
        {
            boolean tooLong = false;
            Date curTime = new Date();
            // Elapsed milliseconds divided by 100000 must exceed 3 for a busy worker to count as
            // idle: 399999 ms gives 3 and stays busy, while 400000 gives 4 and counts as idle.
            long timeSinceStart = (curTime.getTime() - ((ThreadElement)_availableThreads.get(i))._startTime.getTime())/(100000);

            if(timeSinceStart > 3){
                tooLong = true;
            }

            if ( (((ThreadElement)_availableThreads.get(i))._idle) || tooLong)
                idleThreads++;
        }

        return idleThreads;
    }

    /**
     * Lowest-index idle worker, or -1; addJob reuses it.
     */
    private int findFirstIdleThread()
    {
        int size = _availableThreads.size();
        for (int i = 0; i < size; i++)
        {
            if (((ThreadElement)_availableThreads.get(i))._idle)
                return i;
        }
        return -1;
    }

    //method must be called from inside a synchronized block
    private int findMe()
    {
        // Matches by thread identity, so the result is the caller's current position even after
        // others were removed; -1 means its entry is gone.
        int size = _availableThreads.size();
        for (int i = 0; i < size; i++)
        {
            if ( ((ThreadElement)_availableThreads.get(i))._thread == Thread.
                currentThread())
                return i;

        }
        return -1;
    }

    //method must be called from inside a synchronized block
    private void removeMe()
    {
        // Removes only the caller's entry; a thread not in the list leaves it unchanged.
        int size = _availableThreads.size();
        for (int i = 0; i < size; i++)
        {
            if ( ((ThreadElement)_availableThreads.get(i))._thread == Thread.
                currentThread())
            {
                _availableThreads.remove(i);
                return;
            }

        }
        return;
    }

}
