package nlk.dtservice.mailbox;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Date layouts of the mbox format: the ctime-style date of the "From " separator line (with and
 * without a numeric zone) and the RFC 822 date of the folder-data message header.
 * SimpleDateFormat is not thread safe; the mailbox classes use these from synchronized methods.
 */
public interface MBOXConstants {

    /** "Sat Dec 12 12:53:27 2026" */
    public static final SimpleDateFormat LOCAL_DATE_FORMAT =
        new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

    /** "Sat Dec 12 12:53:27 2026 +0000" */
    public static final SimpleDateFormat LOCAL_DATE_FORMAT_WITH_TIME_ZONE =
        new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy Z", Locale.US);

    /** "Sat, 12 Dec 2026 12:53:27 +0000" */
    public static final SimpleDateFormat RFC822_DATE_FORMAT =
        new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);
}
