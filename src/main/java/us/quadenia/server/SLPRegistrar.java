package us.quadenia.server;

import java.util.Hashtable;
import java.util.Vector;

import us.quadenia.slp.SLPConfig;
import us.quadenia.slp.ServiceLocationManager;
import us.quadenia.slp.util.ServiceInfo;

/**
 * Registrar that registers a server's services over SLP, in the scopes of the SLP configuration.
 */
public class SLPRegistrar implements Registrar {

    public SLPRegistrar() {
    }

    /**
     * Registers the service of type registryPoint at appname (the server's address):portnumber,
     * with the service's own attributes (filterItems) and the server's (setItems), for
     * updateInterval seconds (renewed while the server runs).
     *
     * @param appDir the service's name, for the log
     */
    public boolean registerService(String appname, int portnumber, String appDir, String registryPoint,
                                   Hashtable filterItems, Hashtable setItems, int updateInterval) {
        // setItems go in first so that a filter attribute of the same name overrides the server's
        // value.
        Hashtable attrs = new Hashtable();
        if (setItems != null)
            attrs.putAll(setItems);
        if (filterItems != null)
            attrs.putAll(filterItems);
        // The service is advertised in every scope of the SLP configuration.
        Vector scopes = SLPConfig.getSLPConfig().getScopes().getScopeVector();
        ServiceInfo si = new ServiceInfo(registryPoint, appname, portnumber, scopes,
                                         ServiceInfo.attributesFromTable(attrs), updateInterval);
        // A failure of either registration logs and returns false; if the first one throws, the
        // SLP advertisement is never attempted.
        try {
            // the ping service answers with the services known to nlk.util.ServerRegistrar
            Vector services = new Vector();
            services.add(appDir);
            // Missing attributes are passed as null through str instead of throwing.
            nlk.util.ServerRegistrar.register(new nlk.cmapSrvLoc.ServerInfo(str(attrs.get("name")), str(attrs.get("servOrg")),
                    str(attrs.get("hostName")), appname, portnumber, str(attrs.get("id")), services, registryPoint, attrs),
                    updateInterval);
            ServiceLocationManager.getAdvertiser(null).register(si);
            System.out.println("SLPRegistrar: registered " + appDir + " as " + si.getURL() + " in scopes " + scopes);
            return true;
        } catch (Exception xcp) {
            System.out.println("SLPRegistrar: cannot register " + appDir + " (" + si.getURL() + "): " + xcp.getMessage());
            xcp.printStackTrace();
            return false;
        }
    }

    /**
     * Null stays null; any other value becomes its toString.
     */
    private static String str(Object o) {
        return (o != null) ? o.toString() : null;
    }

    /** Removes every service this process registered. */
    public void deregisterAll() {
        // Removes the services registered through the shared advertiser, not only those of this
        // registrar.
        ServiceLocationManager.getAdvertiser(null).deregisterAll();
    }
}
