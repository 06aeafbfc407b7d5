/*
 * Parses a query string with QueryParser, using the words field as the default and CMapAnalyzer.
 * When the parsed query has no words: or cmProp: clause, it is wrapped in a BooleanQuery that
 * requires it and excludes cmProp:x. A parse failure is printed and yields null, so callers must
 * handle a null query.
 */
package nlk.indexer;

import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;

@SuppressWarnings("deprecation")
public class CMQueryParser {

  public CMQueryParser() {
  }

  public Query parse(String queryString) {
    QueryParser parser = new QueryParser("words",
                                       new CMapAnalyzer());

    try {
      Query query = parser.parse(queryString);

      // A query naming only other fields, such as title:cat, prints without words: or cmProp:. It
      // then becomes +title:cat -cmProp:x.
      if (query.toString().indexOf("words:") < 0 &&
          query.toString().indexOf("cmProp:") < 0) {
        BooleanQuery combined = new BooleanQuery();
        combined.add(query, BooleanClause.Occur.MUST);
        combined.add(parser.parse("cmProp:x"), BooleanClause.Occur.MUST_NOT);
        query = combined;
      }
      return query;

    } catch (ParseException xcp) {
      System.out.println("Exception parsing query:|" + queryString + "|");
      xcp.printStackTrace();
    }
    return null;
  }

  /**
   * Test function for quick functionality test
   */
  public static void main(String[] args) {
    // Expects the query string as the first argument.
    CMQueryParser parser = new CMQueryParser();
    Query query = parser.parse(args[0]);
    System.out.println("Query is: " + query.toString());
  }
}
