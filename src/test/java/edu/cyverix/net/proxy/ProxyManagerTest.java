/*
 * Checks that HTTPS proxy credentials written through one ProxyManager are read back by a second
 * manager built over the same settings file in a temporary folder.
 */
package edu.cyverix.net.proxy;

import static org.junit.Assert.assertEquals;

import edu.cyverix.utils.AppSettingsImpl;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyManagerTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Credentials given to the HTTPS proxy alone are there again when the settings are read back. */
    @Test
    public void httpsCredentialsAreReadBack() throws Exception {
        String cfg = new File(dir.getRoot(), "proxy.cfg").getPath();
        // Stores an entry for the HTTPS proxy alone, carrying the user name and password that the
        // assertions below expect back.
        ProxyManager.init(new AppSettingsImpl(cfg)).setUseProxy(false, "https=gw:3129:alice:secret", "");
        ProxyConfig https = ProxyManager.init(new AppSettingsImpl(cfg)).getProxy(ProxyManager.HTTPS);
        assertEquals("alice", https.getUsername());
        assertEquals("secret", https.getPassword());
    }
}
