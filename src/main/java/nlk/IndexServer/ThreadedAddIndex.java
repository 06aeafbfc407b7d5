package nlk.IndexServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import nlk.IndexServer.index.EncodedIndex;
import nlk.IndexServer.index.ISIndex;
import nlk.IndexServer.search.ResourceQuery;
import nlk.exception.InvalidParameterXcp;
import nlk.util.GeneralUtils;

/**
 * Thread that serves a single incoming connection: either a query
 * (performed through multiSearcher) or an index update sent by a server.
 */
public class ThreadedAddIndex extends Thread {
    // Maximum number of query working at the same time
    // If query overflows, following query is told that the server is too busy
    private static final int MAXQUERIES = 15;
    /**
     * Hits returned to "queryThread" callers, who cannot choose a number.
     */
    private static final int MAXHITS = 199;

    // Classes that make up the query parameters read from the caller
    private static final String[] QUERY_CLASSES = {
        "java.lang.String", "java.lang.Integer", "java.lang.Number",
        "java.util.Vector", "[Ljava.lang.Object;"
    };

    // Number of query threads running
    private static int numQueries = 0;
    /**
     * Synchronized on the class, the same lock the increments in handleQuery use.
     */
    public static synchronized int getNumQueries() {
        return numQueries;
    }

    // Number of index update threads running
    private static int numUpdates = 0;
    public static int getNumUpdates() {
        return numUpdates;
    }

    private Socket incoming;

    private int count;

    private String basedir;

    private ISIndex isi;

    // Number of millisecond that has to pass before we are willing
    // to update an index. If this update restraint is active, and the update time
    // hasn't passed, the index the client sends is kept and applied on a later
    // heartbeat; an older waiting index is erased
    private static Hashtable _updateInfos = new Hashtable();
    /**
     * Zero or less turns the update restraint off. It starts at -1, so it stays off until set.
     */
    private static int _minUpdateInterval = -1;
    /**
     * One entry per serverId in _updateInfos. _lastSentIndex is the path of a jar received too
     * early, or null when nothing waits.
     */
    private class UpdateInfo
    {
        public String _sid;
        public String _serverName;
        public long _lastUpdateTime;
        public String _lastSentIndex;
        public UpdateInfo(String serverId, String serverName)
        {
            _sid = serverId;
            _serverName = serverName;
            // A new entry counts as an update now, so the next full transfer from that server
            // waits a whole interval.
            _lastUpdateTime = System.currentTimeMillis();
        }
    }
    public static void setMinUpdateInterval(int minUpdateInterval)
    {
        _minUpdateInterval = minUpdateInterval;
    }
    public static int getMinUpdateInterval()
    {
        return _minUpdateInterval;
    }

    /**
* Constructor for ThreadedAddIndex instance. Initializes the instance.
*
* @param incomingSocket the network socket used for incoming updates
* @param c counter used to name the temporary jar file
* @param indx the existing instances of index file for this server
*/
    public ThreadedAddIndex(Socket incomingSocket, int c, ISIndex indx) {
        // count picks the temp jar name, so concurrent connections need different values or their
        // files overwrite each other. A jar kept for later also stays under this name.
        incoming = incomingSocket;
        count = c;
        isi = indx;
    }

    /**
* Thread's execution method. Reads a query or an updated index from the incoming socket.
*
*/
    @Override
    public void run() {
        String funcname = "ICS::ThreadedAddIndex::run:";

        // Initialize stuff for this incoming index
        byte[] buffer = new byte[32768];
        int totalWritten = 0;
        String jarName = null;   // The (temporary) jar file for storing incoming index
        String serverName = null; // The name (url) of the server from which the index come from

        String indexChanged = null; // T (full), F (heartbeat), or C (changed)
        String serverId = "none"; // Server id

        boolean _hasIndex = false;
        boolean _hasChanges = false;
        InputStream in = null;
        OutputStream out = null;
        ObjectInputStream ois = null;
        ObjectOutputStream oos = null;

        basedir = isi.getTmpDir();

        try {
            // Get the input and output network streams (buffered)
            in = new BufferedInputStream(incoming.getInputStream());
            out = new BufferedOutputStream(incoming.getOutputStream());

            // Read everything character by character for now.
            int len = in.read(); // Length of the server name
            // A negative value means the stream ended before any byte was read. 11 is the length
            // of "queryThread"; readFully then throws EOFException, which the catch below logs.
            if (len < 0)
                len = 11; // in case we're reading from the wrong stream

            // The length byte is 0 to 255, so it always fits the 32768-byte buffer.
            readFully(in, buffer, 0, len);

            serverName = new String(buffer, 0, len); // convert bytes into server name
            // Only these two exact names select the query protocol; any other name is handled as a
            // server sending an update.
            if (serverName.equals("queryThread") || serverName.equals("queryThread2")) {
                // Call private function to serve query
                handleQuery(serverName, in, out);
            }
            else {
                // Call private function to serve update
                handleUpdate(serverName, in, out, buffer);
            }

        } catch (Exception xcp) {
            GeneralUtils.log("Could not process request: " +xcp, funcname);
            xcp.printStackTrace();
        } finally {
            try {
                // closing the socket also closes its streams
                incoming.close();
            } catch (IOException e) {
                GeneralUtils.log("Could not close streams: " +e, funcname);
                e.printStackTrace();
            }
        }
    }

