/*
 * Creates a pool from properties that set only minThreads to 1, hands it two jobs in one call and
 * waits up to ten seconds for both to count down a shared latch; if fewer than two jobs run, await
 * returns false and the test fails.
 */
package nlk.indexer;

import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A pool whose properties give no maxThreads has no thread limit.
 */
public class ThreadPoolImplTest {

    @Test
    public void pendingJobsRunOnAPoolWithoutMaxThreads() throws Exception {
        Properties props = new Properties();
        props.setProperty("minThreads", "1");
        ThreadPoolImpl pool = new ThreadPoolImpl(props);
        final CountDownLatch ran = new CountDownLatch(2);
        Vector jobs = new Vector();
        for (int i = 0; i < 2; i++) {
            jobs.add(new Runnable() {
                public void run() {
                    ran.countDown();
                }
            });
        }
        pool.addPendingJobs(jobs);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }
}
