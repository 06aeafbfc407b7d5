package nlk.util;

import java.nio.charset.StandardCharsets;

/**
 * Encodes text for a URL: each character that may not stand as is becomes the %XX escapes of its
 * UTF-8 bytes. Letters, digits and "-_.!~*'()" always stand as they are.
 */
public class URLUTF8Encoder
{
    /** The characters that separate the parts of a URL (RFC 2396 reserved). */
    public static final String RESERVED = ";/?:@&=+$,";

    private URLUTF8Encoder()
    {
    }

    /** Encodes for a query value: a space becomes '+', reserved characters are escaped. */
    public static String encode(String s)
    {
        return encode(s, true, true);
    }

    /**
     * @param spaceAsPlus a space becomes '+' (form and query values) rather than "%20" (a path)
     * @param encodeReserved the reserved characters ";/?:@&=+$," are escaped too (a single name
     *        or value); when false they stand as they are (a whole path or URL)
     * @return the encoded text, or null for null
     */
    public static String encode(String s, boolean spaceAsPlus, boolean encodeReserved)
    {
        if (s == null)
            return null;
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (isUnreserved(c) || (!encodeReserved && RESERVED.indexOf(c) >= 0))
                sb.append(c);
            else if (c == ' ' && spaceAsPlus)
                sb.append('+');
            else
            {
                int end = i + 1;
                // A surrogate pair is encoded as one character: U+1F600 gives the four bytes F0 9F
                // 98 80, so "%F0%9F%98%80". A lone surrogate is encoded alone and comes out as the
                // '?' replacement, "%3F".
                if (Character.isHighSurrogate(c) && end < s.length() && Character.isLowSurrogate(s.charAt(end)))
                    end++;
                byte[] bytes = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
                for (int b = 0; b < bytes.length; b++)
                {
                    sb.append('%');
                    // The & 0x0F drops the sign extension of bytes above 0x7F: 0xC3 (-61) >> 4 is
                    // -4, and & 0x0F gives C. "é" becomes "%C3%A9".
                    sb.append(HEX[(bytes[b] >> 4) & 0x0F]);
                    sb.append(HEX[bytes[b] & 0x0F]);
                }
                // Skips the low surrogate already encoded; the loop's i++ then moves to end.
                i = end - 1;
            }
        }
        return sb.toString();
    }

    private static boolean isUnreserved(char c)
    {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.!~*'()".indexOf(c) >= 0;
    }

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
}
