/*
 * Finds services by sending one request datagram over a single socket to a set of target agents,
 * and optionally to a multicast group, then gathering matching replies until every target has
 * answered or the wait runs out. Both findServices overloads build a target map from socket
 * address to directory agent, with null for the loopback agent, and pass it to query. query sends
 * through sendTo, sends once more to targets still silent halfway through the wait, and merges the
 * services it receives by lowercased URL. Online mode and the cached agent list are guarded by the
 * object's lock; a search itself holds no lock.
 */
package us.quadenia.slp.ua;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import us.quadenia.slp.SLPConfig;
import us.quadenia.slp.Scopes;
import us.quadenia.slp.ServiceLocationException;
import us.quadenia.slp.misc.DAAddress;
import us.quadenia.slp.misc.SLPMessage;
import us.quadenia.slp.util.ServiceInfo;

/**
 * The user agent: finds services of a type in a set of scopes. It asks the directory agents of
 * net.slp.DAAddresses when there are any; otherwise the agent of the local host (on loopback)
 * and, if net.slp.multicastAddress is set, every agent of that multicast group. Replies are
 * collected for at most net.slp.multicastMaximumWait milliseconds (less when every asked agent
 * has answered). While offline it finds nothing.
 */
public class Locator {

    public Locator() {
    }

    /** Offline (false), searches return nothing without using the network. */
    public synchronized void setOnlineMode(boolean online) {
        _online = online;
    }

    public synchronized boolean isOnlineMode() {
        return _online;
    }

    /** Forgets the directory agents read from the configuration, so they are read again. */
    public synchronized void reset() {
        _daAddresses = null;
    }

    /** The directory agents configured (DAAddress elements). */
    public synchronized Vector getDAAddresses() {
        if (_daAddresses == null) {
            SLPConfig config = SLPConfig.getSLPConfig();
            // Read once and cached until reset sets the field back to null.
            _daAddresses = DAAddress.parseList(config.get(SLPConfig.DA_ADDRESSES_KEY), config.getPort());
        }
        // A copy, so callers cannot change the cached list.
        return new Vector(_daAddresses);
    }

    /**
     * Returns the services (ServiceInfo elements, each once) of serviceType in the scopes
     * (Strings; null for the configured ones). agentInfos (Strings, may be null) describe the
     * asking agent to the agents asked.
     */
    public Vector findServices(String serviceType, Vector scopes, Vector agentInfos) throws ServiceLocationException {
        if (!isOnlineMode())
            return new Vector();
        Vector das = getDAAddresses();
        // Keyed by socket address so each reply is matched to its target by the address it came
        // from; insertion order keeps the configured order for sending.
        Map<SocketAddress, DAAddress> targets = new LinkedHashMap<SocketAddress, DAAddress>();
        InetSocketAddress multicast = null;
        if (!das.isEmpty()) {
            for (Enumeration e = das.elements(); e.hasMoreElements();) {
                DAAddress da = (DAAddress) e.nextElement();
                targets.put(new InetSocketAddress(da.getAddress(), da.getPort()), da);
            }
        } else {
            SLPConfig config = SLPConfig.getSLPConfig();
            // The loopback agent has no DAAddress, so services it reports carry null.
            targets.put(new InetSocketAddress(InetAddress.getLoopbackAddress(), config.getPort()), null);
            String group = config.get(SLPConfig.MULTICAST_ADDRESS_KEY);
            // An absent or blank group means only the loopback agent is asked.
            if (group != null && group.trim().length() > 0) {
                try {
                    multicast = new InetSocketAddress(InetAddress.getByName(group.trim()), config.getPort());
                } catch (IOException xcp) {
                    throw new ServiceLocationException("bad multicast address " + group, xcp);
                }
            }
        }
        return query(serviceType, scopes, agentInfos, targets, multicast, false);
    }

    /**
     * Returns the services of serviceType in the scopes registered with the directory agent da.
     *
     * @throws ServiceLocationException if da does not answer
     */
    public Vector findServices(String serviceType, Vector scopes, Vector agentInfos, DAAddress da)
        throws ServiceLocationException {
        if (!isOnlineMode())
            return new Vector();
        Map<SocketAddress, DAAddress> targets = new LinkedHashMap<SocketAddress, DAAddress>();
        targets.put(new InetSocketAddress(da.getAddress(), da.getPort()), da);
        // mustAnswer turns silence from da into an exception instead of an empty result.
        return query(serviceType, scopes, agentInfos, targets, null, true);
    }

