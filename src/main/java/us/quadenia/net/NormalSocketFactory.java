/*
 * Resolves the server address, then connects a new socket within the timeout, closing it if the
 * connect fails.
 */
package us.quadenia.net;

import edu.cyverix.net.HostConnectionInfo;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Opens a plain TCP connection to the server's IP address and port.
 */
public class NormalSocketFactory implements HCISocketFactory {

    public Socket createSocket(HostConnectionInfo hci, int timeout) throws IOException, UnknownHostException {
        InetSocketAddress address = new InetSocketAddress(hci.getIPAddress(), hci.getPortNumber());
        // The constructor already tried to resolve the host, so a failed lookup is reported here,
        // before any socket exists.
        if (address.isUnresolved())
            throw new UnknownHostException(hci.getIPAddress());
        Socket s = new Socket();
        try {
            s.connect(address, timeout);
        } catch (IOException xcp) {
            // Closing frees the unconnected socket; the original exception is rethrown, which lets
            // HCISocketCreator try its next factory.
            s.close();
            throw xcp;
        }
        return s;
    }
}
