/*
 * A pass-through scorer: score returns the incoming score unchanged, getAllValues gives null and
 * reset does nothing.
 */
package nlk.indexer;

import org.apache.lucene.document.Document;

public class CMLuceneScore extends CMScore {
  public CMLuceneScore() {
  }

  protected String getAllValues(String key) {
    return null;
  }

  protected void reset(Document doc, String queryString) {
  }

  protected float score(float oldScore) {
    return oldScore;
  }
}
