package nlk.IndexServer;

import java.util.Vector;

import nlk.indexer.CMIndex;
import nlk.util.GeneralUtils;

/**
 * Load test of the index server: a number of threads each send a number of queries at the same
 * time through the index server client, and the hits and times are reported.
 */
public class ISTest extends Thread {

    /**
     * Thread t sends query q as QUERIES[(t + q) % 10], so threads start on different words: thread
     * 2's tenth query (q = 9) is index 1, "map".
     */
    private static final String[] QUERIES = { "concept", "map", "water", "learning", "science",
                                              "cell", "energy", "history", "plant", "earth" };

    private final int _numQueries;
    private final int _numThreads;
    private int _totalHits = 0;
    private int _failures = 0;
    private long _totalTime = 0;

    /**
     * @param numQueries queries sent by each thread
     * @param numThreads threads sending queries at the same time
     */
    public ISTest(int numQueries, int numThreads) {
        super("ISTest");
        _numQueries = numQueries;
        _numThreads = numThreads;
    }

    public void run() {
        final String funcname = "ICS::ISTest::run:";
        // All test threads share this one client.
        final ISRHClient isc = CMIndex.getISClient();
        if (isc == null) {
            GeneralUtils.log("No index server is known; nothing to test.", funcname);
            return;
        }
        GeneralUtils.log("Testing " + isc + " with " + _numThreads + " threads of " + _numQueries + " queries.", funcname);
        Thread[] threads = new Thread[_numThreads];
        for (int t = 0; t < _numThreads; t++) {
            final int threadNum = t;
            threads[t] = new Thread("ISTest-" + t) {
                public void run() {
                    for (int q = 0; q < _numQueries; q++) {
                        String query = QUERIES[(threadNum + q) % QUERIES.length];
                        long start = System.currentTimeMillis();
                        try {
                            Vector hits = isc.query(query);
                            // Time is recorded for failures as well, with no hits.
                            record(hits.size(), System.currentTimeMillis() - start, false);
                        } catch (Exception e) {
                            GeneralUtils.log("Query '" + query + "' failed: " + e, funcname);
                            record(0, System.currentTimeMillis() - start, true);
                        }
                    }
                }
            };
            threads[t].start();
        }
        for (int t = 0; t < _numThreads; t++) {
            try {
                threads[t].join();
            } catch (InterruptedException ie) {
                GeneralUtils.log("Interrupted waiting for the test threads.", funcname);
                // Returns without a report; the test threads keep running.
                return;
            }
        }
        GeneralUtils.log(report(), funcname);
    }

    /**
     * Synchronized because every test thread adds to the same totals.
     */
    private synchronized void record(int hits, long time, boolean failed) {
        _totalHits += hits;
        _totalTime += time;
        if (failed) {
            _failures++;
        }
    }

    /** @return the counts and the mean time per query so far */
    public synchronized String report() {
        // Divides by the queries planned, not those done, so a report before the threads finish
        // understates the mean; 3 threads of 4 queries give 12. The zero check keeps 0 queries
        // from giving NaN.
        int sent = _numQueries * _numThreads;
        double mean = (sent == 0) ? 0 : ((double) _totalTime) / sent;
        return sent + " queries, " + _failures + " failed, " + _totalHits + " hits, " + mean + " ms per query";
    }
}