    private Vector query(String serviceType, Vector scopes, Vector agentInfos,
                         Map<SocketAddress, DAAddress> targets, InetSocketAddress multicast,
                         boolean mustAnswer) throws ServiceLocationException {
        SLPConfig config = SLPConfig.getSLPConfig();
        Scopes scopeList = (scopes == null || scopes.isEmpty()) ? config.getScopes() : new Scopes(scopes);
        // Transaction id in 0..65535; replies carrying any other xid are dropped, so stray replies
        // to other requests are ignored.
        int xid = _random.nextInt(0x10000);
        byte[] request;
        try {
            request = SLPMessage.request(xid, serviceType, scopeList, agentInfos).toBytes();
        } catch (IOException xcp) {
            throw new ServiceLocationException("cannot build the request", xcp);
        }

        long maxWait = config.getInt(SLPConfig.MAX_WAIT_KEY, 3000);
        Map<String, ServiceInfo> found = new LinkedHashMap<String, ServiceInfo>();
        // Source addresses that sent a matching reply; sendTo skips them and the loop ends once
        // they cover all targets.
        Set<SocketAddress> answered = new HashSet<SocketAddress>();
        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket();
            if (multicast != null)
                socket.setTimeToLive(config.getInt(SLPConfig.MULTICAST_TTL_KEY, 255));
            // Direct targets are sent to before the multicast group.
            sendTo(socket, request, targets.keySet(), answered);
            if (multicast != null)
                socket.send(new DatagramPacket(request, request.length, multicast));

            long start = System.currentTimeMillis();
            long deadline = start + maxWait;
            boolean resent = false;
            byte[] buf = new byte[65535];
            while (true) {
                // With multicast any number of agents may answer, so the loop runs to the
                // deadline; without it, the loop ends as soon as every target has answered.
                if (multicast == null && answered.containsAll(targets.keySet()))
                    break;
                long now = System.currentTimeMillis();
                if (now >= deadline)
                    break;
                // With maxWait 3000, receives first wait until 1500 ms; then targets still silent
                // get the request again and receives wait until 3000.
                if (!resent && now - start >= maxWait / 2) {
                    sendTo(socket, request, targets.keySet(), answered); // once more to the silent ones
                    resent = true;
                }
                long until = resent ? deadline : start + maxWait / 2;
                // At least 1 ms, since setSoTimeout(0) would block without limit.
                socket.setSoTimeout((int) Math.max(1, until - now));
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(p);
                } catch (SocketTimeoutException timeout) {
                    // A timeout only rechecks the exit and resend conditions.
                    continue;
                }
                SLPMessage reply;
                try {
                    reply = SLPMessage.parse(p.getData(), p.getOffset(), p.getLength());
                } catch (IOException bad) {
                    continue; // not for us
                }
                if (reply.function != SLPMessage.SRVRPLY || reply.xid != xid)
                    continue;
                SocketAddress from = p.getSocketAddress();
                // Counted even when the reply carries an error code, so that agent is not asked
                // again and mustAnswer is satisfied.
                answered.add(from);
                if (reply.errorCode != SLPMessage.OK)
                    continue;
                // Null for the loopback and multicast agents, and for any sender not among the
                // targets.
                DAAddress da = targets.get(from);
                for (Enumeration e = reply.services.elements(); e.hasMoreElements();) {
                    ServiceInfo si = (ServiceInfo) e.nextElement();
                    si.setDAAddress(da);
                    if (!found.containsKey(si.getURL().toLowerCase()))
                        found.put(si.getURL().toLowerCase(), si);
                }
            }
        } catch (IOException xcp) {
            throw new ServiceLocationException("service request failed: " + xcp.getMessage(), xcp);
        } finally {
            // Closed on every exit, including a thrown exception.
            if (socket != null)
                socket.close();
        }
        // Only the single-agent overload sets mustAnswer.
        if (mustAnswer && answered.isEmpty())
            throw new ServiceLocationException("no answer from " + targets.values());
        return new Vector(found.values());
    }

    private static void sendTo(MulticastSocket socket, byte[] request, Set<SocketAddress> targets,
                               Set<SocketAddress> answered) throws IOException {
        for (Iterator<SocketAddress> it = targets.iterator(); it.hasNext();) {
            SocketAddress target = it.next();
            // Skips targets that already answered, which matters for the resend.
            if (answered.contains(target))
                continue;
            try {
                socket.send(new DatagramPacket(request, request.length, target));
            } catch (IOException xcp) {
                // A failed send is reported and skipped so the other targets are still asked; that
                // target simply stays unanswered.
                System.out.println("Locator: cannot send to " + target + ": " + xcp.getMessage());
            }
        }
    }

    private boolean _online = true;
    private Vector _daAddresses = null;
    /**
     * Source of the transaction ids.
     */
    private final SecureRandom _random = new SecureRandom();
}
