package us.quadenia.util;

/**
 * Thrown for malformed Base64 input; carries only a message.
 */
public class Base64FormatException extends Exception {

    /**
     * Constructs a new <code>Base64FormatException</code> with the specified
     * detail message.
     *
     * @param msg
     *            the detail message.
     */
    public Base64FormatException(String msg) {
        super(msg);
    }

}
