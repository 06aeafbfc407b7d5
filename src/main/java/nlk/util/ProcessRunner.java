package nlk.util;

import core.util.CoreOptionPane;

import java.awt.Component;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JOptionPane;

import us.quadenia.swing.SafeJFrame;

/**
 * The purpose of this class is to create a wrapper around the runtime exec process, providing
 * the convenience of being able to run commands asynchronously with an identified time out.
 * 
 * Instantiation requires the following parameters:
 * 	   parent: Component or null
 *     command: The process command string
 *     timeoutInSeconds: Time out in seconds before the parent will be notified
 *     errorMsg: What a user sees after the timeout if the parent was non-null and the process
 *     		   hasn't finished. 
 * User interaction is provided in the form of an optionpane with the users responses from Yes
 * or No. Yes assumes the user wants to continue waiting. No (cancel,close X) terminates the 
 * the process and returns a false.
 * Note: If none of these is acceptable, simply pass a null component.
 * 
 * returns true if the process finished
 * returns false if
 *  - The timeout was activated and the user aborted the process
 */
public class ProcessRunner
{
	/**
	 * Note: user must call run after instantiation to kick it off.
	 * @param parent
	 * @param command
	 * @param timeoutInSeconds
	 * @param errorMsg
	 */
	public ProcessRunner(Component parent, String command,int timeoutInSeconds, String errorMsg)
	{
		_parent = parent;
		_command = command;
		_timeout = timeoutInSeconds;
		_errorMsg = errorMsg;
		_this = this;
		// The worker thread holds this lock from exec until waitFor returns, so acquiring it in
		// run() signals that the process is done.
		_lock = new ReentrantLock();
	}
	
	/**
	 * Companion ctor to make an optional use of the notifier easier.
	 */
	public ProcessRunner(String command, int timeoutInSeconds)
	{
		this(null,command,timeoutInSeconds,null);
	}
	
	/**
	 * Private method. Kicks off the spawning and waitfor in a thread. 
	 */
	private void runProcess()
	{
		// The worker sets _started only after exec succeeds and _runComplete only after waitFor
		// returns.
		Thread t = new Thread()
		{
			public void run()
			{
				try 
				{		
					System.out.println("Aquiring lock");
					_lock.lock();
					System.out.println("Process starting");
					_proc = Runtime.getRuntime().exec(_command);
					_proc.getOutputStream().close();
					new ThumbnailGenerator.StreamGobbler(_proc.getInputStream(), "out", false);
					new ThumbnailGenerator.StreamGobbler(_proc.getErrorStream(), "err", false);
					_started = true;
					_proc.waitFor();
					_runComplete = true;
					System.out.println("Process finished");
				}
				catch (IOException e)
				{
					_started = true;
					e.printStackTrace();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				finally
				{
					// Unlocks only if lock() actually succeeded on this thread.
					if (_lock.isHeldByCurrentThread())
					{
						_lock.unlock();
					}	
					System.out.println("Lock Released");
				}
			}
		};
		
		t.start();
	}
	
	/**
	 * Kicks off the process and returns upon either completion or termination.
	 * Calls the notification loop at timeout
	 * Returns true on completion, false on termination
	 * @return
	 */
	public boolean run()
	{
		// Flag used to exit the while loop
		boolean _executing = true;

		// Ensure the lock is unlocked. May have to do more than just this to verify state.
		if (_lock.isHeldByCurrentThread())
		{
			_lock.unlock();
		}
		
		// Start the process
		runProcess();
		
		// Async loop
		while(_executing)
		{
			// Each pass waits up to _timeout seconds for the lock. A value of 10 gives 10000 ms,
			// computed as a long.
			try 
			{
				// Wait the designated time, and return true if complete
				if (_started == true)
				{
					// Try to gain the lock for the designated amount of seconds
					System.out.println("Attempting lock");
	
					// Note: _lock.tryLock(_timeout*1000, TimeUnit.MILLISECONDS)
					// returns false if the lock is currently locked by the _process and 
					// 						true if the lock was acquired during the timeout
					// Once true is returned I seem to have truely aquired the lock even though
					// at times I still have to release the lock
					boolean lockSuccess = _lock.tryLock(_timeout*1000L, TimeUnit.MILLISECONDS);
					if (lockSuccess == true)
					{
						System.out.println("Attempt success");	
					}
					
					// Verify state
					if (_runComplete == true)
					{
						System.out.println("Run Complete returning true");
						return true;
					}

					// The worker released the lock without completing the run
					if (lockSuccess == true)
					{
						System.out.println("Run failed returning false");
						return false;
					}
	
					// If parent is null or error message is null just proceed with async 
					if (_parent  != null && _errorMsg != null)
					{
						// Request user input on handling a timeout condition; 0 means Yes
						int result = CoreOptionPane.showConfirmDialog(_parent, _errorMsg);
						// Any answer other than Yes (0) destroys the process and returns false.
						if (result != JOptionPane.YES_OPTION)
						{
							_executing = false;
							if (_proc != null)
							{
								_proc.destroy();
								_proc = null;
							}
							System.out.println("Returning false" );
							return false;
						}
					}	
				}
			}
			catch(InterruptedException e) 
			{
				System.out.println("Wait was interrupted....");
			}
		}
		
		// Return only if something went wrong.
		return false;
	}

	/**
	 * Demo: "sleep 5" with a 10-second timeout should finish before any prompt appears.
	 */
	public static void main(String[] args)
	{
		SafeJFrame jf = new SafeJFrame("ProcessRunner");
		jf.setSize(200,200);
		jf.setVisible(true);
		ProcessRunner pr = new ProcessRunner(jf,"sleep 5",10,"LongRun did not complete. Continue Waiting?");
		if (pr.run() == true)
		{
			System.out.println("Process finished correctly");
		}
		else
		{
			System.out.println("Process did not finish correctly");
		}	
		System.out.println("Exiting.");
		System.exit(0);
	}
	
	Component _parent = null;
	String _command		= ""; 
	int _timeout   		= 0;
	String _errorMsg    = "";
	boolean _runComplete = false;
	ProcessRunner _this = null;
	Process _proc		= null;
	ReentrantLock _lock;
	volatile boolean _started = false;
}
