/*
 * Pings, for one service type, each server the ServerManager's checkPing accepts, by creating a
 * pinger task with the manager's timeouts and calling go on it. A static table records the running
 * task per type: an unforced task that finds its type taken returns at once, while a forced one
 * takes the entry over. Nothing happens while the manager is offline.
 */
package nlk.serverManager;

import java.util.Enumeration;
import java.util.Hashtable;

import nlk.serverManager.util.Task;

/**
 * Pings, for one service type, every server of the ServerManager's list that is to be pinged, and
 * so keeps their status current. Unless forced, a task does not start while another runs for the
 * same type.
 */
public class StatusTask extends Task
{
    public StatusTask(ServerManager slm, String serviceType, boolean forceExec)
    {
        super(serviceType);
        if (slm == null)
            throw new NullPointerException("slm");
        _slm = slm;
        _forceExec = forceExec;
    }

    public void run()
    {
        if (_slm.isOffline())
            return;
        synchronized (_activeTasks)
        {
            // The check and the put happen under one lock, so two unforced tasks for one type
            // cannot both start.
            if (_activeTasks.containsKey(_serviceType) && !_forceExec)
            {
                ServerManager.log("A status task is already running for: " + _serviceType);
                return;
            }
            _activeTasks.put(_serviceType, this);
        }
        try
        {
            int[] timeouts = _slm.getTimeoutArray();
            for (Enumeration e = _slm.getServerEntries(_serviceType); e.hasMoreElements();)
            {
                ServerEntry se = (ServerEntry) e.nextElement();
                if (!_slm.checkPing(se))
                    continue;
                if (ServerManager.SHOW_TRYING_STATUS_ON_PING_TASK)
                    _slm.updateServerStatus(_serviceType, se.getKey(), "trying", _forceExec);
                PingerTask pt = PingerTaskFactory.createPingerTask(_slm, se, timeouts);
                pt.setRefreshing(_forceExec);
                pt.go();
            }
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
        }
        finally
        {
            synchronized (_activeTasks)
            {
                // Removes the entry only if it still belongs to this task, so a forced task that
                // took the type over keeps its entry until it ends itself.
                if (_activeTasks.get(_serviceType) == this)
                    _activeTasks.remove(_serviceType);
            }
        }
    }

    private final ServerManager _slm;
    private final boolean _forceExec;
    private static final Hashtable _activeTasks = new Hashtable();
}
