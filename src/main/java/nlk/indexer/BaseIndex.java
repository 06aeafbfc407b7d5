/*
 * Keeps one Lucene index directory open behind a shared IndexWriter and a lazily rebuilt
 * IndexSearcher, and tells registered listeners about additions, deletions and readiness changes.
 * Construction opens or creates the directory and a writer. Adds then go through the shared
 * writer, while searches and deletes close that writer so the directory's changes become visible.
 * A ReentrantReadWriteLock coordinates this: adds share the read lock, and anything that closes or
 * replaces the writer or searcher takes the write lock alone. The writer is rebuilt on demand, and
 * a searcher is rebuilt whenever a writer was closed or a deletion happened.
 */
package nlk.indexer;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nlk.util.GeneralUtils;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DefaultSimilarity;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Similarity;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class BaseIndex {
    private Logger logger = Logger.getLogger(BaseIndex.class);
    /**
     * Holds BaseIndexListener objects; each notify method walks them in the order they were added
     * and casts each element back to that type.
     */
    private Vector _listeners = new Vector(); // list of baseindexlisteners

    private Analyzer _analyzer = null;
    private Similarity _similarity = null;

    protected boolean _initialized = false;
    private boolean _ready = false; // index not ready for access

    /**
     * Counts only documents added through writeIndex(Vector); the single-document writeIndex
     * leaves it unchanged.
     */
    private int _numAdded = 0;	// number of documents added
    protected int _optimizeLimit = 2500; // subclasses can set to whatever they want
    protected int _numDeletions = 0;
    protected boolean _initializationPresent = false;
    protected int numResAdded = 0;
    protected int numHtmlAdded = 0;
    protected int _totalResources = 0;
    protected int _totalHTMLResources = 0;
    protected int _numCompleted = 0;
    protected boolean _cancelJob = false;

    // force the reset of the indexdirectory on next access
    public boolean reset = false;

    /**
     * The read side is taken by document additions, which may run together because they share one
     * writer; the write side is taken where the writer or searcher is closed or replaced, so no
     * addition can be using them at that moment.
     */
    private final ReadWriteLock fReadWriteLock = new ReentrantReadWriteLock();

    private final Object _sLock = new Object();
    /**
     * Monitor for the double-checked creation of the shared IndexWriter in getIndexWriter.
     */
    private final Object _lock = new Object();
    private String _indexFileName = "BaseIndex.luc";
    private Directory _indexDirectory = null;
    private IndexSearcher _indexSearcher;
    private IndexWriter _indexWriter = null;
    /**
     * Set when a writer is created or documents are deleted, so the next getIndexSearcher opens a
     * fresh searcher that sees those changes.
     */
    private boolean _indexSearcherNeedsInit = true;

    public BaseIndex() {
        this("BaseIndex.luc");
    }

    public BaseIndex(String ifn) {
        this(ifn, false);
    }

    public BaseIndex(String ifn, boolean initialize) {
        this(ifn, initialize, new StandardAnalyzer(), new DefaultSimilarity());
    }

    /**
     * The other constructors end here with defaults "BaseIndex.luc", no initialization,
     * StandardAnalyzer and DefaultSimilarity; the fields are assigned before openIndex, because
     * opening the directory uses the analyzer.
     */
    public BaseIndex(String ifn, boolean initialize, Analyzer analyzer, 
                     Similarity similarity) {
        // log4j loggers are shared by name, so this sets DEBUG for every user of this class's
        // logger, not just this instance.
        logger.setLevel(Level.DEBUG);
        _indexFileName = ifn;
        _analyzer = analyzer;
        _similarity = similarity;
        openIndex(initialize);
    }

    /**
     * Returns the shared searcher, rebuilt if needed, or null when it cannot be opened; the whole
     * body runs under the exclusive lock, which finally releases on every path.
     */
    private IndexSearcher getIndexSearcher() {
        String funcname = "ICS::BaseIndex::getIndexSearcher:";    

        boolean closedIW = false;
        try{
            startWrite();
            try {
                // Closing the writer flushes its pending additions to the directory, so a searcher
                // opened afterwards can see them; it also forces the rebuild below.
                if (_indexWriter != null) {
                    closedIW = true;
                    _indexWriter.close();
                    _indexWriter = null;
                }
            } catch(NullPointerException e) {
            } catch(IOException e) {
                GeneralUtils.log("IOException closing indexwriter" ,funcname);
                e.printStackTrace();
            }
            
            // For example, after writeIndex created a writer (flag true) and this call closed it
            // (closedIW true), the old searcher is closed and a new one opened; if neither
            // happened, the existing searcher is reused.
            if (_indexSearcher == null || closedIW || _indexSearcherNeedsInit) {
                if (_indexSearcher != null) {
                    _indexSearcher.close();
                }
                _indexSearcher=null;
                logger.debug("Indexsearcher is null, going to create it");
                try {
                    _indexSearcher = new IndexSearcher(_indexDirectory);
                    if(_similarity != null)
                        _indexSearcher.setSimilarity(_similarity);
                    // The flag is cleared only when the open succeeded, so a failed open is
                    // retried on the next call.
                    _indexSearcherNeedsInit = false;
                } catch(IOException e) {
                    logger.debug("Could not open the indexsearcher");
                    e.printStackTrace();
                }
            }
            return _indexSearcher;
        }
        catch(DataAccessException e) {
            e.printStackTrace();
            return null;
        }
        catch(IOException e) {
            GeneralUtils.log("Error closing index searcher" ,funcname);
            e.printStackTrace();
            return null;
        }
        finally {
            finishWrite();
        }
    }
          
    // create the indexwriter before calling writeindex
    protected void getIndexWriter() throws IOException {
        // Called while holding the read lock, so several threads may reach here at once; the null
        // check inside the synchronized block ensures only one of them creates the writer.
        String funcname = "ICS::BaseIndex::getIndexWriter:";
        // use double-checked locking; some guarantees in new memory model
        if (_indexWriter == null) {
            logger.debug("IndexWriter is null, going to create it.");
            synchronized (_lock) {
                if (_indexWriter == null) {
                    try {
                        GeneralUtils.log("Directory is " + _indexDirectory.toString(), funcname);
                        // The false argument appends to the existing index instead of wiping it; a
                        // newly created writer means the current searcher no longer reflects the
                        // index.
                        _indexWriter = new IndexWriter(_indexDirectory, _analyzer, false);
                        _indexWriter.setSimilarity(_similarity);
                        _indexSearcherNeedsInit = true;
                        logger.debug("Created the IndexWriter.");
                    } catch(IOException ioe) {
                        logger.debug("BaseIndex::getIndexWriter error opening index " + ioe);
                    }
                }
            }
        }
        // Creation errors are only logged above, so this turns a still-missing writer into an
        // exception for the caller.
        if (_indexWriter == null) throw new IOException("IndexWriter could not be opened");
    }

    public void addListener(BaseIndexListener bil) {
        _listeners.add(bil);
    }

    /**
     * Listeners run on the caller's thread while it still holds whatever lock the caller took, so
     * a slow listener delays other index operations.
     */
    private void notifyDocumentAdded(IndexChangeDocument doc) {
        Enumeration e = _listeners.elements();
        while(e.hasMoreElements()) {
            BaseIndexListener bil = (BaseIndexListener)e.nextElement();
            bil.documentAdded(getIndexFileName(), doc);
        }
    }

    private void notifyDocumentDeleted(IndexChangeDocument doc) {
        Enumeration e = _listeners.elements();
        while(e.hasMoreElements()) {
            BaseIndexListener bil = (BaseIndexListener)e.nextElement();
            bil.documentDeleted(getIndexFileName(), doc);
        }
    }

    /**
     * setReady calls this for both true and false, so listeners receive indexReady even when the
     * index has just been marked not ready.
     */
    private void notifyIndexReady() {
        Enumeration e = _listeners.elements();
        while(e.hasMoreElements()) {
            BaseIndexListener bil = (BaseIndexListener)e.nextElement();
            bil.indexReady(getIndexFileName());
        }
    }
/**
 * Returns the Analyzer to use for the indexing process.
 * @return org.apache.lucene.analysis.Analyzer
 */
    public Analyzer getAnalyzer() {
        return _analyzer;
    }
/**
 * Sets the analyzer to use in the indexing process.
 * @param _analyzer an Analyzer
 */
    public void setAnalyzer(Analyzer _analyzer) {
        this._analyzer = _analyzer;
    }

/**
 * Get the Similarity to use in the indexing and search process.  
 * @see org.apache.lucene.search.Similarity
 * @return org.apache.lucene.search.Similarity
 */
    public Similarity getSimilarity() {
        return _similarity;
    }
/**
 * Set the Similarity to use in the indexing and search process.
 * @see org.apache.lucene.search.Similarity
 * @param _similarity org.apache.lucene.search.Similarity
 */
    public void setSimilarity(Similarity _similarity) {
        this._similarity = _similarity;
    }

    private void getIndexDirectory(boolean initialize) throws IOException{
        File f = new File(_indexFileName);
        // Either branch leaves both _indexDirectory and a writer open; create=true is used when
        // the path is missing or initialization was requested, and it discards any existing
        // content.
        if(!f.exists() || initialize) {                
	    // create index if no initialization has been done, ever or if explicitly initializing
            _indexDirectory = FSDirectory.getDirectory(_indexFileName, true); 
	    // Clears a write lock left in the directory, which would otherwise make the IndexWriter
	    // constructor fail.
	    IndexReader.unlock(_indexDirectory); // just in case
	    _indexWriter = new IndexWriter(_indexDirectory, _analyzer, true);
        } else {
	    _indexDirectory = FSDirectory.getDirectory(_indexFileName, false);
	    IndexReader.unlock(_indexDirectory); // just in case
	    _indexWriter = new IndexWriter(_indexDirectory, _analyzer, false);
	}
        logger.debug("After reset Set indexDirectory " + (_indexDirectory==null));
    }

    /**
     * Both references are nulled in finally even if a close throws, so later calls rebuild the
     * writer and searcher rather than reuse closed ones.
     */
    public void closeIndex() {
        String funcname = "ICS::BaseIndex::closeIndex:";
        try {
            if(_indexWriter != null)
                _indexWriter.close();
            if(_indexSearcher != null) {
                _indexSearcher.close();
            }
        }
        catch(Exception e) {
            GeneralUtils.log("Exception closing index on reset",funcname);
        }
        finally {
            _indexWriter = null;
            _indexSearcher = null;
        }
    }

    /**
     * Readiness is set only when the directory and writer opened; on IOException the index stays
     * not ready and listeners are not notified.
     */
    private void openIndex(boolean initialize) {
        String funcname = "ICS::BaseIndex::openIndex:";
        try {
            getIndexDirectory(initialize);
            setReady(true); // only set ready if we didn't get an io error
        }
        catch(IOException ioe) {
            GeneralUtils.log("IOException getting the index directory.  Bad error " + ioe, funcname);
            ioe.printStackTrace();
        }
    }
    public String getIndexDir() {
        // Returns the parent folder of the index path, so for "baseIndex" it is the working
        // directory.
        return new File(_indexFileName).getAbsoluteFile().getParent();
    }

    public String getIndexFileName() {
        return _indexFileName;
    }
    
    /**
     * Deletes only the direct children of the index path, so nested folders are left in place.
     * When the path is a plain file, listFiles returns null, and the catch absorbs the resulting
     * exception.
     */
    public void removeIndexDirs() {
        File f = new File(_indexFileName);
        if(f.exists()) {
            try {
                File[] subs = f.listFiles();
                for(int i=0; i<subs.length; i++) {
                    subs[i].delete();
                }
            }
            catch(Exception e) {
                // probably did not have permission to delete the file
            }
        }
    }

    /**
     * Recreate the index as an empty index.
    */
    public void reset(Analyzer analyzer, Similarity similarity) {
        String funcname = "ICS::BaseIndex:reset:";
        logger.debug("\n\n++++++++++ Resetting the Index +++++++++\n\n");
        IndexWriter iw = null;
        closeIndex();
        try {
            // Opening a writer on the path with create=true and closing it at once leaves an empty
            // index on disk; _indexDirectory is not reassigned, so later writers reopen the same
            // location.
            iw = new IndexWriter(_indexFileName, analyzer, true);
            iw.setSimilarity(similarity);
        }
        catch(IOException ioe) {
            GeneralUtils.log("Trying to reset the index and got an error: " + ioe,funcname);
        }
        finally {
            if(iw!= null) {
                try {
                    iw.close();
                }
                catch(Exception e) {}
            }
        }
        // Marks the index not ready after every reset, even one that failed, and notifies the
        // listeners.
        setReady(false);
    }

    /**
     * Write a single document to the index, replacing any document with the
     * same unique key, and commit it.
     */
    public void writeIndex(Document lDoc) {

        String funcname = "ICS::BaseIndex:writeIndex:";
        try {
            // Takes the shared side of the lock, so several additions can proceed together but
            // none can run while a search rebuilds the searcher or a delete closes the writer.
            startRead();
            if(lDoc != null) {
                getIndexWriter();
                System.out.println("Updating document " + CMIndex.generateUniqueKey(lDoc));
                // updateDocument deletes any document whose "rid" term equals the generated key
                // before adding this one, so writing the same key twice leaves one copy; this
                // document is analyzed with a CMapAnalyzer, not _analyzer.
                _indexWriter.updateDocument(new Term("rid", CMIndex.generateUniqueKey(lDoc)), lDoc, new CMapAnalyzer());
                // The commit makes this single addition durable at once, unlike the Vector
                // version, which leaves its additions in the writer until it is closed.
                _indexWriter.commit();
		notifyDocumentAdded(new IndexChangeDocument("add", lDoc, new Date()));
            }
            else
                GeneralUtils.log("Document to be added was null. Nothing written.",funcname);
        }
        catch(IOException ioe) {
            GeneralUtils.log("Error opening indexwriter file: " + ioe,funcname);
        }
        catch(DataAccessException e) {
            e.printStackTrace();
        }
        finally {
            try {
                finishRead();
            }
            catch(Exception e) {
                GeneralUtils.log("Exception trying to close index after addition" + e,funcname);
                e.printStackTrace();
            }
        }
    }

    /**
     * Write out multiple documents to the index.
     */
    public void writeIndex(Vector docs) {

        logger.debug( " In writeIndex (Vector)");
        try {
            // Each document replaces any earlier one with the same "rid" key. An exception stops
            // the loop, but documents already passed to the writer stay there.
            startRead();
            
            logger.debug("Adding " + docs.size() + " documents ");
            // Holds the starting count so the log can report this batch alone; for example, 10
            // before and 13 after logs 3 added.
            int oldNumAdded = _numAdded;
            getIndexWriter();
            Enumeration e = docs.elements();
            while(e.hasMoreElements()) {
                Document lDoc = (Document)e.nextElement();
                _indexWriter.updateDocument(new Term("rid", CMIndex.generateUniqueKey(lDoc)), lDoc, new CMapAnalyzer());
		_numAdded++;
		notifyDocumentAdded(new IndexChangeDocument("add", lDoc, new Date()));

            }
            logger.debug("added " + (_numAdded - oldNumAdded) + " docs to the index");
        }
        catch(IOException ioe) {
            logger.debug("Error adding multiple documents: " + ioe);
        }
        catch(DataAccessException e) {
            e.printStackTrace();
        }
        finally {
            try {
                finishRead();
            }
            catch(Exception e) {
                logger.debug("Exception trying to close indexwriter in writeIndex " + e);
            }
        }
    }

    /**
     * Optimize the index.
     */
    public void optimize() {
        String funcname = "ICS::BaseIndex:optimize:";
        try {
            // The exclusive lock keeps concurrent additions out of the writer while the index
            // segments are merged.
            startWrite();
            logger.debug("Starting optimize of index.");
            try {
                getIndexWriter();
                _indexWriter.optimize();
                logger.debug("Done optimizing index.");
            }
            catch(IOException ioe) {
                GeneralUtils.log("Error optimizing indexwriter file: " + ioe,funcname);
            }
        }
        catch(DataAccessException e) {
            GeneralUtils.log("Couldn't access write lock, so skipping optimize" + e,funcname);
            e.printStackTrace();
            return;
        }
        finally {
            finishWrite();
        }
    }

    /**
     * Turns each hit into its Document's toString text; a hit whose document fails to load is
     * skipped, so the result can be shorter than hits.length().
     */
    private Vector hitsToVector(Hits hits) {
        Vector res = new Vector();
        for (int i = 0; i < hits.length(); i++) {
            try {
                res.add(hits.doc(i).toString());
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }
    /**
     * Find the documents matching the specified term.
     * @return Vector of the matching documents as strings, or null if none
     * were found or an error occurred.
     */
    public Vector findDocument(Term t) {
        // getIndexSearcher is called before startRead because a thread holding the read lock of a
        // ReentrantReadWriteLock blocks forever if it then asks for the write lock.
        String funcname = "ICS::BaseIndex::findDocument:";
        try {
            getIndexSearcher();
            startRead();
            if (_indexSearcher == null)
                return null;
            Hits hits = _indexSearcher.search(new TermQuery(t));
            // An empty result is reported as null rather than as an empty Vector, so callers must
            // test for null.
            if(hits == null || hits.length() == 0)
                return null;
            else {
                return hitsToVector(hits);
            }
        }
        catch(IOException ioe) {
            GeneralUtils.log("CMQuery::IO exception getting hits in findDocument(Term t) " + t.toString() 
			     + " " + ioe, funcname);
            ioe.printStackTrace();
            return null;
        }
        catch(DataAccessException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            finishRead();
        }
    }

    /**
     * Delete the documents matching the specified term from the index.
     */
    public void delete(Term t) {
        String funcname = "ICS::BaseIndex:delete:";
        // The search runs and releases its own locks before the exclusive lock is taken, and
        // nothing is deleted when no document matches.
        if(findDocument(t) != null) {
            try {
                IndexReader indexReader = null;
                startWrite();
                try {
                    if(_indexWriter != null) {
                        // The directory allows only one writer at a time, so the shared
                        // IndexWriter must be closed before an IndexReader can delete documents.
                        _indexWriter.close();
                        _indexWriter = null;
                    }
                }
                catch(NullPointerException e) { 
                }

                indexReader = IndexReader.open(_indexDirectory);
                // Returns how many documents held term t; that count is passed to the listeners
                // with the deleted term.
                int numDeleted = indexReader.deleteDocuments(t);
                notifyDocumentDeleted(new IndexChangeDocument("del", t, new Date(), numDeleted));
                indexReader.close();
                logger.debug("Updated indexreader, shouldn't search before reinitializing IndexSearcher");
                // The reader's deletions are on disk, but the open searcher does not show them
                // until it is rebuilt.
                _indexSearcherNeedsInit = true;
            }
            catch(IOException ioe) {
                GeneralUtils.log("BaseIndex::delete::IO exception : " + ioe, funcname);
                ioe.printStackTrace();
            }
            catch(DataAccessException e) {
                e.printStackTrace();
            }
            finally {
                finishWrite();
            }
        }
    }


    /**
     * Opens its own IndexReader on the directory without the read/write lock and logs every
     * document that is not deleted.
     */
    public void dumpIndex() {
        String funcname = "ICS::BaseIndex:dumpIndex:";
        IndexReader indexReader = null;
        try {
            indexReader = IndexReader.open(_indexDirectory);
            for(int i=0; i<indexReader.maxDoc(); i++) {
                if(indexReader.isDeleted(i) == false) {
                    Document d = indexReader.document(i);
                    String cons = d.get("title");
                    logger.debug("\n*********************************\nDocument " + i + " title " + cons);

                    String nt = d.toString();
                    StringBuffer sb = new StringBuffer(nt);
                    int indx = 0;
                    int numFound = 0;
                    // Each inserted newline shifts later text in sb by one, so a "<" found at indx
                    // in nt is at indx+numFound in sb. For "a<b<c", newlines go in at 1 and then
                    // at 3+1=4. The loop stops at a "<" in position 0, because it requires indx >
                    // 0.
                    for(indx = nt.indexOf("<"); indx > 0; indx = nt.indexOf("<",indx+numFound+1)) {
                        sb.insert(indx+numFound, "\n");
                        numFound++;
                    }
                    logger.debug(sb);
                }
            }
        }
        catch(Exception e) {
            GeneralUtils.log("Had an exception dumping index " + e, funcname);
        }
        finally {
            try {
                indexReader.close();
            }
            catch(Exception e) {
                GeneralUtils.log("Had an exception dumping index " + e, funcname);
            }
        }
    }
    //
    // get and set methods
    //

    public boolean isReady() {
        // The log line records each readiness check.
        if(_ready)
            logger.debug("Index is ready");
        else
            logger.debug("Index is not ready");
        return _ready;
    }

    public void setReady(boolean val) {
        logger.debug("Setting BaseIndex ready = " + val);
        _ready = val;
        // Listeners hear about every readiness change, whichever value is set.
        notifyIndexReady();
    }

    /**
     * Closes the searcher without taking the lock; the next getIndexSearcher sees null and opens a
     * new one.
     */
    public void closeSearcher() {
        try {
            _indexSearcher.close();
            _indexSearcher = null;
        }
        catch(IOException e) {
            logger.debug("Error closing indexsearcher " + e);
            e.printStackTrace();
        }
    }

    /**
     * Subclasses can return false to make the start and finish methods do nothing, which removes
     * all locking between additions, searches and deletions.
     */
    public boolean requiresLocking() {
        return true;
    }

    /**
     * Every caller here pairs this with finishRead in a finally block, so the lock is released
     * even when the operation throws.
     */
    public void startRead() throws DataAccessException {
        if (requiresLocking()) {
            fReadWriteLock.readLock().lock();
        }
    }

    public void finishRead()  {
        if (requiresLocking()) {
            fReadWriteLock.readLock().unlock();
        }
    }

    /**
     * Blocks until all readers and writers are done, so it must not be called by a thread that
     * already holds the read lock.
     */
    public void startWrite() throws DataAccessException {
        if (requiresLocking()) {
            fReadWriteLock.writeLock().lock();
        }
    }

    public void finishWrite() {
        if (requiresLocking()) {
            fReadWriteLock.writeLock().unlock();
        }
    
    }
    public static void main(String[] args) {
        String funcname = "ICS::BaseIndex:main:";
	// Opened without initialization, so an existing "baseIndex" directory is appended to and a
	// missing one is created.
	BaseIndex bi = new BaseIndex("baseIndex");
        // Two separate pools of five threads, so additions run at the same time as deletes and
        // lookups and exercise the lock handling.
        ThreadPoolExecutor pe = new ThreadPoolExecutor(5, 5, 0,
                                                                TimeUnit.MILLISECONDS,
                                                                new LinkedBlockingQueue());
        ThreadPoolExecutor ds = new ThreadPoolExecutor(5,5,0,TimeUnit.MILLISECONDS,
                                                       new LinkedBlockingQueue());
        bi.addListener(new BaseIndexListener() {
                public void documentAdded(String indexFileName,IndexChangeDocument icd) {
                    System.out.println (indexFileName + " added " + icd);
                }
                public void documentDeleted(String indexFileName, IndexChangeDocument icd) {
                    System.out.println(indexFileName + " deleted " + icd);
                }
                public void indexReady(String indexFileName) {
                    System.out.println(indexFileName +" BaseIndex.indexReady");
                }
                });
       
        int numadd = 0;
        int numdel = 0;

        Date startTime = new Date();
        // Queues 2000 additions with ids "0" to "1999"; they may run in any order relative to the
        // deletes and searches below.
        for(int i=0; i<2000; i++) {
            final int j = i;
            pe.execute(new Runnable() {
                    public void run() {
                        Document d = new Document();
                        d.add(new Field("id","" + j, Field.Store.YES, Field.Index.TOKENIZED));
                        d.add(new Field("f","asdf"+j, Field.Store.YES, Field.Index.TOKENIZED));
                        bi.writeIndex(d);
                    }
                });
        }
        for(int i=0; i<1000; i++) {
            final int j = i;
            final int k = i+1000;
            // Even i deletes id i+1000 and odd i searches id i; for example, i=2 deletes "1002"
            // and i=3 looks up "3", so 500 of each are queued.
            if(i%2 == 0) {
                ds.execute(new Runnable() {
                        public void run() {
                            bi.delete(new Term("id","" + k));
                        }
                    });

            }
            else {
                ds.execute(new Runnable() {
                        public void run() {
                            Vector h = bi.findDocument(new Term("id","" + j));
                            System.out.println("Found " + h.size() + " docs matching id " + j);
                        }
                    });
            }
        }

        System.out.println("Sending shutdown signal");
        pe.shutdown();
        ds.shutdown();
        try {
            System.out.println("Awaiting shutdown");
            // Each wait lasts at most 60 seconds; afterwards the timing and statistics run whether
            // or not the tasks finished.
            pe.awaitTermination(60, TimeUnit.SECONDS);
            ds.awaitTermination(60, TimeUnit.SECONDS);
            System.out.println("Done.");
        }
        catch(InterruptedException e) {
            System.out.println("Interrupted wait for queue to exit");
            e.printStackTrace();
        }

        Date endTime = new Date();
        long elapsedTime = endTime.getTime() - startTime.getTime();
        // Milliseconds are divided by 60000.0 to get minutes, so an elapsed time of 90000 ms
        // prints 1.5.
        double minute = 60000.0;
        System.out.println("Elapsed time is " + (elapsedTime/minute) + " minutes.");
        // Opens statistics on the same "baseIndex" path that this run wrote to.
        IndexStatistics is = new IndexStatistics("baseIndex");
        try {
            is.gatherStatistics(false);
        } catch(IndexCorruptEvt e) {
            e.printStackTrace();
        }
        System.out.println(is.report());
        
        
    }
}
