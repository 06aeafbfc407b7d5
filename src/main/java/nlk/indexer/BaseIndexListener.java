package nlk.indexer;

/**
 * Told by a BaseIndex about every change written to it and when it becomes ready.
 */
public interface BaseIndexListener {

    /**
     * indexFileName names the index that the change or readiness refers to.
     */
    void documentAdded(String indexFileName, IndexChangeDocument icd);

    void documentDeleted(String indexFileName, IndexChangeDocument icd);

    void indexReady(String indexFileName);
}
