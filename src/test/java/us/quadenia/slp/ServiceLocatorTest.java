/*
 * Sets up SLP on loopback before any test runs. It picks a free UDP port, uses one scope, makes
 * the local agent a directory agent and registers one service through SLPRegistrar. Each test then
 * queries through ServiceLocator: it checks the registered service's address, port and attributes,
 * that other types and scopes find nothing, that a directory agent at the shared port keeps
 * another host's registration, and that an offline locator finds nothing. Every configuration
 * change is followed by resetLocator, and any test that changes shared settings puts them back in
 * a finally block.
 */
package us.quadenia.slp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import us.quadenia.server.SLPRegistrar;
import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.util.ServiceInfo;
import us.quadenia.slp.util.ServiceInfoAttribute;
import us.quadenia.slp.util.ServiceLocator;

/** A service registered through SLPRegistrar is found over SLP on loopback. */
public class ServiceLocatorTest {

    /**
     * The free UDP port found in configure, shared by every test; the directory-agent test also
     * uses it to address the local agent.
     */
    private static int _port;

    @BeforeClass
    public static void configure() throws Exception {
        // Binding to port 0 makes the system choose a free port; the socket is closed at once so
        // that SLP can bind the same port.
        DatagramSocket probe = new DatagramSocket(0);
        _port = probe.getLocalPort();
        probe.close();
        SLPConfig config = SLPConfig.getSLPConfig();
        config.putTransient(SLPConfig.PORT_KEY, String.valueOf(_port));
        config.putTransient(SLPConfig.SCOPES_KEY, "testscope");
        config.putTransient(SLPConfig.MAX_WAIT_KEY, "1500");
        config.putTransient(SLPConfig.IS_DA_KEY, "true");
        config.putTransient(SLPConfig.DA_ADDRESSES_KEY, "");
        // Called after all the transient settings are in place, before the registration below.
        ServiceLocator.resetLocator();

        Hashtable serviceAttrs = new Hashtable();
        serviceAttrs.put("services", "a, b");
        Hashtable serverAttrs = new Hashtable();
        // Parentheses and commas are separators in SLP attribute lists, so this value checks that
        // they come back unchanged through getAttribute.
        serverAttrs.put("name", "Test (server), one");
        serverAttrs.put("id", "1234");
        assertTrue(new SLPRegistrar().registerService("127.0.0.1", 4447, "TestService", "cmapV3",
                                                      serviceAttrs, serverAttrs, 900));
    }

    @Test
    public void registeredServiceIsLocated() throws Exception {
        // Passes null scopes and an empty Vector as the last argument; exactly one match is
        // expected.
        Enumeration e = ServiceLocator.getListOfServices("cmapV3", null, new Vector());
        assertTrue(e.hasMoreElements());
        ServiceInfo si = (ServiceInfo) e.nextElement();
        assertFalse(e.hasMoreElements());
        assertEquals("cmapV3", si.getServiceType());
        assertEquals("127.0.0.1", si.getIpAddress());
        assertEquals(4447, si.getPort());
        // The service was found without naming a directory agent, so no DA address is expected on
        // it.
        assertNull(si.getDAAddress());
        assertEquals("Test (server), one", si.getAttribute("name"));
        assertEquals("1234", si.getAttribute("id"));
        boolean sawServices = false;
        // The "services" value is checked as a single element equal to "a, b", so its comma must
        // not split it into two values.
        for (Enumeration a = si.getAttributes().elements(); a.hasMoreElements();) {
            ServiceInfoAttribute attr = (ServiceInfoAttribute) a.nextElement();
            if (attr.getId().equals("services")) {
                assertEquals("a, b", attr.getValues().firstElement());
                sawServices = true;
            }
        }
        assertTrue(sawServices);
    }

    @Test
    public void otherTypesAndScopesAreNotFound() throws Exception {
        // A type that was never registered finds nothing, and so does the registered type in a
        // scope other than "testscope".
        assertFalse(ServiceLocator.getListOfServices("adminV1", null, null).hasMoreElements());
        Vector scopes = new Vector();
        scopes.add("otherscope");
        assertFalse(ServiceLocator.getListOfServices("cmapV3", scopes, null).hasMoreElements());
    }

    @Test
    public void directoryAgentAcceptsRegistrationsAndAnswers() throws Exception {
        DAAddress da = new DAAddress(InetAddress.getLoopbackAddress(), _port, 80);
        // the local agent is a directory agent here: another host's registration is kept there
        SLPConfig.getSLPConfig().putTransient(SLPConfig.DA_ADDRESSES_KEY, "127.0.0.1:" + _port);
        // The locator is reset so that the directory-agent list now names the local port.
        ServiceLocator.resetLocator();
        Vector scopes = new Vector();
        scopes.add("testscope");
        // A service on another loopback address, port 4448, in the configured scope, with a
        // lifetime of 60.
        ServiceInfo remote = new ServiceInfo("indexV1", "127.0.0.2", 4448, scopes, null, 60);
        try {
            ServiceLocationManager.getAdvertiser(null).register(remote);

            // The fourth argument sends the query to that directory agent, so a DA address is
            // expected on the answer.
            Enumeration e = ServiceLocator.getListOfServices("indexV1", scopes, null, da);
            assertTrue(e.hasMoreElements());
            ServiceInfo si = (ServiceInfo) e.nextElement();
            assertEquals(4448, si.getPort());
            assertNotNull(si.getDAAddress());
        } finally {
            // The registration, the empty DA list and the reset are all undone here because JUnit
            // does not fix the order of tests and the others rely on the setup from configure.
            ServiceLocationManager.getAdvertiser(null).deregister(remote);
            SLPConfig.getSLPConfig().putTransient(SLPConfig.DA_ADDRESSES_KEY, "");
            ServiceLocator.resetLocator();
        }
    }

    @Test
    public void offlineLocatorFindsNothing() throws Exception {
        // The locator is shared, so online mode is turned back on in the finally block even if the
        // assertion fails.
        ServiceLocationManager.getLocator(null).setOnlineMode(false);
        try {
            assertFalse(ServiceLocator.getListOfServices("cmapV3", null, null).hasMoreElements());
        } finally {
            ServiceLocationManager.getLocator(null).setOnlineMode(true);
        }
    }
}
