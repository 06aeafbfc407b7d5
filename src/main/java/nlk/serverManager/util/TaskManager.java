package nlk.serverManager.util;

import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A task manager
 * Tasks submitted to it (scheduleNow or schedule) are run
 * by a timer, each execution in its own thread.
 *
 */
public class TaskManager {
	
	// the timer for executing scheduled tasks
	private Timer _timer;
	
	// a hashtable of task info (indexed by serviceType)
	private Hashtable _taskList;
	
	/**
	 * Constructor
	 */
	
	public TaskManager() {
		// Daemon timer, so a pending schedule does not keep the JVM running once other threads
		// end.
		_timer = new Timer("SLM_TaskManagerTimer", true);
		_taskList = new Hashtable();
	}
	
	/**
	 * Schedule a task to run as a timer task -
	 * Call me to schedule a recurring task.  The task
	 * will be executed every period. A task previously
	 * scheduled for the same service type is cancelled.
	 * @param task the task to schedule.
	 * @param delay delay in milliseconds before task is to be executed.
	 * @param period time in milliseconds between successive task executions
	 */
	public void schedule(Task task, long delay, long period) {
		// Checked before cancelTask, so a bad period leaves any earlier task for this type still
		// running.
		if(period <= 0) {
			throw new IllegalArgumentException ("period must be > 0");
		}
		
		String serviceType = task.getServiceType();

		// cancel previously scheduled task, if any
		cancelTask(serviceType);

		// At most one recurring task per service type; this entry replaces the one just cancelled.
		TaskInfo tInfo = new TaskInfo(serviceType, task, period);
		_taskList.put(serviceType, tInfo);   
		
		// schedule the timer	
		_timer.schedule(tInfo._timerTask, delay, period);
	}

	/**
	 * Schedule a task to run now
	 * @param task the task to schedule.
	 */
	public void scheduleNow(Task task) {
		schedule(task, 0);
	}
	
	/**
	 * Schedule a task
	 * @param task the task to schedule.	 
	 * @param delay delay in milliseconds before the task will be
	 * executed.
	 */	
	public void schedule(Task task, long delay) {

		// One-shot tasks are not put in _taskList, so cancelTask cannot stop them.
		MyTimerTask mtt = new MyTimerTask(task);

		// schedule the timer	
		_timer.schedule(mtt, delay);
	}
	
	/**
	 * cancel previously scheduled task
	 */
	public void cancelTask(String serviceType) {
		TaskInfo tInfo = (TaskInfo) _taskList.get(serviceType);
		if(tInfo != null) {
			// Cancelling stops future runs only; a run whose thread has already started keeps
			// going.
			tInfo._timerTask.cancel();
			_taskList.remove(serviceType);
		}	
	}
	
	/**
	 * A task info consists of a serviceType, a task and its associated
	 * TimerTask.
	 */
	private static class TaskInfo {
		public final String _serviceType;
		public final TimerTask _timerTask;
		public final long _period;
		public final Runnable _task;
		
		/**
		 * Constructor
		 * @param serviceType
		 * @param task
		 * @param period in millisecs
		 */
		public TaskInfo(String serviceType, Runnable task, long period) {
			_serviceType = serviceType;
			_task = task;
			_period = period;			
			_timerTask = new MyTimerTask(_task);
		}
	}
	
	/**
	 * My timer task - It runs the managed task in a separate thread.
	 */
	private static class MyTimerTask extends TimerTask {
		
		// the managed task
		private Runnable _task;
		
		public MyTimerTask(Runnable task) {
			_task = task;
		}

		/**
		 * run the task in a separate thread.
		 */
		public void run() {
			// A fresh thread per run keeps a slow task from delaying others on the single timer
			// thread; runs of one task may overlap if a run outlasts the period.
			Thread t = new Thread(_task, "TaskManager-Timer");
			t.start();
		}
		
	}
	
}
