package us.quadenia.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Conversions between byte arrays and their Base64 text, used to carry binary data such as
 * thumbnails inside XML and property tables.
 */
public class Base64Transcoders {

    /** Returns the Base64 text of bytes. */
    public static String convertByteArrayToB64String(byte[] bytes) throws IOException {
        // The capacity is exactly the encoded length: 10 bytes give 16 characters.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(((bytes.length + 2) / 3) * 4);
        new Base64Encoder(new ByteArrayInputStream(bytes), bos).process();
        return bos.toString("US-ASCII");
    }

    /** Returns the bytes that the Base64 text b64 stands for. */
    public static byte[] convertB64StringToByteArray(String b64) throws IOException, Base64FormatException {
        // This is an upper bound on the output. Four characters give at most 3 bytes, and the 3
        // extra cover an unpadded tail.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((b64.length() / 4) * 3 + 3);
        new Base64Decoder(new ByteArrayInputStream(b64.getBytes("US-ASCII")), bos).process();
        return bos.toByteArray();
    }
}
