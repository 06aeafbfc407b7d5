package nlk.indexer;

import java.io.Closeable;
import java.io.IOException;
import java.util.Vector;

/**
 * Identifies one running query so that it can be cancelled. The code that talks to a server for
 * the query registers its open connection here; cancel() marks the query cancelled and closes
 * those connections, which ends any read blocked on them.
 */
public class CMQueryToken {

    private boolean _canceled = false;
    private final Vector _connections = new Vector();

    public CMQueryToken() {
    }

    /**
     * Marks the query cancelled and closes every connection registered for it.
     */
    public void cancel() {
        Vector toClose;
        synchronized (this) {
            _canceled = true;
            // Copied and cleared under the lock but closed after it is released, so a slow close
            // never holds up the other methods. A second cancel() finds nothing left to close.
            toClose = new Vector(_connections);
            _connections.clear();
        }
        for (int i = 0; i < toClose.size(); i++) {
            closeQuietly((Closeable) toClose.elementAt(i));
        }
    }

    public synchronized boolean isCanceled() {
        return _canceled;
    }

    /**
     * Registers a connection used by this query. When the query is already cancelled the
     * connection is closed at once.
     */
    public void addConnection(Closeable c) {
        boolean closeNow;
        // The check and the add share the lock with cancel(). Each connection therefore either
        // lands in the copy cancel() closes or is closed here, and none stays open after
        // cancellation.
        synchronized (this) {
            closeNow = _canceled;
            if (!closeNow) {
                _connections.add(c);
            }
        }
        if (closeNow) {
            closeQuietly(c);
        }
    }

    /** Forgets a connection that the query has finished with. */
    public synchronized void removeConnection(Closeable c) {
        _connections.remove(c);
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
