/*
 * Periodically pushes the local search index to a remote index server, using a java.util.Timer
 * that runs one-shot SetupTransfer tasks. The constructor reads settings from PrivServer and,
 * unless sending is turned off, schedules the first task 10 ms out. Each run then schedules the
 * next one after the configured timeout, so the chain goes on until clear() is called. The flags
 * _indexChanged and _sendFullIndex are set from outside or by a failed consistency check, and they
 * decide whether a run sends the full index, only deltas, or only the MACL. safeToSend gates each
 * run on CMIndex's sending flag and the lock on the index directory.
 */
package nlk.IndexServer;

import edu.cyverix.exception.GenericXcp;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import nlk.indexer.CMIndex;
import nlk.resio.PrivServer;
import nlk.util.GeneralUtils;

import org.apache.lucene.index.IndexReader;

public class IndexServerFeed {

    private String _name;
    private String _dir;
    private String _sid;
    /**
     * Starts true so that the first timer run finds something to send.
     */
    private boolean _indexChanged = true;
    private ISRHClient _isc;
    /**
     * Starts true, so the first transfer after construction is always a full index, not deltas.
     */
    private boolean _sendFullIndex = true;
    private boolean _finished = false;
    private boolean _reindexing = false;
    private Date _lastUpdateTime = null;
    private static final int ONE_MINUTE = 60000;
    private int numConsistent = 0;
    private int numInconsistent = 0;
    private int consistentRun = 0;
    /**
     * Starts at -1 so the first consistency check always replaces it, since consistentRun is never
     * below 0.
     */
    private int longestConsistentRun = -1;
    private int sendChanges = 0;
    private int sendFull = 0;
    /**
     * Holds minutes until the constructor converts it to milliseconds.
     */
    private int _timeout = 10;
    /**
     * Created only when sending is enabled in the constructor; scheduleNextTimer uses it without a
     * null check.
     */
    private java.util.Timer _isfTimer;
    /**
     * Read only by scheduleNextTimer; once true, no new SetupTransfer is queued.
     */
    private boolean clear = false;

    public IndexServerFeed(String name, String indexDir, String sid, ISRHClient isc, int timeoutNotUsed) {

        String funcname = "ICS::ISF::<init>:";
        _name = name;
        _dir = indexDir;
        _sid = sid;
        _isc = isc;

        if (isc != null) {
            GeneralUtils.log("Created a new IndexServerFeed: \n"
                    + funcname + "\tName: " + _name + "\n"
                    + funcname + "\tDir: " + _dir + "\n"
                    + funcname + "\tServer ID: " + _sid + "\n"
                    + funcname + "\tIndexServer ID: " + isc._indexServerId.toString(), funcname);
        } else {
            GeneralUtils.log("Created a new IndexServerFeed: \n"
                    + funcname + "\tName: " + _name + "\n"
                    + funcname + "\tDir: " + _dir + "\n"
                    + funcname + "\tServer ID: " + _sid + "\n"
                    + funcname + "\tIndexServerID: none", funcname);

        }

        // Make sure we have an index to send.
        _indexChanged = true;
        PrivServer _privServer = PrivServer.getPrivServer();
        String sn = _privServer.getServerId().toString();
        /* 
         * Get the ServerID and replace the : with something resonable (i.e a
         * instead of :).
         */
        sn = sn.replace(':', 'a');
        GeneralUtils.log("Index directory is " + CMIndex.getIndexFileName(), funcname);
        GeneralUtils.log("Setting server id to " + sn, funcname);
        GeneralUtils.log("Starting IndexServerFeed", funcname);

        String _send = _privServer.getSetting("sendtoindexserver");
        // A missing setting counts as enabled. Any value other than "true" (ignoring case) skips
        // timer creation entirely, so no transfers ever run.
        if (_send == null || (_send != null && _send.toLowerCase().equals("true"))) {
            String timeoutStr = _privServer.getSetting("sendtoindexserver.timeout");

            try {
                if (timeoutStr != null) {
                    // A value that is not a number falls back to the 10-minute default in the
                    // catch below.
                    _timeout = Integer.parseInt(timeoutStr);
                } else {
                    _timeout = 10;
                }

            } catch (NumberFormatException nfe) {
                _timeout = 10;
            }

            // Converts minutes to milliseconds, e.g. 10 -> 600000. Values above 35791 overflow int
            // to a negative delay, which Timer.schedule rejects with IllegalArgumentException.
            _timeout = _timeout * 60 * 1000;
            setIndexChanged(true);

            // Create the new Timer, and set the delay.
            _isfTimer = new java.util.Timer();
            boolean NOW = true;
            // Passing true uses the short 10 ms delay instead of the full timeout.
            scheduleNextTimer(NOW);
        }
    }

