package nlk.util.resourceChoosers;

import javax.swing.SwingUtilities;

/**
 * Runs a piece of work on its own thread, then reports back on the event dispatch thread.
 * Subclasses put the work in construct(), which runs on the worker thread and returns the
 * result (see getValue), and update the interface in finished(), which runs on the event
 * dispatch thread once construct() has returned. Nothing runs until start() is called.
 * <p>
 * (Not javax.swing.SwingWorker: this one's work is construct()/finished(), it starts with start()
 * and it can be run again after restart().)
 */
public abstract class SwingWorker
{
    public SwingWorker()
    {
        // The thread is created now but not started; only start() runs it.
        _thread = newThread();
    }

    /**
     * The work; runs on the worker thread. Its return value becomes getValue().
     */
    public abstract Object construct();

    /**
     * Runs on the event dispatch thread after construct() has returned. Does nothing unless
     * overridden.
     */
    public void finished()
    {
    }

    /**
     * Starts the worker thread. Has no effect when the worker was already started (and not
     * restarted since).
     */
    public synchronized void start()
    {
        // _started stops a second start(), which Thread.start would reject. _thread is null once a
        // run has ended, so a worker that has finished must be restarted before it can run again.
        if ( _thread != null && ! _started ) {
            _started = true;
            _status = RUNNING;
            _thread.start();
        }
    }

    /**
     * Interrupts the worker thread, if it is still running.
     */
    public synchronized void interrupt()
    {
        if ( _thread != null ) {
            _thread.interrupt();
            // Only a running worker is marked interrupted; a finished or aborted status is kept.
            // The interrupt does not stop construct() unless construct() checks for it.
            if ( _status == RUNNING ) {
                _status = INTERRUPTED;
            }
        }
    }

    /**
     * Interrupts a run still going, forgets its result, and makes the worker ready to be started
     * again.
     */
    public synchronized void restart()
    {
        interrupt();
        _value = null;
        // The old thread, if it is still running, no longer matches _thread. It therefore drops
        // its result, leaves the status alone and does not call finished().
        _thread = newThread();
        _started = false;
        _status = READY;
    }

    /**
     * Where the worker is: 0 ready (not started), 1 running, 2 interrupted, 3 finished (construct()
     * returned), 4 aborted (construct() threw).
     */
    public synchronized int getStatus()
    {
        return _status;
    }

    /**
     * Waits for construct() to return and gives its result; null when the waiting thread is
     * interrupted (its interrupt status is then set again).
     */
    public Object get()
    {
        while ( true ) {
            Thread thread;

            synchronized ( this ) {
                thread = _thread;
            }
            if ( thread == null ) {
                return getValue();
            }
            try
            {
                thread.join();
                synchronized ( this ) {
                    // If restart() replaced the thread during the wait, loop and wait for the new
                    // one. A null _thread means the current run has ended.
                    if ( thread == _thread || _thread == null ) {
                        return getValue();
                    }
                }
            }
            catch ( InterruptedException xcp )
            {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /**
     * The value construct() returned; null while it is still running (or never started).
     */
    protected synchronized Object getValue()
    {
        return _value;
    }

    private synchronized void setValue(Object value)
    {
        _value = value;
    }

    private Thread newThread()
    {
        final Runnable doFinished = new Runnable()
        {
            public void run()
            {
                finished();
            }
        };

        Runnable doConstruct = new Runnable()
        {
            public void run()
            {
                Thread me = Thread.currentThread();
                // Tells a normal return apart from an exception thrown by construct(), so the
                // finally block can mark the run aborted.
                boolean returned = false;

                try
                {
                    Object value = construct();
                    returned = true;

                    synchronized ( SwingWorker.this ) {
                        // A restart during the run replaces the thread; the old run's result
                        // is dropped.
                        if ( _thread != me ) {
                            return;
                        }
                        setValue(value);
                        if ( _status == RUNNING ) {
                            _status = FINISHED;
                        }
                    }
                }
                finally
                {
                    // Clearing _thread marks the run as ended for get() and start(). Only the
                    // current run may clear it, so a stale run cannot undo a restart.
                    synchronized ( SwingWorker.this ) {
                        if ( _thread == me ) {
                            _thread = null;
                            if ( ! returned ) {
                                _status = ABORTED;
                            }
                        }
                    }
                }

                // This is reached only after a normal return by the current run. An exception
                // leaves through the finally block, and a stale run has already returned, so
                // neither calls finished().
                SwingUtilities.invokeLater(doFinished);
            }
        };

        return new Thread(doConstruct, getClass().getName());
    }

    private Object _value;
    private Thread _thread;
    private boolean _started = false;
    private int _status = READY;

    private static final int READY = 0;
    private static final int RUNNING = 1;
    private static final int INTERRUPTED = 2;
    private static final int FINISHED = 3;
    private static final int ABORTED = 4;
}
