/*
 * Turns a user query string into a Lucene BooleanQuery that can widen plain terms into wildcard
 * matches. The string is first parsed by QueryParser and printed back with field prefixes. That
 * text is then tokenized again, and a pair of stacks tracks nested parentheses and the +/- flag
 * before each group. Each finished field:value token becomes a phrase, term or wildcard query and
 * goes into the innermost open group or the top level. If wildcards push the leaf count past
 * MAXCLAUSES, the whole parse runs again with wildcards off. The three settings are read only
 * through the public parse.
 */
package nlk.indexer;

import java.util.Stack;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.PhraseQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.WildcardQuery;

public class CMQueryWildcardParser extends CMQueryParser {

  public CMQueryWildcardParser() {
    // Defaults: wildcards on, short-term prefix wildcards on, and a minimum length of 4.
    this(true, true, 4);
  }
  public CMQueryWildcardParser(boolean allowWildcards,
			       boolean allowShortWildcards,
			       int minWildcardLength)
  {
    this._allowWildcards = allowWildcards;
    this._allowShortWildcards = allowShortWildcards;
    this._minWildcardLength = minWildcardLength;
  }

  public Query parse(String queryString) {
    return parse(queryString,
		 _allowWildcards,
		 _allowShortWildcards,
		 _minWildcardLength);
  }
  public void setAllowWildcards(boolean b) {
    _allowWildcards = b;
  }
  
  public boolean getAllowWildcards() {
    return _allowWildcards;
  }
  
  public void setAllowShortWildcards(boolean b) {
    _allowShortWildcards = b;
  }
  
  public boolean getAllowShortWildcards() {
    return _allowShortWildcards;
  }

  public void setMinWildcardLength(int l) {
    _minWildcardLength = l;
  }
  
  public int getMinWildcardLength() {
    return _minWildcardLength;
  }

