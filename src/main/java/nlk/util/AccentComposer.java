package nlk.util;

import java.text.Normalizer;

/**
 * Some file systems (Mac OS) hand out names with accents as separate combining characters
 * ("e" followed by U+0301). This composes them into the single accented characters the rest of
 * the code and the servers expect ("\u00e9"), so the same name always reads the same.
 */
public class AccentComposer
{
    /**
     * Only static use, so there are no instances.
     */
    private AccentComposer()
    {
    }

    /**
     * Returns str with base letters and combining accents composed (Unicode NFC); null for null.
     */
    public static String composeAccents(String str)
    {
        if ( str == null ) {
            return null;
        }
        // Strings that are already composed, the common case, come back as the same object.
        if ( Normalizer.isNormalized(str, Normalizer.Form.NFC) ) {
            return str;
        }
        return Normalizer.normalize(str, Normalizer.Form.NFC);
    }
}
