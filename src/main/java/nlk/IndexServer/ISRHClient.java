package nlk.IndexServer;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommException;
import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.Vector;

import nlk.IndexServer.index.EncodedIndex;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.CMIndex;
import nlk.indexer.CMQueryToken;
import nlk.indexer.IndexChangeTracker;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.ResultListener;
import nlk.indexer.SearchResult;
import nlk.indexer.SearchResultConverter;
import nlk.resio.PrivServer;
import nlk.resio.ServiceRequest;
import nlk.util.GeneralUtils;

/**
 * Client of an index server's IndexServerService.
 * <p>
 * Plain requests (the servers it indexes, statistics, a query answered in one reply) go as a
 * ServiceRequest holding a Hashtable whose "function.name" names the function. Streamed queries
 * and index transfers talk to the service over its own connection (see ThreadedAddIndex): one
 * byte giving the length of the first word, the word ("queryThread", "queryThread2" or, for an
 * update, the sending server's name), then for a query the serialized parameters and back a
 * stream of results until the server closes; for an update the server id, optionally "N" + the
 * short statistics + "X", the mode ('T' whole index as a jar, 'C' changes, 'F' nothing) and the
 * bytes, and back the string "success" or "failure".
 */
public class ISRHClient {

    public static final String SERVICE_NAME = "IndexServerService";
    /**
     * init uses the shorter timeout so an index server that does not answer is given up on
     * quickly; every other request and connection uses READ_TIMEOUT.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 120000;

    /** Host (address) of the index server. */
    public String _isHost;
    /** Port of the index server. */
    public int _isPort;
    /** Server id of the index server. */
    public String _indexServerId;

    /**
     * Never null (checked in the constructor); every request and connection goes through it.
     */
    private final HostConnectionInfo _hci;
    private boolean _connected = false;
    /**
     * Cached local server id with ':' written 'a'; set by localServerId or by either sendIndex.
     */
    private String _sid = null;

    /**
     * si must not be null; it serves both as the connection info and as the source of the id.
     */
    public ISRHClient(ServerInfo si) {
        this(si, si.getServerId());
    }

    /**
     * @param hci where the index server listens
     * @param indexServerId the index server's id
     */
    public ISRHClient(HostConnectionInfo hci, String indexServerId) {
        // _isHost and _isPort are copied once here and serve only messages and toString.
        if (hci == null) {
            throw new NullPointerException("hci");
        }
        _hci = hci;
        _isHost = hci.getIPAddress();
        _isPort = hci.getPortNumber();
        _indexServerId = indexServerId;
    }

    /**
     * Asks the index server how many servers it holds, to learn whether its IndexServerService
     * answers; see connected().
     */
    public void init() {
        try {
            Object rep = request(params(IndexServerService.NUM_SERVERS), CONNECT_TIMEOUT);
            // Any reply other than an Integer counts as not connected, as does a failed request.
            _connected = (rep instanceof Integer);
        } catch (GenericXcp xcp) {
            GeneralUtils.log("Index server " + _isHost + ":" + _isPort + " does not answer: " + xcp,
                             "ICS::ISRHClient::init:");
            _connected = false;
        }
    }

    /** @return whether the index server answered the last init() */
    public boolean connected() {
        return _connected;
    }

    //
    // plain requests
    //

    private Object request(Hashtable params) throws GenericXcp {
        return request(params, READ_TIMEOUT);
    }

    /**
     * A Throwable sent back as the reply is thrown here, a GenericXcp as it is and any other
     * wrapped, so callers only ever get ordinary replies.
     */
    private Object request(Hashtable params, int timeout) throws GenericXcp {
        ServiceRequest sr = new ServiceRequest();
        sr.setAccountsList(new Vector());
        sr.setServiceParam(params);
        Object rep = RequestSender.sendServiceRequest(_hci, SERVICE_NAME, sr, timeout);
        if (rep instanceof GenericXcp) {
            throw (GenericXcp) rep;
        }
        if (rep instanceof Throwable) {
            throw new GenericXcp((Throwable) rep);
        }
        return rep;
    }

