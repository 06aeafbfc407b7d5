package nlk.indexer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nlk.IndexServer.ISRHClient;
import nlk.IndexServer.IndexServerFeed;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.util.GeneralUtils;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * The Lucene index of the concept maps and other resources of this server ("cmindex.luc" in the
 * server's working directory). All of it is static: one index per process.
 * <p>
 * Every resource is one document whose "rid" field is its unique key; a concept map adds one
 * document per proposition (field "cmProp", key rid#n, "origrid" the map's rid). DocumentBuilder
 * makes the documents; CMQuery searches them.
 * <p>
 * Two locks guard the index. The modification lock: adding and deleting documents share it
 * (startRead side), while optimizing, sending the index and checking it take it alone
 * (startWrite). The search lock: searches share it (getSearcherAndSearchReadLock), and
 * startSearchWrite keeps searches out while the index files are read directly.
 */
public class CMIndex {

    public static final String INDEX_NAME = "cmindex.luc";
    private static final String NOT_FINISHED = "notFinished";
    private static final String LAST_UPDATE = "lastUpdate.txt";
    private static final String MACL_FILE = "macl.obj";

    /** Full path of the index directory. */
    public static String _indexFileName = null;
    /** Feed that sends this index to an index server, when the server sends it. */
    public static IndexServerFeed _isf = null;
    /** Start and end of the last indexing run. */
    public static Date _startTime = null;
    public static Date _endTime = null;
    /** Time of the last change to the index. */
    public static Date _lastUpdate = new Date(0);
    /** Resources queued by the last indexing run (maps and files, then text files). */
    public static int _totalResources = 0;
    public static int _totalHTMLResources = 0;
    /** Leave documents of folders that guests cannot read out of what is sent. */
    public static boolean _removeHiddenBeforeSend = false;
    /** Pool running the DocumentBuilder jobs of an indexing run. */
    public static ThreadPool _pool = null;
    /** Second pool of a run: the text resources, indexed once the first pool is done. */
    public static ThreadPool _htmlPool = null;
    /** Cached access lists of the folders of this server. */
    public static MasterACL masterAcl = null;
    /** True when the last init created the index from nothing. */
    public static boolean reset = false;

    private static boolean _ready = false;
    private static boolean _sending = false;
    private static boolean _sendDeltas = false;
    private static String _prevStats = "";
    private static IndexChangeTracker _ict = null;
    private static final Vector _indexListeners = new Vector();
    private static final Hashtable _isClients = new Hashtable();

    private static Directory _directory = null;
    private static IndexWriter _writer = null;
    private static IndexSearcher _searcher = null;
    private static boolean _searcherNeedsInit = true;
    private static final Vector _retiredSearchers = new Vector();

    private static final Object _writerSync = new Object();
    private static final Object _searcherSync = new Object();
    private static final ReentrantReadWriteLock _modLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock _searchLock = new ReentrantReadWriteLock();

    private CMIndex() {
    }

    //
    // opening
    //

    /**
     * Opens the index of this server. With resetIndex, or when there is no index yet, the index
     * is created empty and every resource of the server is queued for indexing; the index is
     * ready once that run ends. Otherwise the existing index is opened and is ready at once; its
     * run queues no resources, and its end job tells the index service that indexing is finished
     * (which then indexes the changes that came meanwhile and starts the index server feed).
     */
    public static void init(boolean resetIndex) {
        // A path set earlier, by the two-argument init or directly, is reused. Otherwise the index
        // is placed in the working directory.
        String fn = _indexFileName;
        if (fn == null) {
            fn = PrivServer.getWorkingDirectory() + File.separator + INDEX_NAME;
        }
        // The result decides whether every resource is queued: only a freshly created index needs
        // a full run.
        startIndexingRun(init(fn, resetIndex));
    }

    /**
     * Opens (or with resetIndex creates) the index at indexFileName and makes it the index of this
     * process. Nothing is queued for indexing.
     *
     * @return true when the index was created empty
     */
    public static boolean init(String indexFileName, boolean resetIndex) {
        String funcname = "ICS::CMIndex::init:";
        boolean created = false;
        // The modification lock is taken first, then the search lock, as closeAll does. No add,
        // delete or search runs while the writer and searchers are replaced. Keep this order
        // everywhere both locks are taken, or two threads can block each other.
        _modLock.writeLock().lock();
        _searchLock.writeLock().lock();
        try {
            closeIndexWriter();
            closeSearchers();
            // Jobs queued for the previous index are dropped so that they do not write into the
            // new one.
            if (_pool != null) {
                _pool.clearJobs();
            }
            if (_htmlPool != null) {
                _htmlPool.clearJobs();
            }
            _indexFileName = indexFileName;
            File dir = new File(indexFileName);
            dir.mkdirs();
            _directory = FSDirectory.open(dir);
            if (IndexWriter.isLocked(_directory)) {
                // a lock left by a process that died
                IndexWriter.unlock(_directory);
            }
            // A missing index is created even without resetIndex.
            created = resetIndex || !IndexReader.indexExists(_directory);
            if (created) {
                GeneralUtils.log("Creating an empty index in " + indexFileName, funcname);
                // create=true empties the directory. The writer is closed at once so that the
                // empty index is committed and getIndexWriter can later open it with create=false.
                IndexWriter iw = new IndexWriter(_directory, new CMapAnalyzer(), true,
                        IndexWriter.MaxFieldLength.UNLIMITED);
                iw.close();
            }
            reset = created;
            // Forces the next search to open a searcher on the new directory.
            _searcherNeedsInit = true;
            _lastUpdate = readTime();
            readSettings();
        } catch (IOException ioe) {
            // The failure is only logged. The writer and searchers were already closed above.
            GeneralUtils.log("Could not open the index " + indexFileName + ": " + ioe, funcname);
            ioe.printStackTrace();
        } finally {
            _searchLock.writeLock().unlock();
            _modLock.writeLock().unlock();
        }
        // An existing index is ready at once. A created one becomes ready only when its indexing
        // run ends.
        setReady(!created);
        return created;
    }

    /** Reads the server settings that change how the index is sent, and its access lists. */
    private static void readSettings() {
        PrivServer ps = PrivServer.getPrivServer();
        if (ps == null) {
            return;
        }
        String rh = ps.getSetting("sendtoindexserver.removeHidden");
        _removeHiddenBeforeSend = (rh != null && rh.equalsIgnoreCase("true"));
        // The access lists are read only once per process. A later init keeps those already in
        // memory, even for another index directory.
        if (masterAcl == null) {
            masterAcl = readMasterAcl();
            if (masterAcl == null) {
                // With no saved lists, empty ones are started for this server's id.
                masterAcl = new MasterACL(ps.getServerId());
            }
        }
    }

    private static MasterACL readMasterAcl() {
        File f = new File(getIndexDir() + File.separator + MACL_FILE);
        if (!f.exists()) {
            return null;
        }
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
            try {
                return (MasterACL) ois.readObject();
            } finally {
                ois.close();
            }
        } catch (Exception e) {
            GeneralUtils.log("Could not read " + f + ": " + e, "ICS::CMIndex::readMasterAcl:");
            return null;
        }
    }

    /**
     * Queues every resource of this server for indexing: maps, folders and files in the first
     * pool, text resources in the second, each pool ending with a MarkEndJob that marks the index
     * ready. Without allResources only the end jobs are queued.
     */
    private static void startIndexingRun(boolean allResources) {
        String funcname = "ICS::CMIndex::startIndexingRun:";
        Vector resources = allResources ? getLocalResources(null) : new Vector();
        Vector jobs = new Vector();
        Vector textJobs = new Vector();
        for (int i = 0; i < resources.size(); i++) {
            ResourceInfo ri = (ResourceInfo) resources.elementAt(i);
            DocumentBuilder db = new DocumentBuilder(ri.getResourceId().toString());
            MIMEType mt = ri.getResourceMIMETypeRef();
            // Resources whose MIME major type is text go to the second pool.
            if (mt != null && "text".equals(mt.getMajorType())) {
                textJobs.add(db);
            } else {
                jobs.add(db);
            }
        }
        _totalResources = jobs.size();
        _totalHTMLResources = textJobs.size();
        GeneralUtils.log("Indexing " + _totalResources + " resources and " + _totalHTMLResources
                + " text resources.", funcname);
        try {
            // The marker stays on disk until markEnd, so an interrupted run leaves it behind.
            File marker = new File(getIndexDir() + File.separator + NOT_FINISHED);
            marker.createNewFile();
        } catch (IOException ioe) {
            GeneralUtils.log("Could not write the notFinished marker " + ioe, funcname);
        }

        Properties props = new Properties();
        // The first pool runs up to 2 threads, the count told to the listeners below.
        props.setProperty("maxThreads", "2");
        props.setProperty("minThreads", "1");
        props.setProperty("name", "CMIndex");
        ThreadPoolImpl pool = new ThreadPoolImpl(props, _indexListeners);
        pool.setTotalResources(_totalResources);

        Properties hprops = new Properties();
        hprops.setProperty("maxThreads", "1");
        hprops.setProperty("minThreads", "1");
        hprops.setProperty("name", "CMIndexText");
        // Created paused: the text jobs are queued now but wait until the first pool is done.
        hprops.setProperty("start", "paused");
        ThreadPoolImpl htmlPool = new ThreadPoolImpl(hprops, _indexListeners);
        htmlPool.setTotalResources(_totalHTMLResources);
        htmlPool.addPendingJobs(textJobs);

        _pool = pool;
        _htmlPool = htmlPool;
        _startTime = new Date();
        Enumeration e = _indexListeners.elements();
        while (e.hasMoreElements()) {
            ((IndexListener) e.nextElement()).setNumberOfIndexThreads(2);
        }
        pool.addPendingJobs(jobs);
        // The end job is queued after every resource job of the first pool.
        pool.addJob(new MarkEndJob(_indexFileName, pool, htmlPool));
    }

    //
    // names
    //

    public static String getIndexFileName() {
        return _indexFileName;
    }

    /** @return the directory that holds the index directory */
    public static String getIndexDir() {
        String fn = _indexFileName;
        if (fn == null) {
            return PrivServer.getWorkingDirectory();
        }
        // This is the parent of the index directory, where the marker, lastUpdate.txt and macl.obj
        // are kept. For an index at work/cmindex.luc it is the absolute path of work.
        return new File(fn).getAbsoluteFile().getParent();
    }

    //
    // state
    //

    public static boolean isReady() {
        return _ready;
    }

    public static void setReady(boolean val) {
        _ready = val;
    }

    public static boolean isSending() {
        return _sending;
    }

    public static void setSending(boolean val) {
        _sending = val;
    }

    /** @return true when only the changes, not the whole index, are sent to the index server */
    public static boolean getSendDeltas() {
        return _sendDeltas;
    }

    public static void setSendDeltas(boolean val) {
        _sendDeltas = val;
    }

    /** @return the short statistics of the index as last sent */
    public static String getPrevStats() {
        return _prevStats;
    }

    public static void setPrevStats(String stats) {
        _prevStats = stats;
    }

    /** @return the tracker recording the changes to send, kept beside the index */
    public static synchronized IndexChangeTracker getICT() {
        // Created lazily. The method is synchronized so that two threads never make two trackers.
        // The tracker stays bound to the index directory of its first use.
        if (_ict == null) {
            _ict = new IndexChangeTracker(getIndexDir());
        }
        return _ict;
    }

    /** Records the access lists as a change to send when they changed since last sent. */
    public static void checkAndAddMACL() {
        if (masterAcl != null && masterAcl.hasChanged()) {
            getICT().add(new IndexChangeDocument(IndexChangeTracker.MACL, masterAcl, new Date()));
            // After the reset, further calls add nothing until the lists change again.
            masterAcl.setHasChanged(false);
        }
    }

    public static void addIndexListener(IndexListener il) {
        // A listener already added is ignored.
        if (!_indexListeners.contains(il)) {
            _indexListeners.add(il);
        }
    }

    /** @return true when no indexing job waits or runs */
    public static boolean poolEmpty() {
        // A pool that was never created counts as empty.
        return (_pool == null || _pool.poolEmpty()) && (_htmlPool == null || _htmlPool.poolEmpty());
    }

    /** Ends an indexing run: removes its notFinished marker and notes the time. */
    public static void markEnd() {
        File f = new File(getIndexDir() + File.separator + NOT_FINISHED);
        if (f.exists()) {
            f.delete();
        }
        _endTime = new Date();
    }

    /** Records d as the time of the last change, also on disk beside the index. */
    public static void writeTime(Date d) {
        // The in-memory time is updated even when writing the file fails.
        _lastUpdate = d;
        String fn = getIndexDir() + File.separator + LAST_UPDATE;
        try {
            // The Date is written with Java serialization, and readTime reads it back the same
            // way.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fn));
            oos.writeObject(d);
            oos.close();
        } catch (IOException ioe) {
            GeneralUtils.log("Could not write lastUpdate to " + fn + " " + ioe, "ICS::CMIndex::writeTime:");
        }
    }

    private static Date readTime() {
        File f = new File(getIndexDir() + File.separator + LAST_UPDATE);
        if (f.exists()) {
            try {
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
                try {
                    return (Date) ois.readObject();
                } finally {
                    ois.close();
                }
            } catch (Exception e) {
                GeneralUtils.log("Could not read " + f + " " + e, "ICS::CMIndex::readTime:");
            }
        }
        // A missing or unreadable file gives the epoch, meaning no change was recorded.
        return new Date(0);
    }

    //
    // locks
    //

    /** Takes the modification lock alone: no document is added or deleted until finishWrite. */
    public static void startWrite() throws DataAccessException {
        // Waits until every add or delete in progress has finished. Adds and deletes started
        // meanwhile block until finishWrite.
        _modLock.writeLock().lock();
    }

    /** Releases the modification lock when this thread holds it. */
    public static void finishWrite() {
        // Does nothing when this thread does not hold the lock, so it can run in a finally block
        // even if startWrite was never reached. Each call releases one hold of the reentrant lock.
        if (_modLock.isWriteLockedByCurrentThread()) {
            _modLock.writeLock().unlock();
        }
    }

    /** Shares the modification lock with the other threads adding or deleting documents. */
    public static void startRead() throws DataAccessException {
        _modLock.readLock().lock();
    }

    public static void finishRead() {
        // Releases one read hold; without one it does nothing.
        if (_modLock.getReadHoldCount() > 0) {
            _modLock.readLock().unlock();
        }
    }

    /** Keeps every search out until finishSearchWrite. */
    public static void startSearchWrite() throws DataAccessException {
        _searchLock.writeLock().lock();
    }

    public static void finishSearchWrite() {
        if (_searchLock.isWriteLockedByCurrentThread()) {
            _searchLock.writeLock().unlock();
        }
    }

    /**
     * Takes a share of the search lock and returns the searcher over the index as it is now (the
     * changes written so far included). Call finishSearchRead when done with it.
     *
     * @param needInit reopen the searcher even if nothing was written since it was opened
     * @return the searcher, or null when the index cannot be read
     */
    public static IndexSearcher getSearcherAndSearchReadLock(boolean needInit) throws DataAccessException {
        // The lock is taken before any return. A caller that gets null must still call
        // finishSearchRead.
        _searchLock.readLock().lock();
        synchronized (_searcherSync) {
            if (_directory == null) {
                return null;
            }
            try {
                if (_searcher == null || needInit || _searcherNeedsInit) {
                    // Commits first so that the reader sees every change written so far.
                    commitWriter();
                    _searcherNeedsInit = false;
                    if (_searcher == null) {
                        _searcher = new IndexSearcher(IndexReader.open(_directory, true));
                        _searcher.setSimilarity(new CMapSimilarity());
                    } else {
                        IndexReader old = _searcher.getIndexReader();
                        // reopen returns the same reader when nothing changed, and then the
                        // current searcher is kept.
                        IndexReader fresh = old.reopen();
                        if (fresh != old) {
                            // other threads may still search the old one; it is closed later
                            _retiredSearchers.add(_searcher);
                            _searcher = new IndexSearcher(fresh);
                            _searcher.setSimilarity(new CMapSimilarity());
                        }
                    }
                }
                // Retired searchers are closed only when this is the only share of the lock, so no
                // other search can still be using them.
                if (_searchLock.getReadLockCount() == 1) {
                    closeRetired();
                }
            } catch (IOException ioe) {
                GeneralUtils.log("Could not open the index searcher " + ioe, "ICS::CMIndex::getSearcherAndSearchReadLock:");
                ioe.printStackTrace();
                return null;
            }
            return _searcher;
        }
    }

    /** Releases the share of the search lock taken by getSearcherAndSearchReadLock. */
    public static void finishSearchRead() {
        if (_searchLock.getReadHoldCount() > 0) {
            _searchLock.readLock().unlock();
        }
    }

    //
    // writer
    //

    private static IndexWriter getIndexWriter() throws IOException {
        synchronized (_writerSync) {
            if (_writer == null) {
                if (_directory == null) {
                    throw new IOException("the index is not open (CMIndex.init was not called)");
                }
                // create=false opens the existing index. init must have opened or created it
                // first.
                _writer = new IndexWriter(_directory, new CMapAnalyzer(), false,
                        IndexWriter.MaxFieldLength.UNLIMITED);
                _writer.setSimilarity(new CMapSimilarity());
            }
            return _writer;
        }
    }

    private static void commitWriter() throws IOException {
        synchronized (_writerSync) {
            if (_writer != null) {
                _writer.commit();
            }
        }
    }

    /**
     * Takes the modification lock alone and returns the writer of the index. Call finishWrite
     * when done.
     */
    public static IndexWriter getIndexWriterAndWriteLock() throws DataAccessException {
        startWrite();
        try {
            return getIndexWriter();
        } catch (IOException ioe) {
            // On failure the lock is released before throwing. The caller calls finishWrite only
            // after a successful return.
            finishWrite();
            throw new DataAccessException("could not open the index writer", ioe);
        }
    }

    /** Commits and closes the writer, so that the files on disk hold every change. */
    public static void closeIndexWriter() {
        synchronized (_writerSync) {
            if (_writer != null) {
                try {
                    // Closing commits, so this is how every change reaches the files on disk.
                    _writer.close();
                } catch (IOException ioe) {
                    GeneralUtils.log("Error closing the index writer " + ioe, "ICS::CMIndex::closeIndexWriter:");
                } finally {
                    // Cleared even when close failed, so the next use opens a new writer and the
                    // next search reopens its searcher.
                    _writer = null;
                    _searcherNeedsInit = true;
                }
            }
        }
    }

    /**
     * Gets the index on disk ready to be copied: every change committed, optionally optimized,
     * and the writer closed. The caller holds the modification lock (startWrite).
     */
    public static void finalizeIndex(boolean optimize) {
        if (optimize) {
            try {
                getIndexWriter().optimize();
            } catch (IOException ioe) {
                GeneralUtils.log("Error optimizing the index " + ioe, "ICS::CMIndex::finalizeIndex:");
            }
        }
        closeIndexWriter();
    }

    /** Merges the index into one segment. */
    public static void optimize() {
        String funcname = "ICS::CMIndex::optimize:";
        try {
            // startWrite is inside the try so that the finally block always runs finishWrite.
            startWrite();
            try {
                IndexWriter iw = getIndexWriter();
                iw.optimize();
                iw.commit();
                // optimize and commit change the index files, so the next search reopens its
                // searcher.
                _searcherNeedsInit = true;
            } catch (IOException ioe) {
                GeneralUtils.log("Error optimizing the index " + ioe, funcname);
            }
        } catch (DataAccessException e) {
            GeneralUtils.log("Could not take the write lock, no optimize " + e, funcname);
        } finally {
            finishWrite();
        }
    }

    /** Closes the writer and the searchers, committing what was written. */
    public static void closeAll() {
        _modLock.writeLock().lock();
        _searchLock.writeLock().lock();
        try {
            closeIndexWriter();
            closeSearchers();
        } finally {
            _searchLock.writeLock().unlock();
            _modLock.writeLock().unlock();
        }
    }

    private static void closeSearchers() {
        synchronized (_searcherSync) {
            if (_searcher != null) {
                try {
                    // The reader is closed explicitly because the searcher was built from a reader
                    // opened here. IndexSearcher.close does not close a reader it was given.
                    _searcher.getIndexReader().close();
                    _searcher.close();
                } catch (IOException ignored) {
                }
                _searcher = null;
            }
            closeRetired();
            _searcherNeedsInit = true;
        }
    }

    private static void closeRetired() {
        // Both callers hold _searcherSync while this runs.
        for (int i = 0; i < _retiredSearchers.size(); i++) {
            IndexSearcher is = (IndexSearcher) _retiredSearchers.elementAt(i);
            try {
                is.getIndexReader().close();
                is.close();
            } catch (IOException ignored) {
            }
        }
        _retiredSearchers.clear();
    }

    //
    // documents
    //

    /** @return the value of the "rid" field that identifies the document d in the index */
    public static String generateUniqueKey(Document d) {
        String key = d.get("rid");
        // A document without a rid field falls back to its origrid.
        if (key == null) {
            key = d.get("origrid");
        }
        return key;
    }

    /**
     * Adds d to the index, replacing the document with the same key ("rid"), and records the
     * change for the index server.
     */
    public static void addDocument(Document d) {
        Vector v = new Vector();
        v.add(d);
        addDocuments(v);
    }

    /** Adds every Document of docs, each replacing the document with the same key. */
    public static void addDocuments(Vector docs) {
        String funcname = "ICS::CMIndex::addDocuments:";
        try {
            // Adds and deletes share the lock with each other. Only a startWrite holder keeps them
            // out.
            startRead();
            IndexWriter iw = getIndexWriter();
            CMapAnalyzer analyzer = new CMapAnalyzer();
            for (int i = 0; i < docs.size(); i++) {
                Document d = (Document) docs.elementAt(i);
                // updateDocument removes every document whose rid equals the key and then adds d,
                // so indexing a resource again replaces it.
                iw.updateDocument(new Term("rid", generateUniqueKey(d)), d, analyzer);
                // Changes are recorded only while deltas are sent. Otherwise the whole index is
                // sent.
                if (_sendDeltas) {
                    getICT().add(d);
                }
            }
            // Searches reopen the reader on their next call.
            _searcherNeedsInit = true;
        } catch (IOException ioe) {
            GeneralUtils.log("Error adding documents: " + ioe, funcname);
            ioe.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        } finally {
            finishRead();
        }
    }

    /** Removes every document matching t from the index. */
    public static void delete(Term t) {
        String funcname = "ICS::CMIndex::delete:";
        try {
            startRead();
            getIndexWriter().deleteDocuments(t);
            if (_sendDeltas) {
                getICT().del(t);
            }
            _searcherNeedsInit = true;
        } catch (IOException ioe) {
            GeneralUtils.log("Error deleting " + t + ": " + ioe, funcname);
            ioe.printStackTrace();
        } catch (DataAccessException e) {
            e.printStackTrace();
        } finally {
            finishRead();
        }
    }

    /** Removes the resource rid (with the propositions of a map) from the index. */
    public static void delete(ObjectId serverId, ObjectId folderId, ObjectId resourceId) {
        delete(serverId, folderId, resourceId, false);
    }

    /**
     * Removes the resource rid (with the propositions of a map) from the index; for a folder
     * (isFolder) also everything below it.
     */
    public static void delete(ObjectId serverId, ObjectId folderId, ObjectId resourceId, boolean isFolder) {
        String rid = resourceId.toString();
        // Three deletes: the resource itself; documents whose origrid is this rid, the
        // propositions of a map; and for a folder, every document listing it in parents. Each one
        // is recorded separately when deltas are sent.
        delete(new Term("rid", rid));
        delete(new Term("origrid", rid));
        if (isFolder) {
            delete(new Term("parents", rid));
        }
    }

    /** Prints every document of the index. */
    public static void dumpIndex() {
        try {
            // Commits first so that DumpIndex, which reads the index files, sees what was written.
            commitWriter();
        } catch (IOException ioe) {
            GeneralUtils.log("Could not commit before dumping " + ioe, "ICS::CMIndex::dumpIndex:");
        }
        new DumpIndex(_indexFileName, "long");
    }

    //
    // resources of this server
    //

    /**
     * @param folderId a folder of this server, or null for its root folder
     * @return the ResourceInfo of every resource in the folder and, recursively, in its
     *         subfolders (the subfolders included)
     */
    public static Vector getLocalResources(ObjectId folderId) {
        Vector res = new Vector();
        PrivServer ps = PrivServer.getPrivServer();
        if (ps == null) {
            return res;
        }
        if (folderId == null) {
            folderId = ps.getRootFolderId();
        }
        addFolderResources(ps, folderId, res, new Hashtable());
        return res;
    }

    private static void addFolderResources(PrivServer ps, ObjectId folderId, Vector res, Hashtable seen) {
        // seen keeps a folder listed twice, or a folder loop, from being walked again. Its keys
        // are the folders' ids as strings.
        if (seen.containsKey(folderId.toString())) {
            return;
        }
        seen.put(folderId.toString(), folderId);
        Vector toc;
        try {
            toc = ps.getFolderTOC(folderId);
        } catch (ResioXcp xcp) {
            GeneralUtils.log("Could not list folder " + folderId + " " + xcp, "ICS::CMIndex::getLocalResources:");
            return;
        }
        if (toc == null) {
            return;
        }
        for (int i = 0; i < toc.size(); i++) {
            ResourceInfo ri = (ResourceInfo) toc.elementAt(i);
            res.add(ri);
            MIMEType mt = ri.getResourceMIMETypeRef();
            // A folder is a resource of major type x-nlk-project. It is added itself before its
            // contents.
            if (mt != null && "x-nlk-project".equals(mt.getMajorType())) {
                addFolderResources(ps, ri.getResourceId(), res, seen);
            }
        }
    }

    //
    // index servers
    //

    /** @return an ISRHClient for every index server now known to be up */
    public static Enumeration getIndexServerClients() {
        Vector v = new Vector();
        Enumeration e = FindIndexServers.getInstance().getIndexServers();
        while (e.hasMoreElements()) {
            ServerInfo si = (ServerInfo) e.nextElement();
            // Clients are cached per server key and reused across calls.
            v.add(getClientFor(si));
        }
        return v.elements();
    }

    /** @return a client of the first index server known, or null when none is */
    public static ISRHClient getISClient() {
        Enumeration e = getIndexServerClients();
        if (e.hasMoreElements()) {
            return (ISRHClient) e.nextElement();
        }
        return null;
    }

    /**
     * @return a client of the index server that this server sends its index to (the one nearest
     *         by address), or null when no index server is known
     */
    public static ISRHClient getISForServer() {
        // The id and address stay empty when unknown, and the lookup still runs with them.
        String sid = "";
        PrivServer ps = PrivServer.getPrivServer();
        if (ps != null && ps.getServerId() != null) {
            sid = ps.getServerId().toString();
        }
        String ip = "";
        try {
            ip = InetAddress.getLocalHost().getHostAddress();
        } catch (IOException ioe) {
            GeneralUtils.log("Could not find the address of this host " + ioe, "ICS::CMIndex::getISForServer:");
        }
        ServerInfo si = FindIndexServers.getInstance().getISForServer(sid, ip);
        if (si == null) {
            return null;
        }
        return getClientFor(si);
    }

    private static ISRHClient getClientFor(ServerInfo si) {
        synchronized (_isClients) {
            ISRHClient isc = (ISRHClient) _isClients.get(si.getKey());
            // One client per server key, created on the first request.
            if (isc == null) {
                isc = new ISRHClient(si);
                _isClients.put(si.getKey(), isc);
            }
            // a client is handed out checked: the feed sends only through a connected one
            if (!isc.connected()) {
                isc.init();
            }
            return isc;
        }
    }

    /**
     * Called after isc failed: when the index server no longer answers, its client is dropped
     * and the list of index servers is refreshed.
     */
    public static void checkIndexServerStatus(ISRHClient isc) {
        if (isc == null) {
            return;
        }
        // Tries the connection again before treating the server as gone.
        isc.init();
        if (!isc.connected()) {
            GeneralUtils.log("Index server " + isc._isHost + " does not answer.", "ICS::CMIndex::checkIndexServerStatus:");
            synchronized (_isClients) {
                Enumeration keys = _isClients.keys();
                while (keys.hasMoreElements()) {
                    // Every key mapped to this client is removed.
                    Object k = keys.nextElement();
                    if (_isClients.get(k) == isc) {
                        _isClients.remove(k);
                    }
                }
            }
            // Runs outside the _isClients lock.
            FindIndexServers.getInstance().refresh();
        }
    }
}
