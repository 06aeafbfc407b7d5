package us.quadenia.util;

import java.util.LinkedList;

/**
 * Implementation of a pool of threads. Threads can be configured to:
 * <ul>
 *   <li>never get removed</li>
 *   <li>get removed after a period of being idle</li>
 *   <li>be specified as daemon or non-daemon</li>
 * </ul>
 *
 * The execute order will be:
 * <ul>
 *   <li>when a request comes in to execute a task, and the pool is below its minimum size, create a new thread</li>
 *   <li>if no thread is idle and the pool is below its maximum size, create a new thread</li>
 *   <li>the task is queued and taken by the next available thread</li>
 * </ul>
 *
 * The pool size can be reduced (not below the minimum size) with {@link #setSize(int)}:
 * <ul>
 *   <li>{@code idle}: threads in excess get removed when they wake up</li>
 *   <li>{@code running}: threads in excess get removed after completing their current task</li>
 * </ul>
 */
public class ThreadPool extends ThreadGroup
{
  /**
   * Specify that tasks must be added at the end of the queue.
   */
  public static final int FIFO = 1;

  /**
   * Specify that tasks must be added at the head of the queue.
   */
  public static final int LIFO = 2;

  //
  // constructors
  //

  /**
   * Create a new work pool with the specified name.
   * The pool size is fixed by both min. and max. settings, and is initialized to start with no threads.
   *
   * @param name    name for the pool (used to name the thread group and its threads)
   * @param minSize minimum number of threads
   * @param maxSize maximum number of threads
   */
  public ThreadPool(String name, int minSize, int maxSize)
  {
    this(name, minSize, maxSize, 0, false);
  }

  /**
   * Create a new work pool with the specified name.
   * The pool size is fixed by both min. and max. settings, and is initialized to start with no threads.
   *
   * @param name     name for the pool (used to name the thread group and its threads)
   * @param minSize  least number of threads (>= 0)
   * @param maxSize  max number for the threads (> 0)
   * @param isDaemon boolean param indicating if the execution thread must be a daemon or not
   */
  public ThreadPool(String name, int minSize, int maxSize, boolean isDaemon)
  {
    this(name, minSize, maxSize, 0, isDaemon);
  }

  /**
   * Create a new thread pool with specified minimum and maximum size, and maximum idle time for a thread.
   * A thread that has not processed a task for the specified amount of time will exit if the pool size is above the minimum.
   * Note that a thread's max idle time may be approximate: it will not be interrupted, but may finish
   * its last task.
   *
   * @param name        name for the pool (used to name the thread group and its threads)
   * @param minSize     least number of threads
   * @param maxSize     max number for the threads
   * @param maxIdleTime maximum time a thread can be idle before it gets removed from the pool
   * @param isDaemon    boolean param indicating if the execution thread must be a daemon or not
   */
  public ThreadPool(String name, int minSize, int maxSize, long maxIdleTime, boolean isDaemon)
  {
    this(name, minSize, maxSize, maxIdleTime, isDaemon, Thread.NORM_PRIORITY);
  }

