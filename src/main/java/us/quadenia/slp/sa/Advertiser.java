package us.quadenia.slp.sa;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import us.quadenia.slp.SLPConfig;
import us.quadenia.slp.Scopes;
import us.quadenia.slp.ServiceLocationException;
import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.misc.SLPMessage;
import us.quadenia.slp.util.ServiceInfo;

/**
 * The service agent of this process: it keeps the services registered here, answers service
 * requests for them on UDP port net.slp.port of the interface net.slp.interfaces (loopback unless
 * set; also on the group net.slp.multicastAddress when set, joined on that interface), and
 * registers them with the directory agents of net.slp.DAAddresses, renewing each registration
 * before its lifetime runs out.
 *
 * With net.slp.isDA set to "true" it is also a directory agent: it accepts registrations from
 * other agents, keeps them for their lifetime and answers for them too.
 */
public class Advertiser {

    /** Milliseconds to wait for a directory agent's acknowledgement (tried twice). */
    public static final int ACK_TIMEOUT = 2000;

    public Advertiser() {
    }

    /**
     * Registers service here and with every configured directory agent, starting the agent's
     * listener if needed. A directory agent that cannot be reached is reported, not fatal.
     *
     * @throws ServiceLocationException if the listener cannot be started
     */
    public void register(ServiceInfo service) throws ServiceLocationException {
        start();
        synchronized (_tables) {
            _local.put(key(service), service);
        }
        registerWithDAs(service); // without holding a lock: this agent may be a directory agent itself
        if (service.getLifetime() > 0) {
            final ServiceInfo s = service;
            TimerTask renewal = new TimerTask() {
                public void run() {
                    registerWithDAs(s);
                }
            };
            long period = Math.max(1000L, service.getLifetime() * 750L); // at 3/4 of the lifetime
            synchronized (this) {
                TimerTask old = (TimerTask) _renewals.put(key(service), renewal);
                if (old != null)
                    old.cancel();
                _timer.schedule(renewal, period, period);
            }
        }
    }

    /** Removes service here and from the configured directory agents. */
    public void deregister(ServiceInfo service) {
        synchronized (_tables) {
            _local.remove(key(service));
        }
        synchronized (this) {
            TimerTask renewal = (TimerTask) _renewals.remove(key(service));
            if (renewal != null)
                renewal.cancel();
        }
        Vector das = getDAs();
        for (Enumeration e = das.elements(); e.hasMoreElements();) {
            DAAddress da = (DAAddress) e.nextElement();
            try {
                send(da, SLPMessage.deregistration(nextXid(), service));
            } catch (Exception xcp) {
                System.out.println("Advertiser: cannot deregister " + service.getURL() + " from " + da + ": " + xcp.getMessage());
            }
        }
    }

    /** Deregisters every service registered here. */
    public void deregisterAll() {
        Vector all = getRegisteredServices();
        for (Enumeration e = all.elements(); e.hasMoreElements();)
            deregister((ServiceInfo) e.nextElement());
    }

    /** The services registered here (ServiceInfo elements). */
    public Vector getRegisteredServices() {
        synchronized (_tables) {
            return new Vector(_local.values());
        }
    }

    /** The UDP port the agent listens on, or -1 when not started. */
    public synchronized int getPort() {
        return _socket == null ? -1 : _socket.getLocalPort();
    }

    /** Starts the listener on net.slp.port (done by register). */
    public synchronized void start() throws ServiceLocationException {
        if (_socket != null)
            return;
        SLPConfig config = SLPConfig.getSLPConfig();
        _isDA = config.getBoolean(SLPConfig.IS_DA_KEY);
        try {
            // Requests sent straight to the agent arrive on the interface of net.slp.interfaces.
            InetAddress iface = config.getInterface();
            String group = config.get(SLPConfig.MULTICAST_ADDRESS_KEY);
            boolean multicast = group != null && group.trim().length() > 0;
            _socket = new DatagramSocket(null);
            _socket.setReuseAddress(multicast); // the group's socket shares the port
            _socket.bind(new InetSocketAddress(iface, config.getPort()));
            if (multicast) {
                // Those sent to the group: a socket bound to the group address, joined on the
                // same interface, receives nothing else.
                InetAddress groupAddr = InetAddress.getByName(group.trim());
                MulticastSocket ms = new MulticastSocket(new InetSocketAddress(groupAddr, config.getPort()));
                NetworkInterface ni = iface.isAnyLocalAddress() ? null : NetworkInterface.getByInetAddress(iface);
                ms.joinGroup(new InetSocketAddress(groupAddr, 0), ni);
                _multicastSocket = ms;
            }
        } catch (IOException xcp) {
            stop();
            throw new ServiceLocationException("cannot listen on SLP port " + config.getPort() + ": " + xcp.getMessage(), xcp);
        }
        listen(_socket);
        if (_multicastSocket != null)
            listen(_multicastSocket);
    }