    private void handleQuery(String serverName, InputStream in, OutputStream out) throws IOException, ClassNotFoundException, InvalidParameterXcp
    {
        String funcname = "ICS::ThreadAddedIndex::handleQuery:";
        try {
            GeneralUtils.log("DO QUERY",  funcname);

            // every one query thread is started, number of queries is increased by 1
            synchronized (ThreadedAddIndex.class) {
                numQueries++;
            }

            // Parameters must arrive in this order: query string, accounts Vector, server Vector,
            // and for "queryThread2" two Integers, last hit number then maximum hits.
            ObjectInputStream ois = createQueryInputStream(in);
            ObjectOutputStream oos = new ObjectOutputStream(out);

            try {
                // raise the thread's priority...
                setPriority(Thread.MAX_PRIORITY);
            } catch (Exception e) {
                GeneralUtils.log("Error raising thread priority", funcname);
            }

            // Read query parameters from the input stream
            String query = (String) ois.readObject(); // query string
            Vector accountsList = (Vector) ois.readObject(); // accounts list
            Vector serverList = (Vector) ois.readObject(); // Webpage list

            int lastHitNum = 0;
            boolean returnXML = false;
            int maxHits = MAXHITS; // default unless the caller asks for a number of hits
            // Only "queryThread2" callers choose the hit range, and they also get XML results.
            if (serverName.equals("queryThread2"))
            {
                Integer lhn = (Integer) ois.readObject();
                Integer mh = (Integer) ois.readObject();
                lastHitNum = lhn.intValue();
                maxHits = mh.intValue();
                returnXML = true;
            }
            GeneralUtils.log("Return " + maxHits + " elements from last hit number " + lastHitNum,  funcname);

            ResourceQuery rq = new ResourceQuery(isi, query, null,
                    null, "", null,
                    accountsList, serverList, oos, returnXML, lastHitNum, maxHits);

            // instead of running the query, consider how many queries are being handled
            // this is implemented by setting the static variable numQueries
            if (getNumQueries() > MAXQUERIES) {
                // more than MAXQUERIES queries, "can't handle" is returned meaning too busy
                rq.tooBusy();
                GeneralUtils.log("Too busy", funcname);
            }
            else {
                // run the query
                rq.run();
            }
            GeneralUtils.log("Done (query).", funcname);
        } finally {
            // no matter what, decrease number of query by one, in case number of queries overflows...
            synchronized (ThreadedAddIndex.class) {
                numQueries--;
            }
            GeneralUtils.log("Number of executing queries: " + getNumQueries(),  funcname);
        }
    }

