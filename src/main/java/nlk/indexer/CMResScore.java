/*
 * Scores a SearchResult rather than a Lucene document. score returns the incoming score unchanged.
 * getAllValues reads indexed text from a ResourceSearchResult and caches it per field in a table
 * that reset and setRes replace.
 */
package nlk.indexer;

import java.util.Hashtable;

import org.apache.lucene.document.Document;

public class CMResScore extends CMScore {
  private SearchResult _res;
  private Hashtable _ht;

  private float CMAPBONUS = (float)0.0001;
  private float TITLEBONUS = (float)0.001;

  public CMResScore() {
    _res = null;
    _query = null;
    _ht = null;
  }

  public CMResScore(SearchResult res, String query) {
    _res = res;
    _query = query;
    _ht = new Hashtable();
  }

  public void reset(SearchResult res, String query) {
    _res = res;
    _query = query;
    _ht = new Hashtable();
    _score = -1;
  }

  public SearchResult getRes() {
    return _res;
  }

  public void setRes(SearchResult _res) {
    this._res = _res;
    _ht = null;
    _ht = new Hashtable();
  }

  public float score(float oldScore) {
    return oldScore;
  }

  /**
   * The Document form required by CMScore does nothing here; this class uses the SearchResult
   * reset instead.
   */
  protected void reset(Document doc, String queryString) {
  }  
  
  protected String getAllValues(String field) {
    if (_ht.get(field) != null)
      return  (String) _ht.get(field);
    // Only ResourceSearchResult provides indexed field text. For any other result type the lookup
    // returns "" and stores nothing in the cache.
    if (_res instanceof ResourceSearchResult) {
      String words = ( (ResourceSearchResult) _res).getIndexedData(field);
      _ht.put(field, words);
      return words;
    }

    return "";
  }
}
