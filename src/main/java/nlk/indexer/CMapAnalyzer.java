/*
 * Analyzes text with StandardAnalyzer, except that identifier, parent, resource and shorturl
 * fields go to a KeywordAnalyzer, which keeps each value as one token so exact-value lookups
 * match. The constructor builds the per-field wrapper and tokenStream delegates to it; main prints
 * the tokens of a sample sentence.
 */
package nlk.indexer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.analysis.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class CMapAnalyzer
    extends Analyzer {

  // List of stop words
  protected static String[] _stopWords =
      {"apofls", "fjjfsl", "9ewfls"};

  /**
   * The wrapper is static, so each new CMapAnalyzer rebuilds and replaces the wrapper that every
   * instance uses.
   */
  private static PerFieldAnalyzerWrapper aWrapper = null;

  public CMapAnalyzer() {
    //create the per-field wrapper
    aWrapper = new PerFieldAnalyzerWrapper(
        new StandardAnalyzer());  //default
    aWrapper.addAnalyzer("rid", new KeywordAnalyzer()); //don't split id fields
    aWrapper.addAnalyzer("sid", new KeywordAnalyzer());
    aWrapper.addAnalyzer("pid", new KeywordAnalyzer());
    aWrapper.addAnalyzer("origrid", new KeywordAnalyzer());
    aWrapper.addAnalyzer("parents", new KeywordAnalyzer());

    //no analysis of non-terms fields
    aWrapper.addAnalyzer("resource", new KeywordAnalyzer());
    aWrapper.addAnalyzer("shorturl", new KeywordAnalyzer());
  }


  /**
   * Returns the token stream of the analyzer registered for the field.
   */
  public TokenStream tokenStream(String fieldName, Reader reader) {
    // Any field not registered in the constructor, such as "text" in main, goes to the
    // StandardAnalyzer default.
    return aWrapper.tokenStream(fieldName, reader);
  }

  public static void main(String[] args)
  {
    CMapAnalyzer cma = new CMapAnalyzer();
    Reader reader = new StringReader("This is a-kind-of test reader $with# special &characters. a kind of big new funny test alonzo small concept map problem solving learn student link linking phrase word");
    TokenStream in =  cma.tokenStream("text", reader);

    // next returns null at the end of the stream, which ends main, while an IOException is printed
    // and the outer loop resumes reading the same stream.
    while (true) {
        try {
            while (true) {
                Token token = in.next();
                if (token == null) return;
                System.out.println("["+token.termText()+"]");
            }
        } catch (IOException ioe) {
            System.out.println("IOE parsing test sentence " + ioe);
            ioe.printStackTrace();
        }
    }
  }
}
