package us.quadenia.slp;

/**
 * A service location operation failed (network error, malformed message, error code from an
 * agent).
 */
public class ServiceLocationException extends Exception {

    public ServiceLocationException(String msg) {
        super(msg);
    }

    public ServiceLocationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
