/*
 * Advertises server descriptions through service location and keeps each one in two tables keyed
 * by its registration URL: the ServerInfo for lookups and the built ServiceInfo for deregistering
 * and re-advertising. register builds the attributes and scopes, stores both entries, and then
 * advertises; deregister and resetAdvertiser reuse the stored ServiceInfo. Both tables are guarded
 * by locking _registered, and SLP calls are made only when the protocol is "slp", ignoring case.
 */
package nlk.cmapSrvLoc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import us.quadenia.slp.SLPConfig;
import us.quadenia.slp.ServiceLocationManager;
import us.quadenia.slp.sa.Advertiser;
import us.quadenia.slp.util.ServiceInfo;

/**
 * Makes the services of this server known: each registered ServerInfo is advertised through
 * service location (so clients on the network and directories of places find it) and kept here,
 * so that this server's ping service can answer which services it runs.
 */
public class ServerAdvertiser
{
    public ServerAdvertiser(String protocol)
    {
        // A null protocol falls back to "slp"; any other value keeps registrations locally without
        // advertising them.
        _protocol = (protocol != null) ? protocol : "slp";
    }

    public String getProtocol()
    {
        return _protocol;
    }

    /**
     * Advertises the server for lifetime seconds (renewed while the server runs).
     *
     * @return the URL that identifies the registration
     */
    public String register(ServerInfo serverInfo, int lifetime) throws Exception
    {
        if (serverInfo == null)
            throw new NullPointerException("serverInfo");
        // Works on a copy so the caller's attributes are not changed; the service type is removed
        // because it travels as the ServiceInfo's own type.
        Hashtable attrs = new Hashtable(serverInfo.getAttributes());
        attrs.remove(ServerInfo.SERVICE_TYPE);
        if (serverInfo.getServerName() != null)
            attrs.put("name", serverInfo.getServerName());
        if (serverInfo.getServerOrg() != null)
            attrs.put("servOrg", serverInfo.getServerOrg());
        // Unlike the optional fields, the host name is put unconditionally, and Hashtable rejects
        // null values, so it must be set.
        attrs.put("hostName", serverInfo.getHostName());
        if (serverInfo.getServerId() != null)
            attrs.put("id", serverInfo.getServerId());
        // Service names are joined by commas, so services a and b give "a,b".
        StringBuilder services = new StringBuilder();
        for (Enumeration e = serverInfo.getServices(); e.hasMoreElements();)
        {
            if (services.length() > 0)
                services.append(',');
            services.append(e.nextElement());
        }
        attrs.put("services", services.toString());

        Vector scopes = new Vector();
        // Scopes come from the SLP configuration, split on commas and spaces: "A, B" gives A and
        // B.
        StringTokenizer st = new StringTokenizer(SLPConfig.getSLPConfig().getScopeString(), ", ");
        while (st.hasMoreTokens())
            scopes.add(st.nextToken());

        ServiceInfo si = new ServiceInfo(serverInfo.getServiceType(), serverInfo.getIPAddress(),
                                         serverInfo.getPortNumber(), scopes, ServiceInfo.attributesFromTable(attrs),
                                         lifetime);
        String url = si.getURL();
        // Both tables change under one lock so a URL is in both or in neither.
        synchronized (_registered)
        {
            _registered.put(url, serverInfo);
            _serviceInfos.put(url, si);
        }
        // A failed advertisement is only logged: the entry stays stored and the URL is still
        // returned, so getServices still lists it.
        if ("slp".equalsIgnoreCase(_protocol))
        {
            try
            {
                getSLPAdvertiser().register(si);
            }
            catch (Exception xcp)
            {
                System.out.println("ServerAdvertiser: could not advertise " + url + ": " + xcp.getMessage());
            }
        }
        return url;
    }

    public void deregister(String url) throws Exception
    {
        ServiceInfo si;
        synchronized (_registered)
        {
            _registered.remove(url);
            // An unknown URL gives null, and nothing is deregistered from SLP.
            si = (ServiceInfo) _serviceInfos.remove(url);
        }
        if (si != null && "slp".equalsIgnoreCase(_protocol))
            getSLPAdvertiser().deregister(si);
    }

    /**
     * The registered servers of the service type (all types when empty) that match the filter: a
     * list of attribute=value pairs (e.g. "(id=...)" or "name=x"), empty for all.
     */
    public Enumeration getServices(String serviceType, String filter)
    {
        Vector result = new Vector();
        Hashtable wanted = parseFilter(filter);
        synchronized (_registered)
        {
            for (Enumeration e = _registered.elements(); e.hasMoreElements();)
            {
                ServerInfo si = (ServerInfo) e.nextElement();
                // A null or empty type lets every service type through.
                if (serviceType != null && serviceType.length() > 0 && !serviceType.equals(si.getServiceType()))
                    continue;
                if (matches(si, wanted))
                    result.add(si.getCopy());
            }
        }
        return result.elements();
    }

    /** Re-advertises every registered service (after the scopes or directories changed). */
    public void resetAdvertiser()
    {
        Vector infos;
        synchronized (_registered)
        {
            // Takes a snapshot under the lock so the SLP calls run without holding it.
            infos = new Vector(_serviceInfos.values());
        }
        if (!"slp".equalsIgnoreCase(_protocol))
            return;
        Advertiser adv = getSLPAdvertiser();
        for (Enumeration e = infos.elements(); e.hasMoreElements();)
        {
            ServiceInfo si = (ServiceInfo) e.nextElement();
            adv.deregister(si);
            try
            {
                adv.register(si);
            }
            catch (Exception xcp)
            {
                System.out.println("ServerAdvertiser: could not advertise " + si.getURL() + " again: " + xcp.getMessage());
            }
        }
    }

    private static Advertiser getSLPAdvertiser()
    {
        return ServiceLocationManager.getAdvertiser(java.util.Locale.getDefault());
    }

    private static Hashtable parseFilter(String filter)
    {
        Hashtable h = new Hashtable();
        if (filter == null)
            return h;
        // "(id=7)&(name=x)" gives the tokens "id=7" and "name=x", hence {id=7, name=x}; tokens
        // without '=' or starting with it are dropped, and a repeated key keeps its last value.
        StringTokenizer st = new StringTokenizer(filter, "()&,");
        while (st.hasMoreTokens())
        {
            String tok = st.nextToken().trim();
            int eq = tok.indexOf('=');
            if (eq > 0)
                h.put(tok.substring(0, eq).trim(), tok.substring(eq + 1).trim());
        }
        return h;
    }

    private static boolean matches(ServerInfo si, Hashtable wanted)
    {
        for (Enumeration e = wanted.keys(); e.hasMoreElements();)
        {
            String k = (String) e.nextElement();
            String v = (String) wanted.get(k);
            Object actual;
            // id and name come from their getters, any other key from the attribute table; "*"
            // only requires the value to be present, other values compare ignoring case, and an
            // empty filter matches every server.
            if (k.equals("id"))
                actual = si.getServerId();
            else if (k.equals("name"))
                actual = si.getServerName();
            else
                actual = si.get(k);
            if (actual == null || !(v.equals("*") || v.equalsIgnoreCase(actual.toString())))
                return false;
        }
        return true;
    }

    private final String _protocol;
    /**
     * Keyed by the registration URL that register returns.
     */
    private final Hashtable _registered = new Hashtable();
    private final Hashtable _serviceInfos = new Hashtable();
}
