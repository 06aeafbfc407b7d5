/*
 * Finds servers of one service type by running an SLP lookup on a background daemon thread, and
 * hands the results to the caller through a ServiceLocationEnumeration that fills in while the
 * thread runs. findServers cancels any earlier search, then starts a new thread and returns the
 * enumeration at once. The thread turns each ServiceInfo into a ServerInfo through
 * ServerInfoEnumeration and lets the ServerManager vet it. It wraps each vetted result in a
 * ServerEntry tagged as found by broadcast or via a directory agent, and appends it. The
 * enumeration is always finished when the thread ends, whether it completes, is cancelled or
 * fails.
 */
package nlk.serverManager;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nlk.cmapSrvLoc.ServerInfo;

import us.quadenia.slp.SLPConfig;
import us.quadenia.slp.ServiceLocationEnumeration;
import us.quadenia.slp.util.ServiceInfo;
import us.quadenia.slp.util.ServiceInfoAttribute;
import us.quadenia.slp.util.ServiceLocator;

public class DefaultServerLocator extends ServerLocator
{
    public DefaultServerLocator(String serviceType, ServerManager sm)
    {
        super(serviceType);

        _sm = sm;
        _activeThread = null;
    }

    public Enumeration findServers()
    {
        // Stopping the previous thread first keeps an older search from adding entries while the
        // new one runs; the older thread still finishes its own enumeration.
        cancel(); // in case a search has already been started

        ServiceLocationEnumeration sle = new ServiceLocationEnumeration();

        // Locking on this pairs with cancel, so a concurrent cancel either sees no thread yet or
        // the started one, never a half-assigned field.
        synchronized (this)
        {
            _activeThread = new DefaultServerLocatorThread(sle);
            _activeThread.start();
        }

        return sle;
    }

    public void cancel()
    {
        synchronized (this)
        {
            if (_activeThread != null)
            {
                _activeThread.cancel();
                _activeThread = null;
            }
        }
    }

    class DefaultServerLocatorThread extends Thread
    {
        public DefaultServerLocatorThread(ServiceLocationEnumeration sle)
        {
            super("DefaultServerLocatorThread-"+_serviceType);
            setDaemon(true);
            // Priority 4 sits just below Thread.NORM_PRIORITY (5), so the lookup yields to normal
            // work.
            setPriority(4);

            _sle = sle;
        }

        public void run()
        {
            try
            {
                String scopeList = _sm.getScopeList();

                Vector scopeListVector;

                // An explicit scope list on the manager wins; otherwise the scopes come from the
                // global SLP configuration.
                if (scopeList != null)
                    scopeListVector = _sm.getScopeListVector();
                else
                    scopeListVector = SLPConfig.getSLPConfig().getScopes().getScopeVector();

                // The wrapper converts lazily, so each ServiceInfo becomes a ServerInfo only when
                // the loop asks for it.
                Enumeration e = new ServerInfoEnumeration(
                        ServiceLocator.getListOfServices(
                                _serviceType, scopeListVector,
                                _sm.getAndResetClientAgentInfos(_serviceType)));

                while (e.hasMoreElements())
                {
                    try
                    {
                        // A failed cast or conversion here is caught by the inner handler, so one
                        // bad record is logged and the loop moves on.
                        ServerInfo sInfo = (ServerInfo)e.nextElement();

                        synchronized (_lock)
                        {
                            // Checking the flag under the same lock cancel takes means no entry is
                            // appended after cancel returns; returning here still runs the finally
                            // block.
                            if (_stop) return;

                            sInfo = _sm.checkForLocalServerInfo(sInfo);
                            // A null result means the manager rejected this record, and it is
                            // skipped.
                            if (sInfo != null)
                            {
                                // A cmapV3 record without an id is thrown into the inner catch, so
                                // it is logged and dropped rather than added.
                                if ((sInfo.getServerId() == null) && (sInfo.getServiceType().equals("cmapV3")))
                                    throw new NullPointerException(sInfo.getServerName() + " has a NULL server id!");

                                // if not a directory agent this will be null, associate it with broadcast enumeration
                                boolean fromBroadcast = sInfo.getDaAddress() == null;
                                // The two flags are always opposite: a record with a directory
                                // agent address counts as found via directory places, and one
                                // without counts as found by broadcast.
                                boolean fromDirPlaces = !fromBroadcast;

                                ServerEntry se = new ServerEntry(sInfo, new SourceInfo());
                                se.getSourceInfoRef().setFoundViaBroadcast(fromBroadcast);
                                se.getSourceInfoRef().setFoundViaDirPlaces(fromDirPlaces);

                                _sle.addElement(se);
                            }
                        }
                    }
                    catch (Exception xcp)
                    {
                        xcp.printStackTrace();
                    }
                }
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }
            finally
            {
                // Without this, a consumer waiting on the enumeration would never see it end after
                // an error or a cancel.
                _sle.finishEnumeration();
            }
        }

