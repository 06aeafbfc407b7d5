package nlk.dtservice.mailbox;

/**
 * Fixed-width number fields of the mailbox headers. Each method keeps the low digits of the value
 * that fit the width and pads with leading zeros, so the field always has exactly that many
 * characters.
 */
public class IntegerFormatter {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private IntegerFormatter() { }

    /** The low 32 bits as 8 upper-case hex digits: 0x1F gives "0000001F". */
    public static String to8DigitHexString(long value) {
        char[] digits = new char[8];
        for (int i = 7; i >= 0; i--) {
            // Works on negative values too, because >>> shifts in zeros: -1 gives "FFFFFFFF".
            digits[i] = HEX_DIGITS[(int) (value & 0xF)];
            value >>>= 4;
        }
        return new String(digits);
    }

    /** The value modulo 10^10 as 10 decimal digits: 42 gives "0000000042". */
    public static String to10DigitDecimalString(long value) {
        // The modulo comes before abs, so abs never sees Long.MIN_VALUE; the sign is dropped, and
        // -42 gives "0000000042".
        long v = Math.abs(value % 10000000000L);
        char[] digits = new char[10];
        for (int i = 9; i >= 0; i--) {
            digits[i] = (char) ('0' + (int) (v % 10));
            v /= 10;
        }
        return new String(digits);
    }

    public static boolean isHexDigit(char c) {
        // Also accepts lower-case digits, although the formatter writes upper case.
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