    /**
* handleUpdate performs an update sent by a server: "T" for transferring an
* encoded index (full update), "C" for transferring changes, or "F" for a
* heartbeat. The mode may be preceded by a serverId and by "N" followed by a
* short report terminated with "X".
*/
    private void handleUpdate(String serverName, InputStream in, OutputStream out, byte[] buffer)
            throws IOException
    {
        String funcname = "ICS::ThreadedAddIndex::handleUpdate:";
        int len = 11;

        String indexChanged = null; // T, F, or C
        String serverId = null; // Server id

        // Whether to check for HTML change after the file has come
        boolean _hasIndex = false;
        boolean _hasChanges = false;

        // startTime is later used to calculate the transferring time
        long startTime = new Date().getTime();

        // The file is created only when a T or C transfer writes it.
        String jarName = basedir + "temp" + count + ".jar";
        // Wait for either
        // 1) a serverId; or
        // 2) the mode character

        in.read(buffer, 0, 1);
        indexChanged = new String(buffer, 0, 1); // T, F, or C

        // The first byte is either the mode or the length of a serverId, so a serverId length must
        // never equal the byte value of "T", "F" or "C".
        if (!indexChanged.equals("T") && !indexChanged.equals("F") &&
                !indexChanged.equals("C")) {
            // not one of the above, it must have read the length of the serverId..
            len = buffer[0]; // length of serverId
            readFully(in, buffer, 0, len);
            serverId = new String(buffer, 0, len); // convert bytes into server id

            // Now that I've read a serverId, attempt to read indexChanged string...
            in.read(buffer, 0, 1);
            indexChanged = new String(buffer, 0, 1); // T, F, or C
        }

        String resChar = "";

        // "N" indicates that a short report follows, terminated by "X"
        // We read in the short report and store it as the last short report of the server
        if (indexChanged.equals("N"))
        {
            // Report bytes are stored from index 0. The loop stops at the first "X", which is left
            // out of shortRep, so the report itself cannot contain "X".
            int i = -1;
            do {
                i++;
                in.read(buffer, i, 1);
                resChar = new String(buffer, i, 1);
            } while (!resChar.equals("X"));
            String shortRep = new String(buffer, 0, i);
            GeneralUtils.log("read shortRep of " + serverId + " as " + shortRep, "ThreadedAddIndex::handleUpdate");
            // The short report is stored under serverName, not serverId.
            ISIndex.ISInfo isinfo = isi.getSInfo(serverName);
            isinfo.lastShortRep = shortRep;
            // read in the next character, should be "F", "C", or "T"
            in.read(buffer, 0, 1);
            indexChanged = new String(buffer, 0, 1); // T, F, or C
        }

        // Any mode other than T, C or F falls through every branch.
        if (indexChanged.equals("T"))
        {
            // transfer directly as a file
            if (checkAndUpdateTime(serverId, serverName))
            {
                GeneralUtils.log("DO TRANSFER INDEX.",  funcname);
                GeneralUtils.log("Server is |" + serverName + "|.",  funcname);

                // indexChanged is T for full transfer
                GeneralUtils.log("Starting transfer of encoded index from server (mode is 'T').", funcname);
                if (!serverName.equals("")) {
                    // keeps tracks of how many updates (full updates, that is)
                    // are being suppored. Accidental excceding of update might
                    // cause some sort of trouble...
                    numUpdates++;
                    try {
                        int totalWritten = transferToFile(in, jarName, buffer);
                        long elapsedTime = new Date().getTime() - startTime;

                        GeneralUtils.log("Transfer finished. Total bytes transfered: " + totalWritten,  funcname);
                        // Bytes are converted to megabytes: 1048576 bytes gives 1.0.
                        isi.getISS().fullTransfer.update(elapsedTime, ((double)totalWritten) / 1048576.0 );

                        _hasIndex = true;
                        _hasChanges = false;
                    } catch (IOException e) {
                        GeneralUtils.log("Error reading transferred file " + e,  funcname);
                        e.printStackTrace();

                        _hasIndex = false;
                        _hasChanges = false;
                        numUpdates--;
                    }
                } else {
                    GeneralUtils.log("ServerName is NULL!!!!  Skip downloading this file.",  funcname);
                    _hasIndex = false;
                    _hasChanges = false;
                }
            }
            else
            {
                // Index update is waiting for minUpdateInterval, read in the file
                // and keep it to be applied later
                GeneralUtils.log("DO TRANSFER INDEX, SKIP INDEX UPDATE",  funcname);
                GeneralUtils.log("Server is |" + serverName + "|.",  funcname);
                GeneralUtils.log("Last update time is: " +
                        new Date(((UpdateInfo)_updateInfos.get(serverId))._lastUpdateTime),  funcname);

                // transfer to the file
                transferToFile(in, jarName, buffer);

                // check for possible old files to delete
                checkAndUpdateFile(serverId, jarName);

                // don't do anything with the index we've received yet
                _hasIndex = false;
                _hasChanges = false;
            }
        } else if (indexChanged.equals("C")) {
            GeneralUtils.log("DO TRANSFER CHANGES.",  funcname);
            GeneralUtils.log("Server is |" + serverName + "|.",  funcname);
            // HANDLE CHANGES
            // indexChanged is C for changes
            // Now transfering changes into a jar file, which is later treated as a regular EncodedIndex
            // with additional information

            // First, get the jar file transfered into jarName location, essentially treat is as
            // full transfer for now...
            GeneralUtils.log("Starting transfer of encoded index from server (mode is 'C').", funcname);
            int totalWritten = transferToFile(in, jarName, buffer);
            long elapsedTime = new Date().getTime() - startTime;
            isi.getISS().changeTransfer.update(elapsedTime, ((double)totalWritten) / (1024.0) );

            GeneralUtils.log("Transfer finished. Total bytes transfered: " + totalWritten,  funcname);

            // set _hasIndex to false since it's not completely full update..
            _hasIndex = false;
            // set hasChanges to true to indicate
            _hasChanges = true;

        } else if (indexChanged.equals("F")) {
            // Heartbeat: apply a waiting index if its time has come,
            // otherwise update the status of the server
            if (!checkAndUpdateIndex(serverId))
            {
                // Setting the status based on the short report..
                Date now = new Date();
                ISIndex.ISInfo ii = isi.getSInfo(serverName); // get the ISInfo structure (keeps stats?)
                ii.time = now;

                // Check if statistics are available
                String thisShortRep = null;

                if (ii.stats != null) {
                    thisShortRep = ii.stats.shortReport();
                }
                // thisShortRep is the current status..

                if (thisShortRep != null && thisShortRep.equals(ii.lastShortRep)) {
                    // If two are the same
                    ii.nextStatus = "Good";
                } else {
                    ii.nextStatus = "SV:" + ii.lastShortRep + "\nIS:" + thisShortRep;
                }
                GeneralUtils.log("New status for " + serverId + " is " + ii.nextStatus,  funcname);
                isi.putSInfo(serverName, ii); // may already be done within calling method
                String dir = isi.getDir(serverName);
                if (dir != null) {
                    // Drops the last path element, so the time is written to the parent of the
                    // index directory.
                    dir = dir.substring(0, dir.lastIndexOf(File.separator));
                    isi.writeTime(dir, now);
                }

                long elapsedTime = new Date().getTime() - startTime;
                isi.getISS().heartbeat.update(elapsedTime);
            }
            _hasIndex = false;
            _hasChanges = false;
        }

        // A deferred T transfer, a heartbeat and an unknown mode all reply "failure", since none
        // of them sets _hasIndex or _hasChanges.
        boolean success = false;

        if (_hasIndex)
        {
            // add the received index to the index container
            success = fullUpdateIndex(jarName, serverId, serverName);

            if (success) {
                isi.testerNotification("Update Full for sid!" + serverId);
            } else {
                isi.testerNotification("Update Failed Full for sid!" + serverId);
            }
        } else if (_hasChanges) {
            // Use a different updateIndex call to indicate this is a
            // partial update (using the additional change-file)
            success = isi.updateIndex(serverName, serverId, jarName);

            if (success) {
                isi.testerNotification("Update Change for sid!" + serverId);
            } else {
                isi.testerNotification("Update Failed Change for sid!" + serverId);
            }
        }

        // Report the result back to the server
        ObjectOutputStream oos = new ObjectOutputStream(out);
        try {
            oos.writeObject((success ? "success" : "failure") );
            oos.flush();
        } catch (Exception e) {
            GeneralUtils.log("Could not send result back to server: " + e,  funcname);
        }

    }

