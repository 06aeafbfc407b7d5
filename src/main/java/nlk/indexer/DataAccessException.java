package nlk.indexer;

/**
 * Thrown when a lock on the index (its write or search permission) cannot be taken, so the
 * index may not be read or changed at this moment.
 */
public class DataAccessException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataAccessException(String msg) {
        super(msg);
    }

    /**
     * Keeps the underlying failure as the cause so its stack trace is not lost.
     */
    public DataAccessException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
