/*
 * Base for runnables that ping a single server entry. go() sends cmapV3 entries through the
 * manager's execute and every other service type through executeNow.
 */
package nlk.serverManager;

public abstract class PingerTask implements Runnable
{
    public PingerTask(ServerManager slm, ServerEntry se, int[] tsArray)
    {
        _slm = slm;
        _se = se;
        _tsArray = tsArray;
    }

    public abstract void run();

    public void go()
    {
        if (_se.getServiceType().equals("cmapV3"))
            _slm.execute(this);
        else
            _slm.executeNow(this);
    }

    public void setRefreshing(boolean refreshing) { _refreshing = refreshing; }

    public boolean isRefreshing() { return _refreshing; }

    protected ServerManager _slm;
    protected ServerEntry _se;
    protected int[] _tsArray;
    protected boolean _refreshing;
}
