package edu.cyverix.utils;

/**
 * Information about the request being served, shared between the connection handler and the
 * code it calls. Each value belongs to the current thread (a connection is served by one thread),
 * so concurrent connections do not see each other's values.
 */
public class SharedInfo
{
    /** Who sent the request being served by this thread, e.g. "[thread] (address:port)". */
    public static String getRequester()
    {
        // Null until setRequester has been called on this thread.
        return _requester.get();
    }

    public static void setRequester(String requester)
    {
        // The value stays with the thread until it is set again, so a thread serving several
        // connections must set it for each one.
        _requester.set(requester);
    }

    /** Milliseconds spent receiving/writing the data of the current request. */
    public static long getWriteTime()
    {
        return _writeTime.get().longValue();
    }

    public static void setWriteTime(long writeTime)
    {
        _writeTime.set(Long.valueOf(writeTime));
    }

    /** Bytes written for the current request. */
    public static int getNumBytesWritten()
    {
        return _numBytesWritten.get().intValue();
    }

    public static void setNumBytesWritten(int numBytesWritten)
    {
        _numBytesWritten.set(Integer.valueOf(numBytesWritten));
    }

    private static final ThreadLocal<String> _requester = new ThreadLocal<String>();
    /**
     * Each thread starts at zero, so the getters never unbox null.
     */
    private static final ThreadLocal<Long> _writeTime = ThreadLocal.withInitial(() -> Long.valueOf(0L));
    private static final ThreadLocal<Integer> _numBytesWritten = ThreadLocal.withInitial(() -> Integer.valueOf(0));
}