    /**
* transferToFile transfers all input data to a file, specified by filename. Returns
* the the number of bytes written to the file.
*
*/
    private int transferToFile(InputStream in, String filename, byte[] buffer)
            throws IOException
    {
        String funcname = "ICS::ThreadedAddIndex::transferToFile:";
        GeneralUtils.log("Starting transfer to file: " + filename, funcname);

        int totalWritten = 0;
        int numRead = 0;
        OutputStream out = null;
        int loops = 0;
        try {
            out = new BufferedOutputStream(new FileOutputStream(filename), buffer.length );
            // Reads until the sender ends its stream, so anything sent after the file is written
            // into it too.
            while ( (numRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, numRead);
                totalWritten += numRead;
                loops++;
                // Logs progress every 1000 reads, at most 32768000 bytes apart with the 32 KB
                // buffer.
                if (loops % 1000 == 0) GeneralUtils.log("Bytes transfered so far: " + totalWritten, funcname);
            }
        } catch (IOException ioXcp) {
            throw ioXcp;
        } finally {
            try {
                if (out != null) out.close();
            } catch (IOException ioXcp) {
                ioXcp.printStackTrace();
            }
        }

        GeneralUtils.log("Done transfering file (" + totalWritten + " bytes).",  funcname);
        return totalWritten;
    }

