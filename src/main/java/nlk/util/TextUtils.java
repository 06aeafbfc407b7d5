package nlk.util;

/**
 * Small string helpers.
 */
public class TextUtils
{
    private TextUtils()
    {
    }

    /**
     * Returns str between double quotes, so that empty strings and leading or trailing blanks show
     * in messages; "null" (unquoted) for null.
     */
    public static String quote(String str)
    {
        if ( str == null ) {
            return "null";
        }
        return "\"" + str + "\"";
    }

    /**
     * Returns the extension of a file name including its dot (".cmap" for "map.cmap"), or "" when
     * the name has none: no dot in its last path element, or only a leading dot (".profile"), or a
     * null name. The case is kept.
     */
    public static String getFileExtension(String filename)
    {
        if ( filename == null ) {
            return "";
        }

        // Only the last path element counts, so a dot in a directory name is ignored. Without a
        // separator, lastIndexOf gives -1 and start is 0.
        int start = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1;
        int index = filename.lastIndexOf('.');

        // Covers no dot at all (-1) and a dot that starts the last element: "a.b/c" and ".profile"
        // both give "".
        if ( index <= start ) {
            return "";
        }
        return filename.substring(index);
    }
}
