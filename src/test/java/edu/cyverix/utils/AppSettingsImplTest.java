/*
 * Checks that AppSettingsImpl loads key=value lines from a file and trims the spaces around '=',
 * so "server.name = Test Place" reads as "Test Place". The working directory it reports is the
 * file's folder. put and remove are written back to the file, and the leading comment line is
 * kept. putTransient changes only the value in memory: after it sets server.org, a fresh instance
 * reading the same file still gets "Lab".
 */
package edu.cyverix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppSettingsImplTest {

    /**
     * JUnit creates a new temporary folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    /** Settings are read from the configuration file and changes are written back to it. */
    @Test
    public void readsAndWritesConfigFile() throws Exception {
        File cfg = new File(_tmp.getRoot(), "server.cfg");
        Files.write(cfg.toPath(), "# server settings\nserver.name = Test Place\nserver.port=4447\n"
                    .getBytes(StandardCharsets.UTF_8));

        AppSettings settings = new AppSettingsImpl(cfg.getPath());
        assertEquals("Test Place", settings.get("server.name"));
        assertEquals(_tmp.getRoot().getAbsolutePath(), settings.getWorkingDirectory());

        settings.put("server.port", "4448");
        settings.put("server.org", "Lab");
        settings.remove("server.name");
        // Overrides the value "Lab" in memory only, so the file keeps "Lab", as the reread below
        // shows.
        settings.putTransient("server.org", "only in memory");
        assertEquals("only in memory", settings.get("server.org"));

        // The file is read right after the calls, with no explicit save, so each put and remove
        // must already have been written to it.
        String text = new String(Files.readAllBytes(cfg.toPath()), StandardCharsets.UTF_8);
        assertTrue(text.startsWith("# server settings"));
        assertFalse(text.contains("server.name"));

        // A second instance reads only from disk, so it sees just what was persisted.
        AppSettings reread = new AppSettingsImpl(cfg.getPath());
        assertEquals("4448", reread.get("server.port"));
        assertEquals("Lab", reread.get("server.org"));
        assertNull(reread.get("server.name"));
    }
}