        public void cancel()
        {
            synchronized (_lock)
            {
                _stop = true;
            }
        }

        private final Object _lock = new Object();
        private boolean _stop = false;

        private ServiceLocationEnumeration _sle;
    }

    class ServerInfoEnumeration implements Enumeration
    {
        public ServerInfoEnumeration(Enumeration e) { _e = e; }

        public boolean hasMoreElements() { return _e.hasMoreElements(); }

        public Object nextElement()
        {
            ServiceInfo servInfo = (ServiceInfo)_e.nextElement();

            return toServerInfo(servInfo);
        }

        private ServerInfo toServerInfo(ServiceInfo servInfo)
        {
            // Known keys are removed from this table so only the leftovers reach ServerInfo as
            // extra attributes, e.g. {name=A, id=7, color=red} leaves {color=red}.
            Hashtable xtraAttrs = getAttributes(servInfo);

            String serverName = (String)xtraAttrs.remove("name");
            String serverOrg = (String)xtraAttrs.remove("servOrg");
            String hostName = (String)xtraAttrs.remove("hostName");
            String ipAddress = servInfo.getIpAddress();
            int port = servInfo.getPort();
            String serverId = (String)xtraAttrs.remove("id");
            // Without a services attribute the server gets an empty vector, never null.
            Vector services = new Vector();
            if (xtraAttrs.containsKey("services"))
            {
                services = servicesStringToVector((String)xtraAttrs.remove("services"));
            }
            String serviceType = servInfo.getServiceType().intern();

            ServerInfo sinfo =
                    new ServerInfo(serverName,serverOrg,hostName,
                            ipAddress,port,serverId,services,
                            serviceType,xtraAttrs);

            return sinfo;
        }

        private Hashtable getAttributes(ServiceInfo servInfo)
        {
            Hashtable attrs = new Hashtable();

            Vector v = servInfo.getAttributes();

            if (v != null)
            {
                for (Enumeration e = v.elements(); e.hasMoreElements();)
                {
                    ServiceInfoAttribute siAttr = (ServiceInfoAttribute)e.nextElement();

                    // Multi-valued attributes are joined with commas, e.g. values [x, y, z] become
                    // "x,y,z". If two attributes share an id, the later one overwrites the
                    // earlier.
                    StringBuffer value = new StringBuffer();
                    Enumeration j = siAttr.getValues().elements();
                    while (j.hasMoreElements())
                    {
                        value.append(j.nextElement().toString());
                        if (j.hasMoreElements())
                            value.append(",");
                    }

                    attrs.put(siAttr.getId().intern(), value.toString());
                }
            }

            return attrs;
        }

        private Vector servicesStringToVector(String list)
        {
            Vector v = new Vector();

            if (list != null)
            {
                // Both comma and space act as delimiters and empty tokens are dropped, so "a,
                // b,,c" yields [a, b, c].
                StringTokenizer stoken = new StringTokenizer(list, ", ");
                while (stoken.hasMoreTokens())
                    v.add(stoken.nextToken().intern());
            }

            return v;
        }

        private Enumeration _e;
    }

    private ServerManager _sm;
    /**
     * Read and written only while holding this locator's monitor.
     */
    private DefaultServerLocatorThread _activeThread;
}