  /**
   * Create a new thread pool with specified minimum and maximum size, and maximum idle time for a thread.
   * A thread that has not processed a task for the specified amount of time will exit if the pool size is above the minimum.
   * Note that a thread's max idle time may be approximate: it will not be interrupted, but may finish
   * its last task.
   *
   * @param name           name for the pool (used to name the thread group and its threads)
   * @param minSize        least number of threads
   * @param maxSize        max number for the threads
   * @param maxIdleTime    maximum time a thread can be idle before it gets removed from the pool
   * @param isDaemon       boolean param indicating if the execution thread must be a daemon or not
   * @param threadPriority the thread priority, ranging between <code>Thread.MIN_PRIORITY</code> and <code>Thread.MAX_PRIORITY</code>.
   */
  public ThreadPool(String name, int minSize, int maxSize, long maxIdleTime, boolean isDaemon, int threadPriority)
  {
    // The static counter gives each pool a distinct group name, such as pool_0 then pool_1; it is
    // incremented without synchronization.
    super(name + "_" + _threadGroupId++);

    if (minSize < 0)
    {
      throw new IllegalArgumentException("minSize must be greater or equal than 0");
    }
    if (maxSize < 1)
    {
      throw new IllegalArgumentException("maxSize must be greater than 0");
    }
    if (maxIdleTime < 0)
    {
      throw new IllegalArgumentException("maxIdleTime must be greater or equal than 0");
    }
    if (threadPriority < Thread.MIN_PRIORITY)
    {
      threadPriority = Thread.MIN_PRIORITY;
    }
    else if (threadPriority > Thread.MAX_PRIORITY)
    {
      threadPriority = Thread.MAX_PRIORITY;
    }

    _threadPoolName = name;

    _minSize = minSize;
    // A maxSize below minSize is raised to minSize, so new ThreadPool("p", 4, 2) allows 4 threads.
    _maxSize = (maxSize > minSize) ? maxSize : minSize;
    _maxIdleTime = maxIdleTime;

    _poolSize = 0;
    _idleThreads = 0;
    _isDaemon = isDaemon;
    _queue = new LinkedList();
    _threadPriority = threadPriority;
  }

  /**
   * Returns the number of requests pending on the queue.
   *
   * @return int number of pending requests
   */
  public int getPendingRequestCount()
  {
    synchronized (_queue)
    {
      return _queue.size();
    }
  }

  //
  // public api
  //

  /**
   * Execute a work request. The work will execute after one of the pool's threads processes it.
   * The request will execute in FIFO order. If the pool is below minimum size,
   * or all threads are active and the pool size is not at maximum, a new worker thread will be added to the pool.
   * If the pool is at maximum size, and all threads are active, the request will be honored as soon as the next worker
   * finishes its current request and becomes idle.
   *
   * @param r the Runnable task to be executed, may not be null
   */
  public void execute(Runnable r)
  {
    execute(r, FIFO);
  }

  /**
   * Execute a work request. The work will execute after one of the pool's threads processes it.
   * The request will execute in the queue discipline specified by the <code>queueDisc</code> parameter.
   * If the pool is below minimum size, or all threads are active and the pool size is not at maximum, a new worker thread will be added to the pool.
   * If the pool is at maximum size, and all threads are active, the request will be executed as soon as the next worker finishes its current request and becomes idle.
   *
   * @param r         the Runnable task to be executed, may not be null
   * @param queueDisc queue discipline, FIFO or LIFO
   */
  public void execute(Runnable r, int queueDisc)
  {
    synchronized (_queue)
    {
      // _poolSize is counted before the thread runs, so calls made before the new worker is idle
      // do not start extra threads beyond the limits.
      if ((_poolSize < _minSize) || ((_idleThreads == 0) && (_poolSize < _maxSize)))
      {
        _poolSize++;
        startThread();
      }

      switch (queueDisc)
      {
        case FIFO:
          _queue.addLast(r);
          break;
        case LIFO:
          _queue.addFirst(r);
          break;
        default:
          // An invalid discipline throws after a thread may already have been started for this
          // request.
          throw new IllegalArgumentException("Invalid queue discipline.");
      }

      // One task wakes one waiting worker.
      _queue.notify();
    }
  }

  /**
   * Clears the pending tasks from the queue.
   */
  public void clear()
  {
    synchronized (_queue)
    {
      _queue.clear();
    }
  }

  /**
   * Adjust the size of the thread pool.
   * Note that if there are more threads running than the new size, the soon-to-be-removed threads may continue
   * running until they are done executing their current work.
   *
   * @param size the number of threads in the pool
   * @throws IllegalArgumentException if the size is less than the minimum size (established at construction)
   */
  public void setSize(int size)
  {
    if (size < _minSize)
    {
      throw new IllegalArgumentException("size cannot be less than min size");
    }
    // Compares with the current maximum, so setting the same size again does nothing.
    if (size == _maxSize)
    {
      return;
    }

    synchronized (_queue)
    {
      _maxSize = size;
    }

    // Grows the pool only while no thread is idle; shrinking relies on workers noticing _poolSize
    // > _maxSize when they wake or finish a task.
    while (true)
    {
      synchronized (_queue)
      {
        if (_idleThreads == 0 && _poolSize < _maxSize)
        {
          _poolSize++;
          startThread();
          _queue.notify();
        }
        else
        {
          return;
        }
      }
    }
  }

