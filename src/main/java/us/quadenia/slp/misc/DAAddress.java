package us.quadenia.slp.misc;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Address of a directory agent (a Directory of Places): host, SLP port and the port of its web
 * server. Written as host:port:webServerPort.
 */
public class DAAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    public DAAddress(InetAddress address, int port, int webServerPort) {
        if (address == null)
            throw new NullPointerException("address");
        _address = address;
        _port = port;
        _webServerPort = webServerPort;
    }

    public DAAddress(InetAddress address, int port) {
        this(address, port, 80);
    }

    /**
     * Parses host[:port[:webServerPort]]; a missing port is defaultPort and a missing web server
     * port 80.
     */
    public static DAAddress parse(String s, int defaultPort) throws UnknownHostException {
        StringTokenizer st = new StringTokenizer(s.trim(), ":");
        InetAddress host = InetAddress.getByName(st.nextToken().trim());
        int port = st.hasMoreTokens() ? Integer.parseInt(st.nextToken().trim()) : defaultPort;
        int web = st.hasMoreTokens() ? Integer.parseInt(st.nextToken().trim()) : 80;
        return new DAAddress(host, port, web);
    }

    /** Parses a comma-separated list, skipping (and reporting) entries that cannot be resolved. */
    public static Vector parseList(String list, int defaultPort) {
        Vector v = new Vector();
        if (list == null)
            return v;
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String entry = st.nextToken().trim();
            if (entry.length() == 0)
                continue;
            try {
                v.addElement(parse(entry, defaultPort));
            } catch (Exception xcp) {
                System.out.println("DAAddress: ignoring directory agent '" + entry + "': " + xcp);
            }
        }
        return v;
    }

    public InetAddress getAddress() {
        return _address;
    }

    public int getPort() {
        return _port;
    }

    public int getWebServerPort() {
        return _webServerPort;
    }

    public boolean equals(Object o) {
        if (!(o instanceof DAAddress))
            return false;
        DAAddress da = (DAAddress) o;
        return _address.equals(da._address) && _port == da._port;
    }

    public int hashCode() {
        return _address.hashCode() * 31 + _port;
    }

    public String toString() {
        return _address.getHostAddress() + ":" + _port + ":" + _webServerPort;
    }

    private final InetAddress _address;
    private final int _port;
    private final int _webServerPort;
}
