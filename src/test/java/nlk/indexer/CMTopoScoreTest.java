/*
 * Checks one CMTopoScore that is reset and reused between hits, as a search does. It is scored
 * against a query string, and its score method adjusts a given search score.
 */
package nlk.indexer;

import static org.junit.Assert.assertEquals;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.junit.Test;

/**
 * One CMTopoScore reused, as a search reuses it, for each hit of a query.
 */
public class CMTopoScoreTest {

    /**
     * Builds a hit whose words and title hold the same text, plus a topological level field; all
     * three are stored and analyzed so the scorer can read them.
     */
    private static Document doc(String words, String topo) {
        Document d = new Document();
        d.add(new Field("words", words, Field.Store.YES, Field.Index.ANALYZED));
        d.add(new Field("title", words, Field.Store.YES, Field.Index.ANALYZED));
        d.add(new Field("topological.taxonomy.level.value", topo, Field.Store.YES, Field.Index.ANALYZED));
        return d;
    }

    @Test
    public void eachHitIsScoredAgainstTheQueryOnce() {
        String query = "words:water words:plants";
        Document second = doc("liquid water feeds green plants", "3");
        // A fresh scorer on the second hit gives the reference score that the reused one must
        // match.
        float alone = new CMTopoScore(second, query).score(0);

        CMTopoScore cmts = new CMTopoScore();
        cmts.reset(doc("water", "1"), query);
        // If reset kept any state from scoring this first hit, the second score would differ from
        // the fresh one.
        cmts.score(0);
        cmts.reset(second, query);
        assertEquals(alone, cmts.score(0), 0.0001f);
    }

    @Test
    public void aQueryOfTitleTermsOnlyKeepsTheSearchScore() {
        CMTopoScore cmts = new CMTopoScore();
        cmts.reset(doc("water cycle", "3"), "title:water");
        // With only title terms in the query, score returns the given 0.5 unchanged.
        assertEquals(0.5f, cmts.score(0.5f), 0.0001f);
    }
}
