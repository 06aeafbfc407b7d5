package nlk.IndexServer.updater;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nlk.IndexServer.index.ISIndex;
import nlk.indexer.CMapSimilarity;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiSearcher;
import org.apache.lucene.search.Searchable;
import org.apache.lucene.search.Searcher;

/**
 * Double-buffered searcher of the index server: one MultiSearcher over the current index of
 * every server it holds. Queries use it between useSearchers and releaseSearchers;
 * buildNewSearcher opens a new one over the servers' current directories, swaps it in once no
 * query uses the old one, and closes the old one.
 */
public class DBSearcher {

    private final ISIndex _isi;
    private MultiSearcher _current;
    private MultiSearcher _previous;
    /**
     * Queries hold the read lock while they use _current; a swap takes the write lock.
     */
    private final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /**
     * @param isi the indexes of the servers
     * @param current searcher to start with, or null to start with none
     * @param previous an older searcher to close at the next switch, or null
     */
    public DBSearcher(ISIndex isi, MultiSearcher current, MultiSearcher previous) {
        _isi = isi;
        _current = current;
        _previous = previous;
    }

    /** A query starts using the current searcher; it stays until releaseSearchers. */
    public void useSearchers() throws InterruptedException {
        // Blocks while a swap holds the write lock; an interrupt throws instead of waiting.
        _lock.readLock().lockInterruptibly();
    }

    public void releaseSearchers() {
        // Releases one read hold of this thread and does nothing when it holds none, so it can sit
        // in a finally even after useSearchers threw.
        if (_lock.getReadHoldCount() > 0) {
            _lock.readLock().unlock();
        }
    }

    /** @return the searcher over every server's index, or null when no index could be opened */
    public Searcher getCurrentSearcher() {
        // Read without the lock: call it between useSearchers and releaseSearchers so the searcher
        // is not closed while in use.
        return _current;
    }

    /**
     * Opens a searcher over the current index of every server, makes it the current one when no
     * query uses the old one, and closes the old one.
     */
    public void buildNewSearcher() {
        Vector searchables = new Vector();
        Iterator it = _isi.getServers();
        while (it.hasNext()) {
            String sid = (String) it.next();
            String dir = _isi.getDir(sid);
            // A server without a directory falls back to cmindex.luc in its temporary directory's
            // read dir; with neither, or with no index there, it is left out.
            if (dir == null) {
                ISIndex.ISInfo ii = _isi.getSInfo(sid);
                if (ii != null && ii.tmpDir != null) {
                    dir = ii.tmpDir.getReadDir() + File.separator + "cmindex.luc";
                }
            }
            if (dir == null) {
                continue;
            }
            try {
                if (!IndexReader.indexExists(dir)) {
                    continue;
                }
                IndexSearcher is = new IndexSearcher(dir);
                // Each part and the MultiSearcher get a CMapSimilarity.
                is.setSimilarity(new CMapSimilarity());
                searchables.add(is);
            } catch (IOException ioe) {
                // An index that cannot be opened is left out; the others still make the searcher.
                System.out.println("DBSearcher: could not open the index of " + sid + " in " + dir + ": " + ioe);
            }
        }

        MultiSearcher ms = null;
        // With no index at all, the current searcher becomes null.
        if (searchables.size() > 0) {
            try {
                ms = new MultiSearcher((Searchable[]) searchables.toArray(new Searchable[searchables.size()]));
                ms.setSimilarity(new CMapSimilarity());
            } catch (IOException ioe) {
                System.out.println("DBSearcher: could not build the searcher: " + ioe);
                // The parts already opened are closed and the current searcher stays.
                closeAll(searchables);
                return;
            }
        }

        MultiSearcher old;
        // Waits until every query that called useSearchers has released; new queries wait until
        // the swap is done.
        _lock.writeLock().lock();
        try {
            old = _previous;
            _previous = _current;
            _current = ms;
        } finally {
            _lock.writeLock().unlock();
        }
        // no query uses the one before the previous any more
        close(old);
        // nor the previous: the swap waited for every query using it
        close(_previous);
        _previous = null;
        System.out.println("DBSearcher: new searcher over " + searchables.size() + " indexes");
    }

    /**
     * Close errors are only logged so the switch goes on.
     */
    private static void close(MultiSearcher ms) {
        if (ms != null) {
            try {
                ms.close();
            } catch (IOException ioe) {
                System.out.println("DBSearcher: error closing a searcher: " + ioe);
            }
        }
    }

    private static void closeAll(Vector searchables) {
        // Every part gets closed even when one fails.
        for (int i = 0; i < searchables.size(); i++) {
            try {
                ((Searchable) searchables.elementAt(i)).close();
            } catch (IOException ignored) {
            }
        }
    }
}
