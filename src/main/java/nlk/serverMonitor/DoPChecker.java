/*
 * Probes one DoP with a TCP connect bounded by the given timeout and records the outcome on the
 * shared DoPInfo: a successful connect adds one to its accepted count, and any exception adds one
 * to its rejected count.
 */
package nlk.serverMonitor;

import java.net.InetSocketAddress;
import java.net.Socket;

public class DoPChecker implements Runnable {
    private DoPInfo _dopInfo;
    private int _timeout;

    public DoPChecker(DoPInfo dopInfo, int timeout) {
        if(timeout <= 0) throw new IllegalArgumentException("timeout must be greater than zero");
        _dopInfo = dopInfo;
        _timeout = timeout;
    }

    public void run() {
        if(testSocketConnection()) {
            _dopInfo.setAccepted(_dopInfo.getAccepted()+1);
        } else {
            _dopInfo.setRejected(_dopInfo.getRejected()+1);
        }
    }

    /**
     * Any exception counts as a refused connection, whether the host cannot be resolved, the
     * connection is refused or the timeout expires.
     */
    private boolean testSocketConnection() {

        try {
            Socket s = new Socket();
            s.connect(new InetSocketAddress(_dopInfo.getDoPHost(),_dopInfo.getDoPPort()), _timeout);
            s.close();
            return true;
        } catch (Exception xcp) {
            return false;
        }
    }    
}
