/*
 * Checks the UTF-8 percent-encoding of resource URLs and of query values and paths.
 */
package nlk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class URLUTF8EncoderTest
{
    @Test
    public void resourceUrlCarriesTheFilenameAsOnePathSegment()
    {
        // Each of space, '#', '?' and 'é' is escaped, 'é' as its two UTF-8 bytes C3 A9, so the
        // whole file name stays one segment.
        assertEquals("http://host:8001/rid=1ABC/my%20map%20%231%3F%20caf%C3%A9.cmap",
                     URLFormatter.generateHttpURL("host", "8001", "1ABC", "my map #1? café.cmap"));
        // Port 80 is left out of the URL, and an empty file name adds no trailing segment.
        assertEquals("http://host/rid=1ABC", URLFormatter.generateHttpURL("host", "80", "1ABC", ""));
    }

    @Test
    public void queryValuesAndPaths()
    {
        // The one-argument form writes a space as '+' and escapes '&' and '='.
        assertEquals("a+b%26c%3Dd", URLUTF8Encoder.encode("a b&c=d"));
        assertEquals("/dir/a%20b?x=1", URLUTF8Encoder.encode("/dir/a b?x=1", false, false));
        // A surrogate pair is encoded as the four UTF-8 bytes of one code point.
        assertEquals("%F0%9F%98%80", URLUTF8Encoder.encode("\uD83D\uDE00", false, true));
        assertNull(URLUTF8Encoder.encode(null, false, true));
    }
}