    private static Hashtable params(String function) {
        Hashtable h = new Hashtable();
        h.put("function.name", function);
        return h;
    }

    /**
     * Stays null, and is looked up again on the next call, while no PrivServer or server id is
     * known.
     */
    private String localServerId() {
        if (_sid == null) {
            PrivServer ps = PrivServer.getPrivServer();
            if (ps != null && ps.getServerId() != null) {
                // ':' becomes 'a' so this id has the same form as the sid handed to sendIndex.
                _sid = ps.getServerId().toString().replace(':', 'a');
            }
        }
        return _sid;
    }

    /** @return ids (String) of the servers whose index the index server holds */
    public Vector indexContainsList() throws GenericXcp {
        Object rep = request(params(IndexServerService.INDEX_CONTAINS_LIST));
        // A reply of any other type gives an empty Vector rather than an error.
        return (rep instanceof Vector) ? (Vector) rep : new Vector();
    }

    /** @return the index server's short statistics of this server's index */
    public String getStatsFor() throws GenericXcp {
        Hashtable h = params(IndexServerService.INDEX_STATS_FOR);
        // With no local id yet, String.valueOf sends the text "null".
        h.put("server.id", String.valueOf(localServerId()));
        return String.valueOf(request(h));
    }

    /** @return "Good" when the index server's copy of this server's index matches it, else what differs */
    public String getServerIndexStatus() throws GenericXcp {
        Hashtable h = params(IndexServerService.SERVER_INDEX_STATUS);
        h.put("server.id", String.valueOf(localServerId()));
        return String.valueOf(request(h));
    }

    /**
     * Runs queryString on the index server and returns its hits (ResourceSearchResult) in one
     * reply.
     */
    public Vector query(String queryString) throws GenericXcp {
        Hashtable h = params(IndexServerService.QUERY);
        h.put("query", queryString);
        h.put("serverlist", new Vector());
        // without "developer.client.version" the service answers ResourceSearchResult objects
        Object rep = request(h);
        return (rep instanceof Vector) ? (Vector) rep : new Vector();
    }

    //
    // streamed queries
    //

    private CommHelper openService() throws GenericXcp {
        return RequestSender.talkToService(_hci, SERVICE_NAME, READ_TIMEOUT);
    }

    /**
     * One length byte, then the bytes. write(int) keeps only the low 8 bits, so a word must be at
     * most 255 bytes; "queryThread" goes out as 11 followed by its 11 bytes.
     */
    private static void writeWord(OutputStream out, String word) throws IOException {
        // Characters outside ISO-8859-1 are encoded as '?'.
        byte[] b = word.getBytes("ISO-8859-1");
        out.write(b.length);
        out.write(b);
    }

