/*
 * Checks that a lock lapses when its holder is never heard from again, while a holder that keeps
 * polling keeps its lock past the same time.
 */
package nlk.resio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import nlk.base.ObjectId;
import nlk.exception.resio.ResourceAlreadyLockedXcp;

public class ResourceLockManagerTest
{
    @Test
    public void lockOfAClientNotHeardFromRunsOutWhileAPollingHolderKeepsIt() throws Exception
    {
        ResourceLockManager rlm = new ResourceLockManager();
        ObjectId server = new ObjectId();
        ObjectId quiet = new ObjectId();
        ObjectId polling = new ObjectId();
        ObjectId other = new ObjectId();

        rlm.getLock(server, new ObjectId("r1"), quiet, 1000L, null);
        rlm.getLock(server, new ObjectId("r2"), polling, 1000L, null);
        // Eight polls 200 ms apart make 1.6 s, longer than the 1000 given to both getLock calls,
        // and only the polling client reports in.
        for (int i = 0; i < 8; i++)
        {
            Thread.sleep(200L);
            rlm.updatePollTime(polling);
        }
        // A third client is given r1, showing the quiet holder's lock ran out.
        LockToken taken = rlm.getLock(server, new ObjectId("r1"), other, 1000L, null);
        assertEquals(other, taken.getLockInfo().getClientId());
        try
        {
            rlm.getLock(server, new ObjectId("r2"), other, 1000L, null);
            fail("the polling holder still has r2");
        }
        catch (ResourceAlreadyLockedXcp xcp)
        {
            assertEquals(polling, xcp.getLockInfo().getClientId());
        }
    }
}
