package nlk.indexer;

import java.util.Vector;

/**
 * Receives search results as they arrive from a server, one at a time or as a batch.
 */
public interface ResultListener {

    /** One result; a result named "finalResult" marks the end of a stream. */
    void addResult(SearchResult sr);

    /** A batch of results (SearchResult objects). */
    void addResult(Vector v);
}