  private Query parse(String queryString, boolean allowWildcards, boolean allowShortWC, int minWCLength) {

    String mfqpQuery;

    try {
      System.out.println("\n\nSearching with string " + queryString);

      // A query of the form +("word"), with no space, keeps the QueryParser result as it is and
      // skips the rebuild.
      boolean specific = false;
      //special case where the query is just "phrase" with quotes
      if (queryString.startsWith("+(\"") &&
          queryString.endsWith("\")") &&
          queryString.indexOf(" ") < 0) {
        specific = true;
      }

      //check if the query has terms.
      //if not, add -cmProp:x to the query

      Analyzer analyzer = new CMapAnalyzer();
      QueryParser qp = new QueryParser("words", analyzer);
      Query query = qp.parse(queryString);
      // toString drops the field prefix only from terms whose field equals its argument. Terms in
      // other fields, including words, therefore keep their field: prefix, which the token loop
      // below splits on.
      StringBuffer mfqpSB = new StringBuffer(query.toString("conceptsXXX"));

      if (mfqpSB.indexOf("words:") < 0 &&
          mfqpSB.indexOf("cmProp:") < 0)
        mfqpSB = mfqpSB.append(" -cmProp:x");

      // Deletes the backslash escapes in the printed query, searching again after each deletion.
      // The loop stops when no backslash is found after position 0.
      int bsIndex = mfqpSB.indexOf("\\");

      for (; bsIndex > 0; bsIndex = mfqpSB.indexOf("\\")) {
        mfqpSB.deleteCharAt(bsIndex);
      }

      mfqpQuery = mfqpSB.toString();

      Query finalQuery;
      // queryStack holds the open parenthesised groups, innermost on top. reqproStack holds the
      // +/- flags seen just before each group's "(" so the group gets its occurrence when it
      // closes.
      Stack queryStack = new Stack();
      Stack reqproStack = new Stack();
      boolean opened = false;
      boolean quoteStarted = false;
      boolean clauseRequired = false;
      boolean clauseProhibited = false;

      //parse the query
      if (!specific) {
        finalQuery = new BooleanQuery();
        // Delimiters come back as tokens, so parentheses, spaces and quotes each drive the state
        // machine below.
        StringTokenizer st = new StringTokenizer(mfqpQuery, "() \"", true);
        String val = "";
        String field = "";
        boolean required = false, prohibited = false;
        boolean tokenAdded = false;

        while (st.hasMoreTokens()) {
          String tok = st.nextToken();
          //check if token should be added to the query
          if (tok.equals("(")) {
            opened = true;
            BooleanQuery nbq = new BooleanQuery();
            queryStack.push(nbq);
            PermissionPair p = new PermissionPair(clauseRequired,
                                                  clauseProhibited);
            reqproStack.push(p);
            clauseRequired = false;
            clauseProhibited = false;
            tokenAdded = false;
          }
          else if (tok.equals(")")) {
            // A closing group is added to the next group out, or to finalQuery if it was the
            // outermost one.
            BooleanQuery nbq = (BooleanQuery) queryStack.pop();
            PermissionPair pair = (PermissionPair) reqproStack.pop();
            BooleanClause.Occur bco = getBooleanOccur(pair);

            if (queryStack.empty()) {
              ( (BooleanQuery) finalQuery).add(nbq, bco);
            }

            else {
              BooleanQuery nbq2 = (BooleanQuery) queryStack.pop();
              nbq2.add(nbq, bco);
              queryStack.push(nbq2);
            }
            tokenAdded = false;
            clauseRequired = false;
            clauseProhibited = false;

            opened = !queryStack.empty();
          }
          else if (tok.equals("\"") || quoteStarted) {
            if (tok.equals("\"")) {
              if (quoteStarted) {
                quoteStarted = false;
                tokenAdded = true;
              }
              else {
                quoteStarted = true;
                tokenAdded = false;
              }
            }
            val += tok;
          }
          else if (tok.equals(" ")) {
            tokenAdded = false;
          }
          else if (tok.equals("+")) {
            clauseRequired = true;
            clauseProhibited = false;
            tokenAdded = false;
          }
          else if (tok.equals("-")) {
            clauseRequired = false;
            clauseProhibited = true;
            tokenAdded = false;
          }
          else {
            // Splits field from value: +title:cat gives field +title and value cat. A trailing
            // colon leaves the value empty, which blocks adding a clause. A token without a colon
            // goes to words.
            int pos = tok.indexOf(":");
            if (pos >= 0 && pos < tok.length() - 1) {
              field = tok.substring(0, pos);
              val = tok.substring(pos + 1);
            }
            else if (pos == tok.length() - 1) {
              field = tok.substring(0, pos);
              val = "";
            }
            else {
              field  = "words";
              val = tok;
            }

            //set the requred/prohibited flags appropriately
            if (field.charAt(0) == '+') {
              required = true;
              prohibited = false;
              field = field.substring(1, field.length());
            }
            else if (field.charAt(0) == '-') {
              required = false;
              prohibited = true;
              field = field.substring(1, field.length());
            }

            else {
              required = false;
              prohibited = false;
            }
            //now we have a complete clause to add
            tokenAdded = true;
          }

          // Builds a clause only when a token is complete, its value is not empty, and no quote is
          // still open.
          if (tokenAdded && !val.equals("") && !quoteStarted) {
            Object o;
            // Quoted text containing a space becomes a PhraseQuery of its words. A single quoted
            // word becomes an exact TermQuery, with no wildcard widening.
            if (val.charAt(0) == '"' || quotedString(queryString, val)) {
              if (val.indexOf(" ") > 0) {
                o = new PhraseQuery();
                StringTokenizer subst = new StringTokenizer(val, " \"", false);
                while (subst.hasMoreTokens()) {
                  String subTok = subst.nextToken();
                  ( (PhraseQuery) o).add(new Term(field, subTok));
                }
              }
              else {
                o = new TermQuery(new Term(field, val));
              }
            }
            else {
              if (val.startsWith("+")) {
                val = val.substring(1);
                required = true;
                prohibited = false;
              }
              else if (val.startsWith("-")) {
                val = val.substring(1);
                required = false;
                prohibited = true;
              }

              // With minWCLength 4: house (5 > 4) becomes *house*, cat becomes cat* when short
              // wildcards are allowed, and ca*t is used as written. Fields listed in _noWildFields
              // always get an exact TermQuery.
              if (!allowWildcards || noWildCard(field)) {
                o = new TermQuery(new Term(field, val));
              }
              else if (val.indexOf("*") > 0 || val.indexOf("?") > 0) {
                o = new WildcardQuery(new Term(field, val));
              }
              else if (val.length() > minWCLength) {
                o = new WildcardQuery(new Term(field, "*" + val + "*"));
              }
              else if (allowShortWC) {
                o = new WildcardQuery(new Term(field, val + "*"));
              }
              else {
                o = new TermQuery(new Term(field, val));
              }
            }
            //end else
            if (opened && !queryStack.empty()) {
              BooleanQuery nbq = (BooleanQuery) queryStack.pop();
              nbq.add( (Query) o, this.getBooleanOccur(required, prohibited));
              queryStack.push(nbq);
            }
            else {
              ( (BooleanQuery) finalQuery).add( (Query) o,
                                               getBooleanOccur(required, prohibited));

            }

          }
        } //end while
      } else { //else is specific
        finalQuery = query;
      }

      // too many wildcard clauses: parse again without wildcards
      if(allowWildcards && containsWildcards(finalQuery) && countClauses(finalQuery)>MAXCLAUSES) {
        finalQuery = null;
        return parse(queryString, false, false, 4);
      } else {
	return finalQuery;
      }
    }

    catch (Exception e) {
      logger.error("CMQuery had an error", e);
      e.printStackTrace();
    }
    return null;
  }
  /**
   * Exact, case-sensitive match against the field list.
   */
  private boolean noWildCard(String field) {
    for(int i=0; i<_noWildFields.length; i++) {
      if(field.equals(_noWildFields[i])) {
	return true;
      }
    }
    return false;
  }

