/*
 * Checks that a ThreadPool lowered with setSize still runs a task queued afterwards. Three
 * blocking tasks force three workers, and these are then released and left idle.
 * waitUntilAllWorkersWait polls the pool, which is a ThreadGroup, until all three wait. The size
 * then drops to 1, and a fourth task must finish within five seconds.
 */
package us.quadenia.util;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

    /**
     * The 20-second timeout fails the test instead of letting a polling loop hang.
     */
    @Test(timeout = 20000)
    public void taskQueuedAfterTheSizeIsLoweredStillRuns() throws Exception {
        ThreadPool pool = new ThreadPool("shrink", 0, 3, true);

        // three busy tasks make three workers
        final CountDownLatch started = new CountDownLatch(3);
        final CountDownLatch release = new CountDownLatch(1);
        for (int i = 0; i < 3; i++) {
            pool.execute(new Runnable() {
                public void run() {
                    started.countDown();
                    try { release.await(); } catch (InterruptedException e) { }
                }
            });
            while (started.getCount() > 2 - i) Thread.sleep(10);
        }
        release.countDown();
        // Shrinking only after every worker is idle makes the pool handle the new task with
        // surplus idle workers.
        waitUntilAllWorkersWait(pool, 3);

        pool.setSize(1);
        final CountDownLatch done = new CountDownLatch(1);
        pool.execute(new Runnable() {
            public void run() { done.countDown(); }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static void waitUntilAllWorkersWait(ThreadGroup group, int count) throws InterruptedException {
        while (true) {
            // One slot more than expected, because enumerate silently drops threads that do not
            // fit; an extra thread then shows up as n greater than count.
            Thread[] threads = new Thread[count + 1];
            int n = group.enumerate(threads);
            int waiting = 0;
            for (int i = 0; i < n; i++) {
                StackTraceElement[] stack = threads[i].getStackTrace();
                // waiting on the pool's queue, not on a task's latch
                if (stack.length > 0 && stack[0].getClassName().equals("java.lang.Object")) waiting++;
            }
            // Returns only when exactly count threads exist and every one of them is waiting.
            if (n == count && waiting == count) return;
            Thread.sleep(10);
        }
    }
}