    /**
     * Only the classes listed in QUERY_CLASSES are resolved; any other class in the stream throws
     * InvalidClassException, which ends the connection through the catch in run().
     * "java.lang.Number" is needed because reading an Integer also reads its superclass, and
     * "[Ljava.lang.Object;" because a Vector is written as its Object array.
     */
    private static ObjectInputStream createQueryInputStream(InputStream in) throws IOException
    {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                String name = desc.getName();
                for (int i = 0; i < QUERY_CLASSES.length; i++) {
                    if (QUERY_CLASSES[i].equals(name)) return super.resolveClass(desc);
                }
                throw new InvalidClassException(name, "Unexpected class in query parameters");
            }
        };
    }

    private void readFully(InputStream in, byte[] buffer, int offset, int len) throws IOException
    {
        // Rejects the range before any byte is consumed.
        if (len + offset > buffer.length) throw new ArrayIndexOutOfBoundsException();

        int totalRead = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so the loop runs until exactly len bytes are in;
        // a negative count means the stream ended early.
        while (totalRead != len) {
            numRead = in.read(buffer, offset + totalRead, len - totalRead);
            if (numRead < 0) throw new EOFException();
            totalRead += numRead;
        }
    }

    private boolean fullUpdateIndex(String jarName, String serverId, String serverName)
    {
        String funcname = "ICS::ThreadedAddIndex::fullUpdateIndex:";

        // numUpdates is decreased whether or not addToIndex succeeds.
        EncodedIndex ei = new EncodedIndex(jarName, serverId, jarName);

        // Finally add the prepared encoded index into index file (through isi)...
        boolean success = isi.addToIndex(serverName, ei);

        // decrease the number of update by one...
        numUpdates--;

        GeneralUtils.log("Added EncodedIndex to index. q:" + getNumQueries() + " u:" + getNumUpdates(),  funcname);
        return success;
    }

    private boolean checkMinUpdateInterval()
    {
        return _minUpdateInterval > 0;
    }

    private boolean checkAndUpdateTime(String sid, String serverName)
    {
        // With the restraint off or no serverId, every full transfer is accepted at once. For
        // example, with an interval of 60000, a T sent 30000 ms after the last update is kept, and
        // the first heartbeat at 60000 ms or later applies it.
        if (checkMinUpdateInterval() && sid != null)
        {
            if (_updateInfos.containsKey(sid))
            {
                UpdateInfo ui = (UpdateInfo)_updateInfos.get(sid);
                if (System.currentTimeMillis() - ui._lastUpdateTime < _minUpdateInterval)
                {
                    return false; // not time to update yet
                }
                else
                {
                    ui._lastUpdateTime = System.currentTimeMillis();
                }
            }
            else
            {
                UpdateInfo ui = new UpdateInfo(sid, serverName);
                _updateInfos.put(sid, ui);
            }
        }

        // remove the last sent index
        checkAndUpdateFile(sid, null);

        return true;
    }

    private void checkAndUpdateFile(String sid, String jarName)
    {
        // A null jarName deletes the waiting file and leaves nothing waiting.
        if (checkMinUpdateInterval() && sid != null)
        {
            // Only bother checking if minUpdateInterval is active; otherwise,
            // we are always successful
            UpdateInfo ui = (UpdateInfo)_updateInfos.get(sid);
            if (ui != null)
            {
                // If we already have a jar that was waiting to be updated,
                // delete it
                if (ui._lastSentIndex != null)
                    deleteFile(ui._lastSentIndex);

                // Store this jar as the last sent jar
                ui._lastSentIndex = jarName;
            }
        }
    }

    private boolean checkAndUpdateIndex(String sid)
    {
        String funcname = "ICS::ThreadedAddIndex::checkAndUpdateIndex:";
        // Update the index if a jar is waiting and the update interval is past
        if (checkMinUpdateInterval())
        {
            UpdateInfo ui = (UpdateInfo)_updateInfos.get(sid);
            if (ui != null)
            {
                if (ui._lastSentIndex != null &&
                        System.currentTimeMillis() - ui._lastUpdateTime >= _minUpdateInterval)
                {
                    // There is an index waiting to be updated
                    GeneralUtils.log("Found jar file waiting to be updated: " + ui._lastSentIndex, funcname);
                    fullUpdateIndex(ui._lastSentIndex, ui._sid, ui._serverName);
                    ui._lastSentIndex = null;

                    // The index was updated
                    return true;
                }
            }
        }

        // No update occurred
        return false;
    }

    private void deleteFile(String filename)
    {
        File f = new File(filename);
        f.delete();
    }
}
