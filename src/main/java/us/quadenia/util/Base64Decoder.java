package us.quadenia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 decoder (RFC 2045 alphabet). White space in the input is skipped; any other character
 * outside the alphabet, or misplaced padding, is a Base64FormatException.
 */
public class Base64Decoder {

    /** Decodes input; processString returns the decoded bytes as UTF-8 text. */
    public Base64Decoder(String input) {
        this(input, "UTF-8");
    }

    /** Decodes input; processString returns the decoded bytes as text in charset. */
    public Base64Decoder(String input, String charset) {
        try {
            // Non-ASCII characters become the charset's replacement byte '?', which value()
            // rejects as an invalid character.
            _in = new ByteArrayInputStream(input.getBytes("US-ASCII"));
            "".getBytes(charset); // reject an unknown character set now
        } catch (UnsupportedEncodingException xcp) {
            throw new IllegalArgumentException("unsupported character set: " + charset);
        }
        _charset = charset;
        _out = new ByteArrayOutputStream();
        _stringp = true;
    }

    /** Decodes the Base64 text read from in and writes the bytes to out. */
    public Base64Decoder(InputStream in, OutputStream out) {
        _in = in;
        _out = out;
        _stringp = false;
    }

    /**
     * Reads the input to its end and writes the decoded bytes. The output stream is flushed, not
     * closed.
     */
    public void process() throws IOException, Base64FormatException {
        int[] quad = new int[4];
        int n = 0;        // characters in the current group
        int pads = 0;     // '=' in the current group
        boolean ended = false;
        int c;
        // Reading is byte by byte until -1. Groups are written as soon as they hold four places.
        while ((c = _in.read()) != -1) {
            if (Character.isWhitespace((char) c))
                continue;
            if (ended)
                throw new Base64FormatException("data after padding");
            if (c == '=') {
                // padding may only fill the last one or two places of a group
                if (n < 2)
                    throw new Base64FormatException("misplaced padding");
                pads++;
                quad[n++] = 0;
            } else {
                int v = value(c);
                if (v < 0)
                    throw new Base64FormatException("invalid Base64 character: '" + (char) c + "'");
                if (pads > 0)
                    throw new Base64FormatException("data after padding");
                quad[n++] = v;
            }
            // A full group with 0, 1 or 2 pads gives 3, 2 or 1 bytes. After a padded group only
            // white space may follow.
            if (n == 4) {
                writeGroup(quad, 3 - pads);
                ended = pads > 0;
                n = 0;
                pads = 0;
            }
        }
        // An unpadded tail of n characters gives n - 1 bytes: 2 characters make 1 byte and 3 make
        // 2.
        if (n != 0) {
            // an unpadded tail of 2 or 3 characters still holds whole bytes
            if (pads > 0 || n == 1)
                throw new Base64FormatException("truncated Base64 input");
            // The places the tail lacks are filled with zeros before the group is combined.
            for (int i = n; i < 4; i++)
                quad[i] = 0;
            writeGroup(quad, n - 1);
        }
        _out.flush();
    }

    /**
     * Decodes the string given to the constructor and returns the text.
     *
     * @throws IllegalStateException if this decoder was built over streams
     */
    public String processString() throws Base64FormatException {
        // A second call reads an input already used up and returns the same text again.
        if (!_stringp)
            throw new IllegalStateException(getClass().getName() + " built over streams, use process()");
        try {
            process();
            return ((ByteArrayOutputStream) _out).toString(_charset);
        } catch (IOException xcp) {
            // a byte array stream cannot fail
            throw new IllegalStateException(xcp.getMessage());
        }
    }

    private void writeGroup(int[] q, int bytes) throws IOException {
        // Four 6-bit values make 24 bits, written high byte first; bytes (1 to 3) says how many of
        // the three go out.
        int bits = (q[0] << 18) | (q[1] << 12) | (q[2] << 6) | q[3];
        _out.write((bits >> 16) & 0xff);
        if (bytes > 1)
            _out.write((bits >> 8) & 0xff);
        if (bytes > 2)
            _out.write(bits & 0xff);
    }

    /**
     * This maps an alphabet character to 0..63 and anything else to -1. '=' is handled by the
     * caller before this is reached.
     */
    private static int value(int c) {
        if (c >= 'A' && c <= 'Z') return c - 'A';
        if (c >= 'a' && c <= 'z') return c - 'a' + 26;
        if (c >= '0' && c <= '9') return c - '0' + 52;
        if (c == '+') return 62;
        if (c == '/') return 63;
        return -1;
    }

    private InputStream _in;
    private OutputStream _out;
    private String _charset = "UTF-8";
    private boolean _stringp;
}
