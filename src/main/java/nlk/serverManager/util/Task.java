package nlk.serverManager.util;

/**
 * A Task is a runnable, tagged with a service type.
 */
public abstract class Task implements Runnable {
	protected final String _serviceType;
	
	public Task(String serviceType) {
		_serviceType = serviceType;	
	}
	
	/**
	 * The service type is the key TaskManager uses to find and replace a recurring task.
	 */
	public String getServiceType() {
		return _serviceType;
	}

	public abstract void run();
}
