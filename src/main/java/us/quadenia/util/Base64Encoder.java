package us.quadenia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Base64 encoder (RFC 2045 alphabet, with '=' padding and no line breaks). Either encodes a
 * string (processString) or copies an input stream to an output stream in Base64 (process).
 */
public class Base64Encoder {

    private static final byte[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

    /**
     * A multiple of 3 means every full chunk encodes without padding, so '=' can only end the last
     * chunk. 3072 bytes make 4096 characters.
     */
    private static final int BUFFER_SIZE = 3 * 1024;

    /** Encodes the UTF-8 bytes of input. */
    public Base64Encoder(String input) {
        this(input, "UTF-8");
    }

    /** Encodes the bytes of input in the given character set. */
    public Base64Encoder(String input, String charset) {
        try {
            _in = new ByteArrayInputStream(input.getBytes(charset));
        } catch (UnsupportedEncodingException xcp) {
            throw new IllegalArgumentException("unsupported character set: " + charset);
        }
        _out = new ByteArrayOutputStream();
        _stringp = true;
    }

    /** Encodes everything read from in and writes the Base64 text to out. */
    public Base64Encoder(InputStream in, OutputStream out) {
        _in = in;
        _out = out;
        _stringp = false;
    }

    /**
     * Reads the input to its end and writes the encoded text. The output stream is flushed, not
     * closed.
     */
    public void process() throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int filled = 0;
        int got;
        // read may return fewer bytes than asked, so the buffer is filled before encoding.
        // Otherwise a short read would put padding in mid-stream.
        while ((got = _in.read(buffer, filled, buffer.length - filled)) != -1) {
            filled += got;
            if (filled == buffer.length) {
                encodeChunk(buffer, filled);
                filled = 0;
            }
        }
        if (filled > 0)
            encodeChunk(buffer, filled);
        _out.flush();
    }

    /**
     * Encodes the string given to the constructor and returns the Base64 text.
     *
     * @throws IllegalStateException if this encoder was built over streams
     */
    public String processString() {
        if (!_stringp)
            throw new IllegalStateException(getClass().getName() + " built over streams, use process()");
        try {
            process();
            // The output holds only alphabet characters and '=', so US-ASCII reads it back
            // exactly.
            return ((ByteArrayOutputStream) _out).toString("US-ASCII");
        } catch (IOException xcp) {
            // a byte array stream cannot fail
            throw new IllegalStateException(xcp.getMessage());
        }
    }

    /** Encodes len bytes; len is a multiple of 3 except for the last chunk. */
    private void encodeChunk(byte[] b, int len) throws IOException {
        // This is four characters per three bytes, rounded up: 5 bytes need 8 characters.
        byte[] encoded = new byte[((len + 2) / 3) * 4];
        int o = 0;
        for (int i = 0; i < len; i += 3) {
            int b0 = b[i] & 0xff;
            // Missing bytes count as zero, and the characters they alone would set become '='.
            int b1 = (i + 1 < len) ? (b[i + 1] & 0xff) : 0;
            int b2 = (i + 2 < len) ? (b[i + 2] & 0xff) : 0;
            encoded[o++] = ALPHABET[b0 >> 2];
            encoded[o++] = ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)];
            encoded[o++] = (i + 1 < len) ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : (byte) '=';
            encoded[o++] = (i + 2 < len) ? ALPHABET[b2 & 0x3f] : (byte) '=';
        }
        _out.write(encoded, 0, o);
    }

    private InputStream _in;
    private OutputStream _out;
    private boolean _stringp;
}
