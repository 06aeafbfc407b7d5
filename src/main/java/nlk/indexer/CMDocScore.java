/*
 * Scores a Lucene document against a query string by adding small fixed bonuses to a score
 * computed elsewhere. Field text is joined once per field and cached in a table. reset and setDoc
 * replace that table, so a reused instance must get one of them before it scores another document.
 * _score keeps the last value returned, and reset puts it back to -1.
 */
package nlk.indexer;

import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.lucene.document.Document;

public class CMDocScore extends CMScore {
  private Document _doc;
  /**
   * Per-document cache from field name to the joined text built by getAllValues.
   */
  private Hashtable _ht;

  private float CMAPBONUS = (float)0.0001;
  private float TITLEBONUS = (float)0.001;

  public CMDocScore() {
    _doc = null;
    _query = null;
    _ht = null;
  }

  public Document getDoc() {
    return _doc;
  }

  public void setDoc(Document _doc) {
    this._doc = _doc;
    _ht = null;
    _ht = new Hashtable();
  }

  public CMDocScore(Document doc, String query) {
    _doc = doc;
    _query = query;
    _ht = new Hashtable();
  }

  public void reset(Document doc, String query) {
    _doc = doc;
    _query = query;
    _ht = new Hashtable();
    _score = -1;
  }

  /**
   * Joins every stored value of the field, putting a space before each one: values cat and dog
   * give " cat dog". An absent field gives "", which is cached too.
   */
  protected String getAllValues(String field) {
    if (_ht.get(field) != null)
      return  (String) _ht.get(field);

    String[] wordFields = _doc.getValues(field);
    String words = "";
    if (wordFields != null)
      for (int ii = 0; ii < wordFields.length; ii++)
        words += " " + wordFields[ii];
    _ht.put(field, words);
    return words;
  }

  /**
   * Returns the given score plus small bonuses: one when the document is not
   * a stored concept map, and one when an uncategorized query term appears
   * in the title.
   */
  public float score(float oldScore) {
    int matchingSearchWords = 0;
    int totalSearchWords = 0;
    String field = "words";
    // Splits on spaces and parentheses. A token such as title:cat is checked against the title
    // field and any other token against words. Tokens containing '-' and the operators +, or and
    // and are skipped.
    StringTokenizer st = new StringTokenizer(_query, " ()");
    boolean inTitleBonus = false, cmapBonus = false;
    while (st.hasMoreTokens()) {
      field = "words";
      String tok = st.nextToken();
      if (tok.indexOf(":") > 0) {
        field = tok.substring(0, tok.indexOf(":"));
        tok = tok.substring(tok.indexOf(":") + 1);
      }
      if (tok.indexOf("-") < 0 && !tok.equals("+") &&
          !tok.toLowerCase().equals("or") &&
          !tok.toLowerCase().equals("and")) {
        totalSearchWords++;
        String words = getAllValues(field);
        // getAllValues puts a space before every value, so a match can never sit at index 0.
        // Testing > 0 therefore finds any occurrence, including one inside a longer word.
        if (words.indexOf(tok) > 0) {
          matchingSearchWords++;
        }
        if (field.equals("words") && !inTitleBonus) {
          words = getAllValues("title");
          if (words.indexOf(tok) > 0)
            inTitleBonus = true;
        }
      }
    }
    // Any document whose mimeType is not x-cmap/x-storable gets the concept-map bonus.
    if (!getAllValues("mimeType").trim().equals("x-cmap/x-storable"))
      cmapBonus = true;

    float thisScore = 0;
    if (totalSearchWords > 0)
      thisScore = ( ( (float) matchingSearchWords) / totalSearchWords);
    thisScore = oldScore;
    if (cmapBonus) {
      thisScore += CMAPBONUS;
    }

    if (inTitleBonus) {
      thisScore += TITLEBONUS;
    }

    // Example: oldScore 0.5 with both bonuses stores and returns 0.5 + 0.0001 + 0.001 = 0.5011.
    this._score = thisScore;
    return thisScore;
  }
}