    /**
     * Streams the hits of queryString to rl as they come, one ResourceSearchResult at a time.
     *
     * @return the number of hits received
     */
    public int socketQuery(String queryString, ResultListener rl) throws GenericXcp {
        CommHelper ch = openService();
        Socket s = ch.getSocket();
        int num = 0;
        try {
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            writeWord(out, "queryThread");
            // Created after writeWord because its constructor writes the stream header, which must
            // follow the raw word.
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(queryString);
            // Two empty Vectors follow the query as the service's further parameters.
            oos.writeObject(new Vector());
            oos.writeObject(new Vector());
            // Must come before the ObjectInputStream below: its constructor blocks until the
            // server's stream header arrives, and the server answers only once it has read the
            // request.
            oos.flush();
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                Object o;
                try {
                    o = ois.readObject();
                } catch (EOFException eof) {
                    // The server closing the stream is the normal end of the results.
                    break;
                }
                // Other objects are skipped and not counted; rl may be null to only count hits.
                if (o instanceof SearchResult) {
                    num++;
                    if (rl != null) {
                        rl.addResult((SearchResult) o);
                    }
                }
            }
        } catch (IOException ioe) {
            throw new CommException("query to index server " + _isHost + " failed: " + ioe.getMessage(), ioe);
        } catch (ClassNotFoundException cnfe) {
            throw new GenericXcp(cnfe);
        } finally {
            ch.closeConnection();
        }
        return num;
    }

    /**
     * Asks for up to maxHits hits of queryString after hit number lastHitNum, in batches of XML
     * results. Each batch is handed to rl (as ResourceSearchResult objects) as it comes.
     *
     * @param token when given, cancelling it closes the connection and ends the query
     * @return every hit received
     */
    public Vector query(String queryString, ResultListener rl, int lastHitNum, int maxHits, CMQueryToken token)
            throws GenericXcp {
        Vector all = new Vector();
        CommHelper ch = openService();
        Socket s = ch.getSocket();
        if (token != null) {
            // Registered so cancelling the token from another thread closes this socket; the
            // blocked read then fails and, the token being canceled, the hits gathered so far are
            // returned.
            token.addConnection(s);
        }
        try {
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            writeWord(out, "queryThread2");
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(queryString);
            oos.writeObject(new Vector());
            oos.writeObject(new Vector());
            oos.writeObject(Integer.valueOf(lastHitNum));
            oos.writeObject(Integer.valueOf(maxHits));
            oos.flush();
            ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
            while (true) {
                Object o;
                try {
                    o = ois.readObject();
                } catch (EOFException eof) {
                    break;
                }
                if (!(o instanceof Vector)) {
                    continue;
                }
                Vector batch = new Vector();
                Vector v = (Vector) o;
                // XML strings are converted and dropped when fromXML gives null; SearchResult
                // objects are taken as they are; anything else is ignored.
                for (int i = 0; i < v.size(); i++) {
                    Object r = v.elementAt(i);
                    if (r instanceof String) {
                        ResourceSearchResult rsr = SearchResultConverter.fromXML((String) r);
                        if (rsr != null) {
                            batch.add(rsr);
                        }
                    } else if (r instanceof SearchResult) {
                        batch.add(r);
                    }
                }
                all.addAll(batch);
                // Empty batches are not passed to rl.
                if (rl != null && batch.size() > 0) {
                    rl.addResult(batch);
                }
            }
        } catch (SocketException se) {
            // A failure on a canceled query comes from the cancel itself, so it is not reported.
            if (token == null || !token.isCanceled()) {
                throw new CommException("query to index server " + _isHost + " failed: " + se.getMessage(), se);
            }
        } catch (IOException ioe) {
            if (token == null || !token.isCanceled()) {
                throw new CommException("query to index server " + _isHost + " failed: " + ioe.getMessage(), ioe);
            }
        } catch (ClassNotFoundException cnfe) {
            throw new GenericXcp(cnfe);
        } finally {
            if (token != null) {
                token.removeConnection(s);
            }
            ch.closeConnection();
        }
        return all;
    }

    /** Ends the query started with token. */
    public void cancelSearch(CMQueryToken token) {
        if (token != null) {
            token.cancel();
        }
    }

    //
    // sending the index
    //

    /**
     * Sends this server's whole index (sendJar) or only its statistics, as a heartbeat, to the
     * index server.
     *
     * @param name name of this server for the index server
     * @param dir the index directory
     * @param sid id of this server (':' written 'a')
     * @param releaseLock the caller holds the index's write lock (CMIndex.startWrite); release it
     *            once the index is copied
     * @return true when the index server took the index
     */
    public boolean sendIndex(String name, String dir, boolean sendJar, String sid, boolean releaseLock) {
        String funcname = "ICS::ISRHClient::sendIndex:";
        // Later statistics and status requests use this id.
        _sid = sid;
        File jar = null;
        try {
            if (sendJar) {
                // The jar is written next to the index directory: for dir "/data/cmindex" it is
                // "/data/index.jar".
                String jarName = new File(dir).getAbsoluteFile().getParent() + File.separator + "index.jar";
                EncodedIndex ei = new EncodedIndex(dir, sid, jarName);
                try {
                    ei.encode();
                } finally {
                    // Released as soon as encoding ends, whether or not it succeeded, so the lock
                    // is not held during the transfer.
                    if (releaseLock) {
                        CMIndex.finishWrite();
                    }
                }
                jar = new File(ei.getJarName());
                return transfer(name, sid, 'T', jar);
            }
            // Without a jar, the lock is released before the statistics are sent.
            if (releaseLock) {
                CMIndex.finishWrite();
            }
            return transfer(name, sid, 'F', null);
        } catch (Exception e) {
            GeneralUtils.log("Could not send the index to " + _isHost + ": " + e, funcname);
            e.printStackTrace();
            return false;
        } finally {
            // The jar is deleted whether or not the transfer succeeded.
            if (jar != null) {
                jar.delete();
            }
            // Cleared on every way out, failures included.
            CMIndex.setSending(false);
        }
    }

    /**
     * Sends the changes recorded by ict since the last send (or, without sendJar, only the
     * statistics). When the index server does not take them, the next send is a whole index.
     */
    public boolean sendIndex(String name, String dir, boolean sendJar, String sid, IndexChangeTracker ict,
                             boolean releaseLock) {
        String funcname = "ICS::ISRHClient::sendIndex(changes):";
        _sid = sid;
        try {
            if (!sendJar) {
                if (releaseLock) {
                    CMIndex.finishWrite();
                }
                return transfer(name, sid, 'F', null);
            }
            String changes;
            try {
                // Both are taken before the lock is released, so they match the index as it stood
                // under the lock.
                changes = ict.getSendFileAndSwitch();
                EncodedIndex.setEncodedStatistics(dir);
            } finally {
                if (releaseLock) {
                    CMIndex.finishWrite();
                }
            }
            File f = new File(changes);
            // A missing changes file counts as failure and the index server is not contacted.
            boolean ok = f.exists() && transfer(name, sid, 'C', f);
            // Only a "success" answer clears the sent changes; a failed transfer hands them back
            // to ict.
            if (ok) {
                ict.clearSentQueue();
            } else if (f.exists()) {
                ict.recoverFromSendError();
            }
            return ok;
        } catch (Exception e) {
            GeneralUtils.log("Could not send the index changes to " + _isHost + ": " + e, funcname);
            e.printStackTrace();
            // Any exception, also one from getSendFileAndSwitch, hands the changes back too.
            ict.recoverFromSendError();
            return false;
        } finally {
            CMIndex.setSending(false);
        }
    }

    /**
     * Writes, in order: name and sid as words, "N" + statistics + "X" when there are statistics,
     * the mode byte, then the file's bytes with no length; returns whether the answer is the
     * String "success".
     */
    private boolean transfer(String name, String sid, char mode, File data) throws GenericXcp, IOException {
        CommHelper ch = openService();
        Socket s = ch.getSocket();
        try {
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            writeWord(out, name);
            writeWord(out, sid);
            String shortRep = CMIndex.getPrevStats();
            if (shortRep != null && shortRep.length() > 0) {
                out.write('N');
                out.write(shortRep.getBytes("ISO-8859-1"));
                out.write('X');
            }
            // Only the low 8 bits of the char are written: 'T', 'C' or 'F'.
            out.write(mode);
            if (data != null) {
                InputStream in = new FileInputStream(data);
                try {
                    byte[] buf = new byte[32768];
                    int n;
                    // Copies in 32768-byte pieces until read returns -1.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
            }
            out.flush();
            // Half-closes the socket: the data carries no length, so the end of the stream marks
            // its end, while input stays open for the answer.
            s.shutdownOutput();
            Object rep;
            try {
                ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(s.getInputStream()));
                rep = ois.readObject();
            } catch (EOFException eof) {
                // the connection closed before an answer came
                rep = null;
            }
            GeneralUtils.log("Index server " + _isHost + " answered " + rep, "ICS::ISRHClient::transfer:");
            // Only the exact String "success" counts; null or anything else gives false.
            return "success".equals(rep);
        } catch (ClassNotFoundException cnfe) {
            throw new GenericXcp(cnfe);
        } finally {
            ch.closeConnection();
        }
    }

    public String toString() {
        return "ISRHClient[" + _isHost + ":" + _isPort + " " + _indexServerId + "]";
    }
}