    private void listen(final DatagramSocket socket) {
        Thread t = new Thread("SLP-Advertiser-" + socket.getLocalPort()) {
            public void run() {
                serve(socket);
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Stops the listener and the renewals; registrations stay with the directory agents until they expire. */
    public synchronized void stop() {
        if (_socket != null) {
            _socket.close();
            _socket = null;
        }
        if (_multicastSocket != null) {
            _multicastSocket.close();
            _multicastSocket = null;
        }
        for (Enumeration e = _renewals.elements(); e.hasMoreElements();)
            ((TimerTask) e.nextElement()).cancel();
        _renewals.clear();
    }

    // ------------------------------------------------------------------------------------

    private void serve(DatagramSocket socket) {
        byte[] buf = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(p);
            } catch (SocketException closed) {
                return;
            } catch (IOException xcp) {
                System.out.println("Advertiser: receive failed: " + xcp.getMessage());
                continue;
            }
            try {
                SLPMessage reply = handle(SLPMessage.parse(p.getData(), p.getOffset(), p.getLength()));
                if (reply != null) {
                    byte[] out = reply.toBytes();
                    socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
                }
            } catch (IOException xcp) {
                // a malformed datagram or a failed reply; the next request is served anyway
                System.out.println("Advertiser: bad request from " + p.getSocketAddress() + ": " + xcp.getMessage());
            }
        }
    }

    private SLPMessage handle(SLPMessage m) {
        synchronized (_tables) {
            return handleLocked(m);
        }
    }

    private SLPMessage handleLocked(SLPMessage m) {
        switch (m.function) {
            case SLPMessage.SRVRQST: {
                SLPMessage reply = new SLPMessage(SLPMessage.SRVRPLY, m.xid);
                Scopes scopes = new Scopes(m.scopes);
                expireRemote();
                addMatches(_local, m.serviceType, scopes, reply.services);
                addMatches(_remote, m.serviceType, scopes, reply.services);
                return reply;
            }
            case SLPMessage.SRVREG: {
                SLPMessage ack = new SLPMessage(SLPMessage.SRVACK, m.xid);
                if (!_isDA) {
                    ack.errorCode = SLPMessage.NOT_A_DA;
                } else {
                    _remote.put(key(m.service), m.service);
                    _expiry.put(key(m.service), Long.valueOf(System.currentTimeMillis() + m.service.getLifetime() * 1000L));
                }
                return ack;
            }
            case SLPMessage.SRVDEREG: {
                SLPMessage ack = new SLPMessage(SLPMessage.SRVACK, m.xid);
                if (!_isDA) {
                    ack.errorCode = SLPMessage.NOT_A_DA;
                } else {
                    _remote.remove(key(m.service));
                    _expiry.remove(key(m.service));
                }
                return ack;
            }
            default:
                return null; // replies and acks are not for the listener
        }
    }

    private static void addMatches(Hashtable table, String type, Scopes scopes, Vector out) {
        for (Enumeration e = table.elements(); e.hasMoreElements();) {
            ServiceInfo si = (ServiceInfo) e.nextElement();
            if (si.isOfType(type) && si.getScopeList().intersects(scopes) && !out.contains(si))
                out.addElement(si);
        }
    }

    private void expireRemote() {
        long now = System.currentTimeMillis();
        for (Enumeration e = new Vector(_expiry.keySet()).elements(); e.hasMoreElements();) {
            Object k = e.nextElement();
            if (((Long) _expiry.get(k)).longValue() <= now) {
                _expiry.remove(k);
                _remote.remove(k);
            }
        }
    }

    private void registerWithDAs(ServiceInfo service) {
        Vector das = getDAs();
        for (Enumeration e = das.elements(); e.hasMoreElements();) {
            DAAddress da = (DAAddress) e.nextElement();
            try {
                send(da, SLPMessage.registration(nextXid(), service));
            } catch (Exception xcp) {
                System.out.println("Advertiser: cannot register " + service.getURL() + " with " + da + ": " + xcp.getMessage());
            }
        }
    }

    private Vector getDAs() {
        SLPConfig config = SLPConfig.getSLPConfig();
        return DAAddress.parseList(config.get(SLPConfig.DA_ADDRESSES_KEY), config.getPort());
    }

    /** Sends m to da and waits for its acknowledgement. */
    private void send(DAAddress da, SLPMessage m) throws IOException, ServiceLocationException {
        byte[] out = m.toBytes();
        DatagramSocket s = new DatagramSocket();
        try {
            s.setSoTimeout(ACK_TIMEOUT);
            byte[] buf = new byte[1024];
            for (int attempt = 0; attempt < 2; attempt++) {
                s.send(new DatagramPacket(out, out.length, da.getAddress(), da.getPort()));
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        s.receive(p);
                        SLPMessage ack = SLPMessage.parse(p.getData(), p.getOffset(), p.getLength());
                        if (ack.function != SLPMessage.SRVACK || ack.xid != m.xid)
                            continue;
                        if (ack.errorCode != SLPMessage.OK)
                            throw new ServiceLocationException("directory agent " + da + " answered error " + ack.errorCode);
                        return;
                    }
                } catch (SocketTimeoutException timeout) {
                    // try again
                }
            }
            throw new ServiceLocationException("no acknowledgement from " + da);
        } finally {
            s.close();
        }
    }

    private int nextXid() {
        return _random.nextInt(0x10000);
    }

    private static String key(ServiceInfo si) {
        return si.getURL().toLowerCase();
    }

    private DatagramSocket _socket = null;
    private MulticastSocket _multicastSocket = null;
    private volatile boolean _isDA = false;
    /** Guards _local, _remote and _expiry. */
    private final Object _tables = new Object();
    private final Hashtable _local = new Hashtable();
    private final Hashtable _remote = new Hashtable();
    private final Hashtable _expiry = new Hashtable();
    private final Hashtable _renewals = new Hashtable();
    private final Timer _timer = new Timer("SLP-Advertiser-renewals", true);
    private final SecureRandom _random = new SecureRandom();
}