  /**
   * Counts leaf queries through any nesting of BooleanQuery: +a (b c) counts 3. Any other query
   * type counts as 1.
   */
  private int countClauses(Query finalQuery) {
    if(finalQuery instanceof BooleanQuery) {
      BooleanClause[] clauses = ((BooleanQuery) finalQuery).getClauses();
      int clauseCount = 0;
      for(int i=0; i<clauses.length; i++) {
	BooleanClause bc = clauses[i];
	clauseCount += countClauses(bc.getQuery());
      }
      return clauseCount;
    } else {
      logger.info("query is of type " + finalQuery.getClass()
		  + " " + finalQuery.toString());
      return 1;
    }
  }

  /**
   * True if any leaf at any depth is a WildcardQuery.
   */
  private boolean containsWildcards(Query finalQuery) {
    if(finalQuery instanceof BooleanQuery) {
      BooleanClause[] clauses = ((BooleanQuery) finalQuery).getClauses();
      boolean wcInClauses=false;
      for(int i=0; i<clauses.length; i++) {
	BooleanClause bc = clauses[i];
	wcInClauses = wcInClauses || containsWildcards(bc.getQuery());
      }
      return wcInClauses;
    } else {
      return finalQuery instanceof WildcardQuery;
    }
  }

  private BooleanClause.Occur getBooleanOccur(PermissionPair pair) {
    return getBooleanOccur(pair.getReq(), pair.getPro());
  }

  /**
   * Both flags false, or both true, give SHOULD.
   */
  private BooleanClause.Occur getBooleanOccur(boolean req, boolean pro) {
    BooleanClause.Occur bco;

    if (req && !pro) {
      bco = BooleanClause.Occur.MUST;
    }
    else if (!req && pro) {
      bco = BooleanClause.Occur.MUST_NOT;
    }
    else {
      bco = BooleanClause.Occur.SHOULD;
    }
    return bco;
  }

  /**
   * Decides whether the token appears in the original string between quote marks, comparing in
   * lower case. From each occurrence it steps outward over spaces only, looking for '"' on both
   * sides. For example, in +("cat") the token cat at index 3 has '"' at 2 and at 6, so the result
   * is true. If any other character is met, the search resumes in the text after that point. An
   * occurrence at index 0 is not tested, since no quote can come before it.
   */
  private static boolean quotedString(String sourceStr, String token) {
    String sourceString = sourceStr.toLowerCase();

    boolean finalResult = false;
    int loc = sourceString.indexOf(token.toLowerCase());

    while (loc > 0) {
      finalResult = true;
      int firstPos = loc - 1;
      int lastPos = loc + token.length();

      if (firstPos < 0 || lastPos > sourceString.length()) {
        return false;
      }

      while (finalResult && firstPos >= 0 &&
             sourceString.charAt(firstPos) != '"') {
        char firstChar = sourceString.charAt(firstPos);
        if (firstChar == ' ')
          firstPos--;
        else
          finalResult = false;
      }
      while (finalResult && lastPos < sourceString.length() &&
             sourceString.charAt(lastPos) != '"') {
        char lastChar = sourceString.charAt(lastPos);
        if (lastChar == ' ')
          lastPos++;
        else
          finalResult = false;
      }
      finalResult = finalResult &&
          firstPos >= 0 && lastPos < sourceString.length() &&
          sourceString.charAt(firstPos) == '"' &&
          sourceString.charAt(lastPos) == '"';

      if (finalResult)
        return true;
      else {
        sourceString = sourceString.substring(lastPos);
        loc = sourceString.indexOf(token.toLowerCase());
      }
    }
    return false;
  }

  private Logger logger = Logger.getLogger(CMQuery.class);

  private boolean _allowWildcards;
  private boolean _allowShortWildcards;
  private int _minWildcardLength;
  /**
   * Leaf-clause limit beyond which wildcard expansion is abandoned.
   */
  private static final int MAXCLAUSES = 10;

  /**
   * Fields whose values are always matched exactly, never widened with wildcards.
   */
  private static final String[] _noWildFields = {
    "addtime",
    "alias",
    "audio",
    "cmap",
    "created",
    "discussionThread",
    "html",
    "iAddTime",
    "image",
    "modified",
    "mom",
    "movie",
    "msword",
    "ontologyType",
    "pdf",
    "pid",
    "plain",
    "project",
    "resourceNotUsed",
    "resourceUsed",
    "rid",
    "sid",
    "soup",
    "sourceOntology",
    "specializedTemplate",
    "styleSheet",
    "styleSheetGroup",
    "template",
    "text",
    "unknown",
    "url",
    "usesResource",
    "xml",
  };

  /**
   * Test function for quick functionality test
   */
  public static void main(String[] args) {
    // Expects the query string as the first argument.
    CMQueryParser parser = new CMQueryWildcardParser();
    Query query = parser.parse(args[0]);
    System.out.println("Query is: " + query.toString());
  }
}
