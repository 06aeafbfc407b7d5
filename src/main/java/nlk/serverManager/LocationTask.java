package nlk.serverManager;

import java.util.Enumeration;
import java.util.Hashtable;

import nlk.serverManager.util.Task;

/**
 * Runs every locator for a service type, adds or updates the servers found, and marks cached
 * servers that none of the locators returned.
 */
public class LocationTask extends Task
{
    /**
     * Creates a new LocationTask for the given serviceType. If a task
     * is already executing for this serviceType the new task will not execute.
     * If the manager is currently offline or if location is currently
     * disabled the task will not execute.
     * @param slm
     * @param serviceType
     */
    public LocationTask(ServerManager slm, String serviceType)
    {
        this(slm, serviceType, false);
    }

    /**
     * Creates a new LocationTask for the specified serviceType. If forceExec is
     * true, and a task is already running for this serviceType, it will be
     * stopped and this task will be executed. If forceExec is false, and a task
     * is already running for this serviceType this task will not execute. If the
     * manager is currently offline or if location is currently disabled the 
     * task will not execute.
     * @param slm
     * @param serviceType
     * @param forceExec
     */
    public LocationTask(ServerManager slm, String serviceType, boolean forceExec)
    {
        super(serviceType);

        _slm = slm;
        _forceExec = forceExec;
    }

    public void run()
    {
        if (_slm.isOffline()) return;
        if (!_slm.isLocationEnabled()) return;

        try
        {
            // _activeTasks is static and shared by all instances, so at most one task per service
            // type is recorded as active.
            synchronized (_activeTasks)
            {
                if (_activeTasks.containsKey(_serviceType))
                {
                    if (!_forceExec)
                    {
                        ServerManager.log("A location task is already running for: " + _serviceType);
                        return;
                    }
                    else
                        // forceExec is true, lets try to stop any existing task (may not be valid)
                    {
                        ServerManager.log("LocationTask: forceExec, will try to stop existing task and execute for: " + _serviceType);
                        LocationTask existing = (LocationTask)_activeTasks.get(_serviceType);
                        // Only sets the old task's stop flag; it may keep running until its next
                        // check, so two tasks can overlap briefly.
                        existing.stop();
                    }
                }

                _activeTasks.put(_serviceType, this);
            }

            Hashtable cachedServers = new Hashtable();

            // populate cachedServers with the list of servers that are currently cached
            Enumeration cs = _slm.getCachedListOfServerEntries(_serviceType);

            while (cs.hasMoreElements())
            {
                ServerEntry cSE = (ServerEntry)cs.nextElement();
                // Servers returned by a locator are removed from this table, so whatever is left
                // at the end was not found by any locator.
                cachedServers.put(cSE.getKey(), cSE);
            }

            for (Enumeration e = _slm.getServerLocators(_serviceType); e.hasMoreElements();)
            {
                ServerLocator locator = (ServerLocator)e.nextElement();

                int i = 0;

                for (Enumeration j = locator.findServers(); j.hasMoreElements(); )
                {
                    ServerEntry se = (ServerEntry)j.nextElement();

                    // stop if requested but skip remaining processing of server entry
                    synchronized (_stopSync)
                    {
                        if (_stop)
                        {
                            // cancel the locator's search
                            locator.cancel();
                            return;
                        }
                    }

                    _slm.addServer(se);

                    _slm.updateLastLocationRank(se, true);

                    cachedServers.remove(se.getKey());

                    i++;
                }

                // stop if requested
                synchronized (_stopSync)
                {
                    if (_stop) return;
                }

                ServerManager.log("Locator of type " + locator.getClass().getName() + " for service type '" +
                    _serviceType + "' returned " + i + " record(s)");
            }

            // cached servers that no locator returned
            for (Enumeration nfe = cachedServers.elements(); nfe.hasMoreElements(); )
            {
                ServerEntry nfSE = (ServerEntry)nfe.nextElement();

                // Servers no locator returned lose both discovery flags before they are updated.
                nfSE.getSourceInfoRef().setFoundViaBroadcast(false);
                nfSE.getSourceInfoRef().setFoundViaDirPlaces(false);

                // stop if requested
                synchronized (_stopSync)
                {
                    if (_stop) return;
                }

                _slm.updateServer(nfSE);

                _slm.updateLastLocationRank(nfSE, false);
            }
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
        }
        finally
        {
            // Removes the entry only if it is still this task, so a task that was forced to stop
            // does not remove the task that replaced it.
            synchronized (_activeTasks)
            {
                LocationTask activeTask = (LocationTask)_activeTasks.get(_serviceType);
                if (activeTask == this)
                    _activeTasks.remove(_serviceType);
            }
        }
    }

    protected void stop()
    {
        synchronized (_stopSync)
        {
            _stop = true;
        }
    }

    /**
     * A string literal is interned, so every instance shares this same lock object.
     */
    private String _stopSync = "stopSync";
    private boolean _stop = false;

    private ServerManager _slm;

    private static final Hashtable _activeTasks = new Hashtable();

    private boolean _forceExec;
}
