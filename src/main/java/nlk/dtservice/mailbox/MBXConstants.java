package nlk.dtservice.mailbox;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date layout of the MBX message header line, "12-Dec-2026 12:53:27 +0000"; MBXMailbox turns a
 * leading zero of the day into a space.
 */
public interface MBXConstants {

    /**
     * SimpleDateFormat is not thread-safe, so callers sharing this one instance must synchronize
     * on it.
     */
    public static final SimpleDateFormat MBX_DATE_FORMAT =
        new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
}
