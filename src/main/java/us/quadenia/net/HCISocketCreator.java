package us.quadenia.net;

import edu.cyverix.net.HostConnectionInfo;

import java.io.IOException;
import java.net.Socket;
import java.util.Vector;

/**
 * Creates sockets through an ordered list of HCISocketFactory objects: each is tried in turn and
 * the first socket obtained is returned. With no list set, plain sockets are used.
 */
public class HCISocketCreator {

    /**
     * The default list holds only NormalSocketFactory, so plain TCP sockets are used until
     * setSocketFactories is called.
     */
    public HCISocketCreator() {
        _factories = new Vector();
        _factories.addElement(new NormalSocketFactory());
    }

    /**
     * Replaces the factories; factories holds HCISocketFactory elements, tried in order.
     */
    public synchronized void setSocketFactories(Vector factories) {
        if (factories == null)
            throw new NullPointerException("factories");
        // Copied so later changes to the caller's Vector do not change the order used here. An
        // element that is not an HCISocketFactory fails with ClassCastException in createSocket.
        _factories = new Vector(factories);
    }

    public synchronized Vector getSocketFactories() {
        return new Vector(_factories);
    }

    /**
     * Returns a socket connected to hci from the first factory that manages to create one.
     *
     * @throws IOException the failure of the last factory tried, or if there is no factory
     */
    public Socket createSocket(HostConnectionInfo hci, int timeout) throws IOException {
        // Takes a snapshot under the lock, so the list can be replaced while a connection is being
        // tried without affecting this attempt.
        Vector factories = getSocketFactories();
        IOException last = null;
        for (int i = 0; i < factories.size(); i++) {
            HCISocketFactory factory = (HCISocketFactory) factories.elementAt(i);
            try {
                return factory.createSocket(hci, timeout);
            } catch (IOException xcp) {
                // Only the last IOException is kept for the caller. Runtime exceptions from a
                // factory end the loop at once.
                last = xcp;
            }
        }
        if (last != null)
            throw last;
        // Reached only when the factory list is empty.
        throw new IOException("no socket factory to connect to " + hci.getKey());
    }

    private Vector _factories;
}
