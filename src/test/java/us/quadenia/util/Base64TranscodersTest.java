/*
 * Checks Base64Transcoders and the Base64Encoder and Base64Decoder classes. Byte arrays are
 * compared against the JDK encoder, a string with a non-ASCII character is encoded and decoded, a
 * large stream makes a round trip, and two malformed inputs must throw Base64FormatException.
 */
package us.quadenia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;

public class Base64TranscodersTest {

    @Test
    public void bytesSurviveARoundTrip() throws Exception {
        // A fixed seed gives the same bytes on every run.
        Random r = new Random(42);
        // Lengths 0 to 69 cover empty input and every length remainder modulo 3, so no padding,
        // one '=' and two '=' are all tested.
        for (int len = 0; len < 70; len++) {
            byte[] b = new byte[len];
            r.nextBytes(b);
            String b64 = Base64Transcoders.convertByteArrayToB64String(b);
            // The output must match java.util.Base64's basic encoder exactly, which has no line
            // breaks.
            assertEquals(java.util.Base64.getEncoder().encodeToString(b), b64);
            assertArrayEquals(b, Base64Transcoders.convertB64StringToByteArray(b64));
        }
    }

    @Test
    public void basicAuthStringRoundTrip() throws Exception {
        String encoded = new Base64Encoder("user:pässword").processString();
        assertEquals("dXNlcjpww6Rzc3dvcmQ=", encoded);
        // Decoding with "UTF-8" must bring back the non-ASCII character, so the encoder has to
        // produce the same bytes.
        assertEquals("user:pässword", new Base64Decoder(encoded, "UTF-8").processString());
    }

    @Test
    public void streamsRoundTripLargeData() throws Exception {
        // 100000 is 1 more than a multiple of 3, so the encoded stream ends with two padding
        // characters.
        byte[] data = new byte[100000];
        new Random(7).nextBytes(data);
        ByteArrayOutputStream enc = new ByteArrayOutputStream();
        new Base64Encoder(new ByteArrayInputStream(data), enc).process();
        ByteArrayOutputStream dec = new ByteArrayOutputStream();
        new Base64Decoder(new ByteArrayInputStream(enc.toByteArray()), dec).process();
        assertArrayEquals(data, dec.toByteArray());
    }

    @Test
    public void malformedInputIsRejected() throws Exception {
        try {
            // '$' is outside the Base64 alphabet.
            Base64Transcoders.convertB64StringToByteArray("ab$d");
            fail("invalid character accepted");
        } catch (Base64FormatException expected) {
        }
        try {
            // Padding follows a single data character, which cannot end a group.
            Base64Transcoders.convertB64StringToByteArray("a===");
            fail("misplaced padding accepted");
        } catch (Base64FormatException expected) {
        }
    }
}
