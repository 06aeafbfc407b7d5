/*
 * Applies one queued index change to the Lucene index managed by the base class: an "add" writes
 * the carried document, a "del" deletes whatever the carried search matches.
 */
package nlk.IndexServer.index;

import nlk.indexer.BaseIndex;
import nlk.indexer.IndexChangeDocument;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.search.Similarity;

public class ChangeIndex extends BaseIndex {
    private Logger logger = Logger.getLogger(ChangeIndex.class);

    public ChangeIndex(String dir, Analyzer analyzer, Similarity similarity)  {
        super(dir, false, analyzer, similarity);
    }

    public void handleIndexChangeDocument(IndexChangeDocument icd) {
        // Operation names are compared exactly and case-sensitively, so any other value, such as
        // "ADD", changes nothing and is only logged at debug level.
        if (icd.getOperation().equals("add")) {
            writeIndex(icd.getDoc());
        } else if (icd.getOperation().equals("del")) {
            delete(icd.getSearch());
        } else {
            logger.debug("Operation not understood " + icd.getOperation());
        }
    }
}