    //
    // Once cleared, no further transfers are scheduled.
    //
    public void clear() {
        // A task that is already queued still runs once, but its closing scheduleNextTimer call
        // then does nothing.
        clear = true;
    }

    public void sendFullIndex() {
        _sendFullIndex = true;
    }

    public void stopISF() {
        _finished = true;
    }

    public boolean isReindexing() {
        return _reindexing;
    }

    public void setReindexing(boolean _reindexing) {
        this._reindexing = _reindexing;
    }

    public Date getLastUpdateTime() {
        return _lastUpdateTime;
    }

    synchronized public void setIndexChanged(boolean val) {

        String funcname = "ICS::ISF::setIndexChanged:";
        GeneralUtils.log("Setting _indexChanged to " + val, funcname);
        _indexChanged = val;
    }

    public void setISFName(String name) {
        _name = name;
    }

    public String getISFName() {
        return _name;
    }

    public void setDir(String indexDir) {
        _dir = indexDir;
    }

    public String getDir() {
        return _dir;
    }

    public void setISFId(String id) {
        _sid = id;
    }

    public String getISFId() {
        return _sid;
    }

    public void setISClient(ISRHClient isc) {
        _isc = isc;
    }

    public ISRHClient getISClient() {
        return _isc;
    }

    public class SetupTransfer extends TimerTask {

        /**
         * sendDeltas false sends the whole index by name and directory and then marks the master
         * ACL as unchanged. sendDeltas true first adds any leftover MACL entries and then sends
         * the change tracker's queue. sendJar and releaseLock are passed through to the client
         * unchanged.
         */
        public void sendIndex(boolean sendJar, boolean sendDeltas, boolean releaseLock) {
            String funcname = "ICS::ISF::sendIndex:";
            try {
                // The client is re-initialised before every send, whichever branch follows.
                _isc.init();
                if (sendDeltas == false) {

                    _isc.sendIndex(_name, _dir, sendJar, _sid, releaseLock);
                    // If we actually send the index, then trust that the MACL changes
                    // were sent too.
                    CMIndex.masterAcl.setHasChanged(false);
                } else {
                    /*
                     * Before we send the index, check if any MACL entries are left.
                     */
                    CMIndex.checkAndAddMACL();
                    CMIndex.getICT().showQueue();
                    _isc.sendIndex(_name, _dir, true, _sid, CMIndex.getICT(), releaseLock);
                }

            } catch (Exception e) {

                GeneralUtils.log("Had a problem sending index to IndexServer: " + e, funcname);
                e.printStackTrace();
                // Rethrown unchecked so that run's catch blocks see the failure and can reset
                // CMIndex's sending flag.
                throw new RuntimeException(e);
            }
        }
        /*
         * Main Function for ISF
         */

