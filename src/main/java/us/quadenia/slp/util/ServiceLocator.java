package us.quadenia.slp.util;

import java.util.Enumeration;
import java.util.Vector;

import us.quadenia.slp.ServiceLocationException;
import us.quadenia.slp.ServiceLocationManager;
import us.quadenia.slp.misc.DAAddress;

/**
 * Static access to service location: lists of services found by the process's Locator.
 */
public class ServiceLocator {

    /**
     * The services (ServiceInfo elements) of serviceType in scopes (Strings; null for the
     * configured scopes), found through the configured directory agents or, without any, the
     * local and multicast agents. agentInfos (Strings, may be null) describe the caller.
     */
    public static Enumeration getListOfServices(String serviceType, Vector scopes, Vector agentInfos)
        throws ServiceLocationException {
        // Each call runs a new network search and returns an Enumeration over a new Vector of
        // results.
        return ServiceLocationManager.getLocator(null).findServices(serviceType, scopes, agentInfos).elements();
    }

    /**
     * As getListOfServices(serviceType, scopes, agentInfos), but asking only the directory agent
     * da (all the usual agents when da is null).
     *
     * @throws ServiceLocationException if da does not answer
     */
    public static Enumeration getListOfServices(String serviceType, Vector scopes, Vector agentInfos, DAAddress da)
        throws ServiceLocationException {
        // With no agent named, silence is not an error; the search simply returns what it found.
        if (da == null)
            return getListOfServices(serviceType, scopes, agentInfos);
        return ServiceLocationManager.getLocator(null).findServices(serviceType, scopes, agentInfos, da).elements();
    }

    /** Makes the locator read its directory agents from the configuration again. */
    public static void resetLocator() {
        // This takes effect at the next search.
        ServiceLocationManager.getLocator(null).reset();
    }
}
