/*
 * Abstract base for the result scorers. It holds the query string, the last computed score and a
 * Searcher. Subclasses supply score, which adjusts a score passed in, and getAllValues, which
 * gives a field's text. They also supply reset, which points the scorer at a new document and
 * query.
 */
package nlk.indexer;

import java.io.Serializable;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Searcher;

public abstract class CMScore implements Serializable {
  protected float _score;
  protected String _query;
  protected Searcher _indexSearcher;

  public CMScore() {
    // -1 marks that nothing has been scored yet. The subclasses' reset methods set it again.
    _score = -1;
  }

  public String getQuery() {
    return _query;
  }

  public void setQuery(String _query) {
    this._query = _query;
  }

  public void setIndexSearcher(Searcher is) {
    _indexSearcher = is;
  }

  protected abstract float score(float oldScore);

  protected abstract String getAllValues(String key);

  protected abstract void reset(Document doc, String queryString);
}