        @Override
        public void run() {
            String funcname = "ICS::ISF::run:";
            GeneralUtils.log(" Checking Send", funcname);

            /* 
             * If we lose our _isc, assume we've lost he connection? If so, 
             * we must reconnect.
             */
            try {
                // When the client is missing or disconnected, the else branch only fetches a new
                // client; no send is tried until the next run.
                if ((_isc != null) && _isc.connected()) {

                    // If the index is locked, then it is possible it is still
                    // indexing
                    if (safeToSend()) {

                        if (CMIndex.getSendDeltas()) {
                            String status = getServerIndexStatus();
                            GeneralUtils.log("IndexServerStatus is      " + status, funcname);
                            GeneralUtils.log("Local Status is " + CMIndex.getPrevStats(), funcname);

                            // A null status, caused by an error in getServerIndexStatus, counts as
                            // inconsistent and forces a full send on this same run. For example,
                            // status "Good" passes whatever the local stats are.
                            if (status != null && (status.equals("Good") || status.contains(CMIndex.getPrevStats()))) {
                                GeneralUtils.log("\t\t\t\t\t\t\t\t\tLast IS update is consistent", funcname);
                                numConsistent++;
                                consistentRun++;

                            } else {
                                _sendFullIndex = true;
                                GeneralUtils.log("\t\t\t\t\t\t\t\t\tLast IS update is NOT CONSISTENT", funcname);
                                numInconsistent++;
                                consistentRun = 0;
                            }

                            // Example: runs of consistent, consistent, inconsistent, consistent
                            // give consistentRun 1, 2, 0, 1, so the longest stays 2.
                            if (consistentRun > longestConsistentRun) {
                                longestConsistentRun = consistentRun;
                            }

                            GeneralUtils.log(numConsistent + " / " + (numConsistent + numInconsistent) + " consistent. Longest run is " + longestConsistentRun,
                                    funcname);
                        }

                        /*
                         * Try a second method of locking. I.E. we may have lots of
                         * indexing going on, so we don't want to lock out sending
                         * updates.
                         */
                        CMIndex.setSending(true);

                        /*
                         * Now check if we have anything to send.
                         */
                        if (_indexChanged || _sendFullIndex) {
                            // On success, neither setSending(false) nor finishWrite is called in
                            // this method. Both are called only in the catch, which undoes
                            // startWrite and the sending flag after a failure.
                            try {
                                /*
                                 * First, start a write so we can modify the
                                 * index
                                 */
                                CMIndex.startWrite();
                                CMIndex.finalizeIndex(false);

                                GeneralUtils.log("The index has changed. Send it.", funcname);

                                if (_sendFullIndex) {
                                    /* Clear the IndexChangeTracker first */
                                    if (CMIndex.getSendDeltas()) {
                                        // Both the pending and the sent queues are emptied only in
                                        // delta mode, right before the full index goes out.
                                        CMIndex.getICT().clear();
                                        CMIndex.getICT().clearSentQueue();
                                    }
                                    GeneralUtils.log("Sending Full Index", funcname);
                                    sendFull++;
                                    // Send the Entire index AND MACL
                                    sendIndex(true, false, true);
                                    // Reset only after sendIndex returns normally; if it throws,
                                    // the flag stays true and the next run tries a full send
                                    // again.
                                    _sendFullIndex = false;
                                } else {
                                    GeneralUtils.log("Sending index changes", funcname);
                                    // Send index changes and MACL
                                    sendIndex(true, CMIndex.getSendDeltas(), true);
                                    sendChanges++;
                                }

                                // Also skipped on failure, so a failed send leaves the change
                                // pending for the next run.
                                _indexChanged = false;
                                _lastUpdateTime = new Date();
                                GeneralUtils.log(sendChanges + "/" + (sendChanges + sendFull) + " were sending changes.", funcname);
                            } catch (Throwable t) {
                                GeneralUtils.log("Caught a throwable", funcname);
                                t.printStackTrace();
                                CMIndex.setSending(false);
                                CMIndex.finishWrite();
                            }
                        } else {
                            // With nothing new, only the MACL is sent: no jar, no deltas,
                            // releaseLock false. startWrite was not called, so the catch only
                            // clears the sending flag.
                            try {
                                GeneralUtils.log("The index has not changed.", funcname);

                                // Send MACL
                                sendIndex(false, false, false);
                                _indexChanged = false;
                            } catch (Throwable t) {
                                GeneralUtils.log("Caught a throwable", funcname);
                                t.printStackTrace();
                                CMIndex.setSending(false);
                            }
                        }

                        GeneralUtils.log("ISF is finished. Safe to send.", funcname);
                    } else {
                        GeneralUtils.log("Not safe to send.", funcname);
                    }
                    // Rescheduled whether or not it was safe to send, so a blocked run simply
                    // waits one full timeout.
                    scheduleNextTimer();
                } else {
                    if (_isc != null) {
                        GeneralUtils.log("IndexServerClient is not connected.", funcname);
                    } else {
                        GeneralUtils.log("IndexServerClient is null.", funcname);
                    }
                    // May return null or another disconnected client; the next run checks again
                    // before using it.
                    _isc = CMIndex.getISForServer();

                    // Set the timer back.
                    scheduleNextTimer();
                }
            } catch (Throwable t) {

                GeneralUtils.log("Caught a throwable sending index", funcname);
                t.printStackTrace();
                // Keeps the timer chain alive after any unexpected error, because each
                // SetupTransfer runs only once.
                scheduleNextTimer();
            }

        }
    }