  /**
   * The size for the pool. This size may differ from the <code>maxSize</code> specified in the constructor
   * since threads may choose to exit the pool if they have been idle for too long.
   *
   * @return int the current number of threads in the pool.
   */
  public int getSize()
  {
    synchronized (_queue)
    {
      return _poolSize;
    }
  }

  /**
   * Return the minSize set at construction.
   */
  public int getMinSize()
  {
    synchronized (_queue)
    {
      return _minSize;
    }
  }

  /**
   * Return the maximum number of threads allowed in the pool (includes both active and inactive).
   * Please note that this value may differ from the size of the pool, since threads
   * may decide to exit the thread pool if they have been idle for too long.
   */
  public int getMaxSize()
  {
    synchronized (_queue)
    {
      return _maxSize;
    }
  }

  //
  // private methods
  //

  private void startThread()
  {
    Thread t = new WorkerThread();
    t.setDaemon(_isDaemon);
    t.setPriority(_threadPriority);
    t.start();
  }

  private class WorkerThread extends Thread
  {
    public WorkerThread()
    {
      super(ThreadPool.this, ThreadPool.this._threadPoolName + "-wThread-" +
            ThreadPool.this._threadId++);
    } // WorkerThread

    /**
     * Executes the threaded task.
     */
    @Override
    public void run()
    {
      boolean removeFromPool = false;
      while (true)
      {
        Runnable r;
        synchronized (_queue)
        {
          // Counted as idle while waiting for the queue; execute reads this count to decide
          // whether a new thread is needed.
          _idleThreads++;

          while (_queue.isEmpty())
          {
            try
            {
              long start = System.currentTimeMillis();
              if (_maxIdleTime > 0)
              {
                _queue.wait(_maxIdleTime);
                // The elapsed-time check separates a real timeout from an early notify or spurious
                // wakeup; the pool never shrinks below _minSize this way.
                if (_queue.isEmpty() && (System.currentTimeMillis() - start >= _maxIdleTime) && (_poolSize > _minSize))
                {
                  removeFromPool = true;
                  break;
                }
              }
              else
              {
                _queue.wait();
              }

              if (_poolSize > _maxSize)
              {
                removeFromPool = true;
                break;
              }
            }
            catch (InterruptedException ix)
            {
              continue;
            }
          }

          _idleThreads--;

          // Also checked after a task, so a worker above a reduced maximum exits without taking
          // another task.
          if (removeFromPool || (_poolSize > _maxSize))
          {
            _poolSize--;
            if (!_queue.isEmpty())
            {
              _queue.notify();
            }
            return;
          }
          else
          {
            r = (Runnable) _queue.removeFirst();
          }
        }

        try
        {
          // Runs outside the lock so other workers and execute callers are not blocked; an Error
          // thrown here ends the worker without decrementing _poolSize.
          r.run();
        }
        catch (RuntimeException e)
        {
          // if we really wanted to do something, this exception could be sent
          // *up* to the thread on which 'execute()' was invoked.
          // Thus, a caller may want to register exception handlers.
          // For now, it is just printed and the worker keeps running.
          e.printStackTrace();
        }

      }
    }
  }

  private final long _maxIdleTime;
  private final int _minSize;
  private int _maxSize;
  private int _poolSize;
  private final LinkedList _queue;
  private final boolean _isDaemon;
  private int _idleThreads;
  private static int _threadGroupId = 0;
  private String _threadPoolName;
  private int _threadId;
  private int _threadPriority;

}
