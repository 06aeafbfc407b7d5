package nlk.mom;

/**
 * Implemented by MOM tasks that can be interrupted via the cancel()
 * method; done() is called when the task has finished.
 */
public interface Cancelable
{
    /**
     * Requests that the running task stop.
     */
    public void cancel();
    /**
     * Called once the task has ended, whether cancelled or not.
     */
    public void done();
}
