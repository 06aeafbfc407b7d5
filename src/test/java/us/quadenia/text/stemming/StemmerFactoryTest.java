/*
 * Gets stemmers from StemmerFactory by locale. English gives a SnowballStemmer that maps inflected
 * forms to one stem and returns a remembered word for a stem. French and German stem their plural
 * forms. An unknown language gets the EmptyStemmer, which returns every word unchanged in both
 * directions.
 */
package us.quadenia.text.stemming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.Test;

public class StemmerFactoryTest {

    @Test
    public void englishWordsShareTheirStemAndTheLongestWordComesBack() {
        Stemmer stemmer = StemmerFactory.getStemmer(Locale.US);
        assertTrue(stemmer instanceof SnowballStemmer);

        // These getStem calls come before getWord below, which answers from the words passed
        // through getStem.
        assertEquals("connect", stemmer.getStem("connected"));
        assertEquals("connect", stemmer.getStem("connecting"));
        assertEquals("connect", stemmer.getStem("connect"));

        // the longest word seen for the stem comes back
        assertEquals("connecting", stemmer.getWord("connect"));
        // A stem never produced by getStem comes back as itself.
        assertEquals("unseen", stemmer.getWord("unseen"));
    }

    @Test
    public void eachLanguageGetsItsOwnStemmer() {
        assertEquals("maison", StemmerFactory.getStemmer(Locale.FRENCH).getStem("maisons"));
        assertEquals("hund", StemmerFactory.getStemmer(Locale.GERMAN).getStem("hunde"));
    }

    @Test
    public void unknownLanguageGivesThePassThroughStemmer() {
        // "xx" matches no language the factory handles.
        Stemmer stemmer = StemmerFactory.getStemmer(new Locale("xx"));
        assertTrue(stemmer instanceof StemmerFactory.EmptyStemmer);
        assertEquals("running", stemmer.getStem("running"));
        assertEquals("running", stemmer.getWord("running"));
    }
}
