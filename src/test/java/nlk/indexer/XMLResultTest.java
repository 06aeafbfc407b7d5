package nlk.indexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Fields are read back from the XML that toXML writes for a search result.
 */
public class XMLResultTest {

    @Test
    public void aResultWithOnlyAShortUrlHasNoUrl() {
        // Only the short URL is given; getXML must still give null for url rather than the short
        // URL.
        String xml = XMLResult.toXML("Notes", "", "text/plain", null, null, null, "a", "a", "s", "p", "r",
                new Float(1), "loc", null, "http://host/s/1", null, 1, 1, 0, null, null);
        assertNull(XMLResult.getXML(xml, "url"));
        assertEquals("http://host/s/1", XMLResult.getXML(xml, "shorturl"));
    }
}
