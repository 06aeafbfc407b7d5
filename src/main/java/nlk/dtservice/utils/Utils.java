package nlk.dtservice.utils;

import java.security.SecureRandom;

import nlk.base.MIMEType;

/**
 * Constants and string helpers shared by the discussion thread service and client.
 */
public class Utils {

    /** Turns on the debug output of the discussion thread classes. */
    public static boolean DEBUG = false;

    /** MIME type of a discussion thread resource. */
    public static final MIMEType DT_MIMETYPE = new MIMEType("x-cmap", "x-discussionthread");

    /** MIME type of the resource group that marks a discussion thread with unread messages. */
    public static final MIMEType NEW_MSG_DT_MIMETYPE = new MIMEType("x-cmap", "x-discussionthread-newmessages");

    /** The 64 characters of crypt salts and hashes. */
    private static final String SALT_CHARS =
        "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * One shared SecureRandom, so salts cannot be predicted from earlier ones.
     */
    private static final SecureRandom _random = new SecureRandom();

    private Utils() { }

    /** A random character of the crypt alphabet ./0-9A-Za-z, for password salts. */
    public static char getRandomChar() {
        // nextInt(64) is uniform, so each of the 64 characters is equally likely.
        return SALT_CHARS.charAt(_random.nextInt(SALT_CHARS.length()));
    }

    /**
     * Puts a backslash before every ':' and '\', so the value can sit in a colon-separated record
     * (see DTUserInfo, whose parser drops the backslashes again).
     */
    public static String escapeString(String s) {
        // A null value becomes an empty field rather than failing the record.
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The backslash is escaped as well, so the parser can tell an escaped colon from a
            // literal backslash: a:b\c becomes a\:b\\c.
            if (c == ':' || c == '\\')
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Text made safe to write into an HTML page: markup characters become entities and line breaks
     * become &lt;br&gt;, so a message shows as typed. Null gives "".
     */
    public static String escapeHTMLSafeString(String s) {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Quotes are escaped too, so the text can also sit inside a quoted attribute
                // value.
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                // A CR LF pair counts as one break: the LF is skipped so it does not add a second
                // <br>. A lone CR still gives one.
                case '\r':
                    if (i + 1 < s.length() && s.charAt(i + 1) == '\n')
                        i++;
                    sb.append("<br>");
                    break;
                case '\n': sb.append("<br>"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Prints "className::funcname: msg" when DEBUG is on. */
    public static void debug(String className, String funcname, String msg) {
        if (DEBUG)
            System.out.println(className + "::" + funcname + ": " + msg);
    }
}
