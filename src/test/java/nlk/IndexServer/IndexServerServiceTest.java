/*
 * Sends IndexServerService one query more than its statistics limit, each request built the way a
 * client's plain query arrives. It then reads the private static query list by reflection to check
 * that the list is capped at MAX_QUERY_STATS.
 */
package nlk.IndexServer;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Vector;

import nlk.IndexServer.index.ISIndex;
import nlk.indexer.CMIndex;
import nlk.resio.ServiceRequest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * IndexServerService answering queries, as a client's plain query request reaches it.
 */
public class IndexServerServiceTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        CMIndex.closeAll();
    }

    @Test
    public void manyQueriesKeepOnlyTheLatestQueryStatistics() throws Exception {
        IndexServerService iss = new IndexServerService();
        iss._isi = new ISIndex(_tmp.newFolder("is").getPath());
        // Because of <=, the loop runs MAX_QUERY_STATS + 1 times, so one query goes over the
        // limit, and each query text differs.
        for (int i = 0; i <= IndexServerService.MAX_QUERY_STATS; i++) {
            Hashtable h = new Hashtable();
            h.put("function.name", IndexServerService.QUERY);
            h.put("query", "rivers " + i);
            h.put("serverlist", new Vector());
            ServiceRequest sr = new ServiceRequest();
            sr.setAccountsList(new Vector());
            sr.setServiceParam(h);
            iss.requestToService(sr, true);
        }
        // _queryList is private and static, hence the reflection and the null receiver passed to
        // get.
        Field queryList = IndexServerService.class.getDeclaredField("_queryList");
        queryList.setAccessible(true);
        assertEquals(IndexServerService.MAX_QUERY_STATS, ((Vector) queryList.get(null)).size());
    }
}
