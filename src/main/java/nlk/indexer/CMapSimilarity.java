/*
 * Flattens Lucene's default scoring, so length norm, term frequency, sloppy phrase frequency and
 * idf all become 1, and queryNorm is 1/sum rather than the default 1/sqrt(sum).
 */
package nlk.indexer;

import java.util.Vector;

import org.apache.lucene.search.DefaultSimilarity;
import org.apache.lucene.search.Searcher;

public class CMapSimilarity extends DefaultSimilarity {

  public float lengthNorm(String field, int numTerms) {
    return (1);
  }

    public float queryNorm(float sum) {
        return (1/sum);
    }

    public float tf(float freq) {
      return (1);
    }

  public float sloppyFreq(int distance) {
      return(1);
  }

  public float idf(Vector terms, Searcher searcher) {
      return (1);
  }

  public float idf(int docFreq, int numDocs){
      return(1);
  }
}
