package us.quadenia.net;

import edu.cyverix.net.HostConnectionInfo;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Creates a connected socket to the server described by a HostConnectionInfo.
 */
public interface HCISocketFactory {

    /**
     * Returns a socket connected to hci.
     *
     * @param timeout connect timeout in milliseconds, 0 for none
     */
    public Socket createSocket(HostConnectionInfo hci, int timeout) throws IOException, UnknownHostException;
}
