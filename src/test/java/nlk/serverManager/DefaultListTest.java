/*
 * Writes a server to a list file, names that file through a system property and reloads
 * DefaultList, then checks that the server is a default only for its own type and that entries are
 * matched against it. The @After step clears the property and reloads, so the static list does not
 * carry over into other tests.
 */
package nlk.serverManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Test;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.cmapSrvLoc.util.ServerCacheFileMgr;

public class DefaultListTest
{
    @After
    public void forget()
    {
        System.clearProperty(DefaultList.DEFAULT_LIST_FILE_KEY);
        DefaultList.reload();
    }

    @Test
    public void serversOfTheListFileAreDefaultServers() throws Exception
    {
        File f = File.createTempFile("defaultservers", ".txt");
        f.deleteOnExit();
        ServerCacheFileMgr list = new ServerCacheFileMgr();
        list.addServer(new ServerInfo("127.0.0.1", 4447, "cmapV3"));
        list.saveList(f.getAbsolutePath());
        System.setProperty(DefaultList.DEFAULT_LIST_FILE_KEY, f.getAbsolutePath());
        DefaultList.reload();

        Enumeration e = DefaultList.getDefaultListOfServers("cmapV3");
        assertTrue(e.hasMoreElements());
        ServerEntry def = (ServerEntry) e.nextElement();
        assertEquals(4447, def.getServerInfoRef().getPortNumber());
        assertFalse(e.hasMoreElements());
        assertFalse(DefaultList.getDefaultListOfServers("indexer").hasMoreElements());

        // This entry has a different name, host name and id from the listed server but the same IP
        // and port 4447, and the test still expects it to count as a default.
        ServerEntry found = new ServerEntry(new ServerInfo("Local", "", "localhost", "127.0.0.1", 4447, "S1",
                                                           new java.util.Vector(), "cmapV3"), new SourceInfo());
        assertTrue(DefaultList.isDefaultServer("cmapV3", found));
        assertNotNull(DefaultList.getDefaultServerEntry("cmapV3", found));
        // Same IP, but port 4448 instead of 4447, so it is not a default.
        ServerEntry other = new ServerEntry(new ServerInfo("127.0.0.1", 4448, "cmapV3"), new SourceInfo());
        assertFalse(DefaultList.isDefaultServer("cmapV3", other));
    }
}