    public void scheduleNextTimer() {
        scheduleNextTimer(false);
    }

    /**
     * Each call queues a fresh one-shot task on the shared timer: 10 ms when sendItNow is true,
     * otherwise _timeout milliseconds.
     */
    public void scheduleNextTimer(boolean sendItNow) {
        if (clear == false) {
            String funcname = "ICS::IndexServerFeed::scheduleNextTimer:";

            // Set the timer back
            GeneralUtils.log("Scheduling next index transfer ", funcname);
            if (sendItNow) {
                GeneralUtils.log("Sending the first index immediately", funcname);
                // Give it a moment to init
                _isfTimer.schedule(new SetupTransfer(), 10);
            } else {
                _isfTimer.schedule(new SetupTransfer(), _timeout);
            }
        }
    }

    private String getISStats() {
        String funcname = "ICS::ISF::getISStats:";
        try {
            // A GenericXcp from the client becomes a logged null rather than an exception.
            return _isc.getStatsFor();

        } catch (GenericXcp e) {

            GeneralUtils.log("Error gettings stats from IndexServer", funcname);
            return null;
        }

    }

    private String getServerIndexStatus() {
        String funcname = "ICS::ISF::getServerIndexStatus:";
        try {
            return _isc.getServerIndexStatus();

        } catch (GenericXcp e) {

            GeneralUtils.log("Error gettings server index status from IndexServer", funcname);
            return null;
        }
    }

    /**
     * Compares the server's stats string with the local previous stats by exact string equality
     * and logs both values when they differ.
     */
    private boolean sameStats() {
        String funcname = "ICS::ISF::sameStats:";
        String ISStats = getISStats();
        String localStats = CMIndex.getPrevStats();
        boolean res = ISStats.equals(localStats);

        if (res) {
            GeneralUtils.log("They are equal!!!", funcname);
        } else {
            GeneralUtils.log("ISStats   : \n" + funcname + " " + ISStats, funcname);
            GeneralUtils.log("LocalStats: \n" + funcname + " " + localStats, funcname);
        }
        return res;
    }

    /*
     * We could be in a situation where we're still indexing. 
     */
    private boolean safeToSend() {
        String funcname = "ICS::ISF:safeToSend:";
        boolean safeToSend = true;


        try {

            // Blocks overlapping transfers while CMIndex reports that a send is still in progress.
            if (CMIndex.isSending()) {
                GeneralUtils.log("Currently sending index; safe to send is false. ", funcname);
                safeToSend = false;
            } else {
                boolean locked = IndexReader.isLocked(_dir);
                boolean poolempty = CMIndex.poolEmpty();

                // Only the case of not reindexing, a locked directory and a non-empty pool blocks
                // sending. For example, a locked directory with an empty pool still counts as
                // safe.
                if (_reindexing || !locked || poolempty) {
                    safeToSend = true;
                } else {
                    GeneralUtils.log("Reindexing: " + _reindexing + " locked: " + locked + " poolempty: " + poolempty, funcname);
                    GeneralUtils.log("Index directory is locked, so we still may be indexing; safe to send is false.  Iteration: ", funcname);
                    safeToSend = false;
                }
            }
        } catch (IOException ioe) {
            // An unreadable index directory blocks this run only; run still schedules the next
            // attempt.
            GeneralUtils.log("IO error accessing the index directory " + _dir + ": " + ioe + "; safe to send false.", funcname);
            ioe.printStackTrace();
            safeToSend = false;
        }
        GeneralUtils.log("safe to send " + safeToSend, funcname);
        return safeToSend;
    }
}
