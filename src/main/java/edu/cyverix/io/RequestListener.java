package edu.cyverix.io;

import edu.cyverix.net.HostConnectionInfo;

/**
 * Told by RequestSender about every request it has sent to a server.
 */
public interface RequestListener {

    /**
     * A request went to the server hci.
     *
     * @param type RequestSender.SERVICE_REQUEST for a request/reply exchange,
     *             RequestSender.TALK_TO_SERVICE for a connection handed to a service
     */
    public void requestSent(HostConnectionInfo hci, int type);
}
