/*
 * A watchdog thread that interrupts a target thread once a set time has passed since startTimer,
 * unless cancelTimer runs first. startTimer, cancelTimer and run share the target, the timeout and
 * the start time under this object's monitor. The two synchronized methods call notifyAll to wake
 * run so it can re-check them. The thread must be started with start() before any timer can fire.
 */
package nlk.util;

public class Alarm extends		Thread
{



//===============================================================================================
//	MEMBER VARIABLE DECLARATIONS
//===============================================================================================

private long			_startTime;
private long			_endTime;
private Thread			_threadToInterrupt;
private long			_timeToInterrupt;



//===============================================================================================
//	METHODS
//===============================================================================================

public
Alarm ()
{
	String		funcname = "AlarmThread::<init>: ";
	
	System.out.println (funcname + "Alarm created.");
}	// Alarm ()


/**
 * A new call replaces any pending target and restarts the clock from now. run then measures the
 * remaining time from this new _startTime.
 */
public synchronized void
startTimer (Thread threadToInterrupt, long timeToInterrupt)
{
	String		funcname = "AlarmThread::startTimer: ";
	
	_threadToInterrupt = threadToInterrupt;
	_timeToInterrupt = timeToInterrupt;
	
	System.out.println (funcname + "Timer started for " + timeToInterrupt + " ms.");
	
	_startTime = System.currentTimeMillis ();
	notifyAll ();
}	// startTimer ()


/**
 * Clearing the target and the timeout makes a waking run take the no-interrupt branch and then
 * fall back to an untimed wait.
 */
public synchronized void
cancelTimer ()
{
	String					funcname = "AlarmThread::cancelTimer: ";
	
	_endTime = System.currentTimeMillis ();
	System.out.println (funcname + "Timer cancelled after " + (_endTime - _startTime) + " ms.");
	
	_threadToInterrupt = null;
	_timeToInterrupt = 0;
	
	notifyAll ();
}	// cancelTimer ()


public void
run ()
{
String						funcname = "AlarmThread::run: ";

/* Run method:
	loop {
		synchronized (this)
		{
			if (_timeToInterrupt > 0)
			{
				<record timeToInterrupt>
				<record startTime>
				wait(_timeToInterrupt);
				<record endTime>
				if _threadToInterrupt != null
					<interrupt it>
					<set to NULL>
					<set _timeToInterrupt to 0>
			}
		}
	}
*/

	while (true)
	{
		// run holds the monitor except while inside wait, so the synchronized setters can only
		// change the fields while run is waiting.
		synchronized (this)
		{
			try
			{
				if (_timeToInterrupt > 0)
				{
					long         _lastTimeToInterrupt = _timeToInterrupt;
					long         startTime = System.currentTimeMillis ();
	
					System.out.println (funcname + "Calling timed wait(" + _timeToInterrupt + ")");
					// An early or spurious wakeup does not interrupt the target; the loop waits out the rest.
					long         remaining = _startTime + _timeToInterrupt - startTime;
					// Example: a 500 ms timer started at 1000 and reached here at 1200 waits 300
					// ms. When remaining is zero or less the deadline has passed and the check
					// below runs at once.
					if (remaining > 0)
						wait (remaining);
					long         endTime = System.currentTimeMillis ();
	
					System.out.println (funcname + "_timeToInterrupt now " + _timeToInterrupt + " Woke up from timed wait(" + _lastTimeToInterrupt + ")" +
							" after " + (endTime - startTime) + " ms.");
	
					// The target is interrupted only if it is still set and the full timeout has
					// passed since _startTime. A wake from notifyAll before then leaves the target
					// alone.
					if (_threadToInterrupt != null && endTime - _startTime >= _timeToInterrupt)
					{
						System.out.println (funcname + "Interrupting ThumbnailGeneration thread.");
						_threadToInterrupt.interrupt ();
						_threadToInterrupt = null;
						_timeToInterrupt = 0;
					}
					else
						System.out.println (funcname + "NOT Interrupting ThumbnailGeneration thread.");
				}
				else
				{
					System.out.println (funcname + "Calling wait()");
					// With no timer set, the thread waits until startTimer or cancelTimer notifies
					// it.
					wait ();
					System.out.println (funcname + "Woke up from wait()");
				}
			}
			catch(Throwable t)
			{
				// Catching Throwable also catches an InterruptedException sent to this thread, so
				// the loop keeps running.
				t.printStackTrace (); 
			}
		}
	}		// ...loop: forever

}	// run ()


}	// class Alarm
