package nlk.resio;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Checks, in the background, at which of its addresses (host name, IP address) this server can be
 * reached on its port, and tells the listeners the addresses that answered.
 */
public class AddressVerifierClient extends Thread
{
    /** Told once the addresses have been tried. */
    public interface AddressVerifierListener
    {
        public void addressesVerified(Vector addrs);
    }

    /** How long to wait for each address to accept a connection, in ms. */
    public static final int CONNECT_TIMEOUT = 5000;

    public AddressVerifierClient(Vector addrs, int port)
    {
        super("AddressVerifierClient");
        if (addrs == null)
            throw new NullPointerException("addrs");
        // The addresses are copied, so later changes to the caller's Vector do not change what is
        // checked.
        _addrs = new Vector(addrs);
        _port = port;
        // A daemon thread, so an unfinished check never keeps the JVM from exiting.
        setDaemon(true);
    }

    public void addAddressVerifierListener(AddressVerifierListener listener)
    {
        if (listener != null)
            _listeners.addElement(listener);
    }

    public void removeAddressVerifierListener(AddressVerifierListener listener)
    {
        _listeners.removeElement(listener);
    }

    /** The addresses found reachable (empty until the check has run). */
    public synchronized Vector getVerifiedAddresses()
    {
        return new Vector(_verified);
    }

    public void run()
    {
        Vector verified = new Vector();
        for (Enumeration e = _addrs.elements(); e.hasMoreElements();)
        {
            String addr = (String) e.nextElement();
            // Null entries are skipped and never reported.
            if (addr == null)
                continue;
            // The socket is only a probe: it is closed whether or not the connection succeeded.
            try (Socket s = new Socket())
            {
                s.connect(new InetSocketAddress(addr, _port), CONNECT_TIMEOUT);
                verified.addElement(addr);
            }
            catch (Exception xcp)
            {
                System.out.println("AddressVerifierClient: " + addr + ":" + _port + " is not reachable: " + xcp.getMessage());
            }
        }
        // The result replaces the field in one step, under the lock getVerifiedAddresses takes, so
        // readers see either the empty Vector or the full result.
        synchronized (this)
        {
            _verified = verified;
        }
        // The listeners are walked over a clone, so a listener may remove itself during the call.
        // Each listener gets its own copy, and one that throws does not stop the rest.
        for (Enumeration e = ((Vector) _listeners.clone()).elements(); e.hasMoreElements();)
        {
            try
            {
                ((AddressVerifierListener) e.nextElement()).addressesVerified(new Vector(verified));
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    private final Vector _addrs;
    private final int _port;
    private final Vector _listeners = new Vector();
    private Vector _verified = new Vector();
}
