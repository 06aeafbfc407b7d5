package nlk.cbr.services.category;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.cbr.services.category.dataModel.SimpleCMap;
import nlk.indexer.CMIndex;
import nlk.indexer.CMQuery;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

/**
 * This class serves as the interface to the Lucene Index. This class provides
 * routines to get information about the corpus of concept maps that are being
 * used within CBR.
 */
public class CBRIndexHelper {
    /**
     * Caches the corpus size after the first count; -1 means not yet counted. The cache is never
     * reset here, so cmaps indexed later are not reflected.
     */
    private static int _numDocus = -1;
    /**
     * Set once CMQuery.init() has run, so every public query method initializes the query layer at
     * most once per class load. The flag is not synchronized.
     */
    private static boolean _queryInitialized = false;

    /**
     * Lets other code know whether this class is accessible.
     */
    public static boolean isAccessible() {
        return (CMIndex.isReady());
    }

    /**
     * Get an enumeration of all of the cmaps in the corpus. The cmaps are
     * represented by instances of <code>nlk.cbr.services.category.dataModel.SimpleCMap</code>.
     */
    public static Enumeration getCmapsInCorpus() throws Exception {
        if (!_queryInitialized) {
            CMQuery.init();
            _queryInitialized = true;
        }
        // "cmap:x" selects every cmap document in the index, so the enumeration covers the whole
        // corpus.
        Hits results = CMQuery.getLocalHits("cmap:x");
        
        Vector simpleCMaps = new Vector(results.length());
        int numEntries = results.length();
        for (int i = 0; i < numEntries; i++) {
            SimpleCMap simpleCMap = new SimpleCMap(results.doc(i));
            simpleCMaps.addElement(simpleCMap);            
        }
        return (simpleCMaps.elements());
    }

    /**
     * Get a Vector of all of the propositions within the cmaps of the corpus
     * that have the given resource ids.
     */
    public static Vector getPropositionsInCorpus(HashSet resourceIds) throws Exception {
        if (!_queryInitialized) {
            CMQuery.init();
            _queryInitialized = true;
        }
        Vector simplePropositions = new Vector();
        Iterator resourceIdsIterator = resourceIds.iterator();

        while (resourceIdsIterator.hasNext()) {
            String resourceId = (String) resourceIdsIterator.next();
            // Each resource id is appended to the query unescaped, so ids containing query syntax
            // change the query.
            Hits results = CMQuery.getLocalHits("cmap:x AND rid:" + resourceId);
            // Only the first hit is used per resource id; ids with no match add nothing, and an
            // empty set yields an empty Vector.
            if (results != null && results.length() > 0) {
                // The result of toString() is discarded; this call has no effect on the returned
                // propositions.
                results.doc(0).toString();
                simplePropositions.addAll(SimpleCMap.getPropositions(results.doc(0)));
            }
        }
        return (simplePropositions);
    }

    /**
     * Get a Vector of all of the propositions within the corpus.
     */
    public static Vector getPropositionsInCorpus() throws Exception {
        if (!_queryInitialized) {
            CMQuery.init();
            _queryInitialized = true;
        }
        Vector simplePropositions = new Vector();
        Hits results = CMQuery.getLocalHits("cmap:x");

        int numDocs = results.length();
        for (int i = 0; i < numDocs; i++) {
            simplePropositions.addAll(SimpleCMap.getPropositions(results.doc(i)));
        }
        return (simplePropositions);
    }

    /**
     * Gets the number of cmaps in the corpus.
     */
    public static int getNumCmapsInCorpus() throws Exception {
        if (!_queryInitialized) {
            CMQuery.init();
            _queryInitialized = true;
        }
        // Runs the count query only on the first call; later calls return the cached value even if
        // the index has changed.
        if (_numDocus == -1) {
            Hits results = CMQuery.getLocalHits("cmap:x");
            _numDocus = results.length();
        }
        return (_numDocus);
    }

    /**
     * Gets the number of cmaps in the corpus that have the given keyword.
     */
    public static int getNumCmapsInCorpusWithKeyword(String keyword) throws Exception {
        if (!_queryInitialized) {
            CMQuery.init();
            _queryInitialized = true;
        }
        // The keyword is inserted untrimmed here, unlike getCMapIdsWithKeyword, so the two methods
        // can count differently for keywords with surrounding spaces.
        Hits results = CMQuery.getLocalHits("cmap:x AND concepts:" + keyword);
        return (results.length());
    }

    /**
     * Gets the cmap Ids of all of the cmaps in the corpus that have the given keyword.
     */
    public static Vector getCMapIdsWithKeyword(String keyword) throws Exception {
        if (!_queryInitialized) {
            CMQuery.init();
            _queryInitialized = true;
        }
        Vector cmapIds = new Vector();
        Hits results = CMQuery.getLocalHits("cmap:x AND concepts:" + keyword.trim());
        int numDocs = results.length();

        for (int i = 0; i < numDocs; i++) {
            Document document = results.doc(i);
            // Assumes every matching document carries a "rid" field; a document without one ends
            // in a NullPointerException.
            String ridStr = document.getField("rid").stringValue();
            cmapIds.addElement(new ObjectId(ridStr));
        }
        return (cmapIds);
    }
}
