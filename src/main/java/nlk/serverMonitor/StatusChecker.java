/*
 * Runs one health check of a single monitored server and records the outcome on that server
 * object, telling the monitor about up and down transitions. run resets the server and calls
 * testServer, which picks a probe from the server type and checklist and tries up to three times.
 * On failure, run attaches the last captured throwable, an error message and possible causes, and
 * reports the server down only when its status was not already down. For cmapV3 servers whose
 * checklist contains "htmlview", a separate web status is tracked from the HTTP response message.
 * testPing and getSizeOfFolderTOC share the _lastXcp field, and every run ends with finishCheck on
 * the monitor.
 */
package nlk.serverMonitor;

import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ServerId;

import us.quadenia.cmapsearch.wsServer.client.WSClientCXL;
import us.quadenia.cmapsearch.wsServer.common.ServerReply;
import us.quadenia.cmapsearch.wsServer.common.ServiceRequest;

public class StatusChecker implements Runnable
{

    /**
     * Milliseconds, used for socket connects, read timeouts and service requests. The constructor
     * rejects zero and negative values, because zero means wait forever for Socket.connect and
     * setSoTimeout.
     */
    private int _timeout;
    private MonitoredServer _mServer;
    private ServerMonitor _sm;
    /**
     * Root cause of the latest failure, set only by testPing and getSizeOfFolderTOC. It is cleared
     * at the start of each run, and run reads it to pick the error message.
     */
    private Throwable _lastXcp;

    public StatusChecker(ServerMonitor sm, MonitoredServer mServer, int timeout) {
        if (timeout <= 0) {
            throw new IllegalArgumentException("timeout must be greater than zero");
        }
        _sm = sm;
        _mServer = mServer;
        _timeout = timeout;
    }

    public void run() {
        // Read before reset so that reportServerUp receives the flag left by the previous check.
        boolean hadInternalError = _mServer.hasInternalError();
        try {
            // reset server
            _mServer.reset();
            // Cleared so that a throwable from an earlier run cannot shape this run's messages.
            _lastXcp = null;
            // perform test
            boolean isServerOK = testServer();
            // save server status
            if (isServerOK) {
                ServerMonitor.log("Server: " + _mServer + "[status check = OK]");
                // check if status was already set as down
                if (_mServer.getLastStatus().equals("down")) {
                    // report server recovered from a down state
                    _sm.reportServerUp(_mServer, hadInternalError);
                }
                // save last status
                _mServer.setLastStatus("up");
            } else {
                ServerMonitor.log("Server: " + _mServer + "[status check = FAILED]");
                if (_lastXcp != null) {
                    _mServer.addException(_lastXcp);
                }
                // Returns early, so no possible causes are added, no down status is stored or
                // reported, and no web view check runs; the finally block still calls finishCheck.
                if (_lastXcp instanceof OutOfMemoryError) {
                    _mServer.setErrorMessage("Server is OUT OF MEMORY.");
                    return;
                } else {
                    // The three attempts in the message match the retry count in testServer, and
                    // _timeout applies to each attempt.
                    if (_lastXcp instanceof SocketTimeoutException) {
                        String em = "Failed to read reply from server after 3 attempts. Timeout is: ";
                        em += _timeout + "ms.";
                        _mServer.setErrorMessage(em);
                        _mServer.addPossibleCause("Server's socket queue (backlog) may be full due to: \n" +
                                "  - Deadlock state, or\n" +
                                "  - Very intensive CPU usage that causes clients to wait in the queue for a very long time, or\n" +
                                "  - A high number of clients are trying to access the server simultaneously (server is too busy).");
                    }
                    // An internal error means the server answered with null, empty or zero
                    // results, so the socket probe is skipped. Otherwise a successful plain TCP
                    // connect points to memory trouble, while a failed connect (whose exception
                    // testSocketConnection also records) points to an unreachable server.
                    if (_mServer.hasInternalError() == false) {
                        boolean isXcp = testSocketConnection();
                        if (isXcp) {
                            _mServer.addPossibleCause("Server may be out of memory.");
                        } else {
                            _mServer.addPossibleCause("Server may not be running.");
                            _mServer.addPossibleCause("Server may have lost network connection.");
                            _mServer.addPossibleCause("Server's socket queue (backlog) may be full due to: \n" +
                                    "  - Deadlock state, or\n" +
                                    "  - Very intensive CPU usage that causes clients to wait in the queue for a very long time, or\n" +
                                    "  - A high number of clients are trying to access the server simultaneously (server is too busy).");
                        }
                    }
                    // check if status was already set as down
                    if (_mServer.getLastStatus().equals("down") == false) {
                        // save last status
                        _mServer.setLastStatus("down");
                        _mServer.setLastStatusTimestamp(System.currentTimeMillis());
                        _sm.reportServerDown(_mServer);
                    }
                }
            }
            // check if web view available
            if (_mServer.getServerType().equals("cmapV3") &&
                    (_mServer.getChecklist().indexOf("htmlview") >= 0)) {
                String responseMessage = testHtmlView();
                ServerMonitor.log("Server: " + _mServer + "[web page response = " + responseMessage + "]");
                // testHtmlView returns null on any exception, and "OK".equals(null) is false, so
                // that case counts as down and sets a null error message.
                boolean isWebServerOK = "OK".equals(responseMessage);
                if (isWebServerOK) {
                    // check if status was already set as down
                    if (_mServer.getLastWebStatus().equals("down")) {
                        // report server recovered from a down state
                        _sm.reportWebServerUp(_mServer);
                    }
                    // save last status
                    _mServer.setLastWebStatus("up");
                } else {
                    // check if status was already set as down
                    if (_mServer.getLastWebStatus().equals("down") == false) {
                        // save last status
                        _mServer.setLastWebStatus("down");
                        // report the server is down
                        _mServer.setErrorMessage(responseMessage);
                        _sm.reportWebServerDown(_mServer);
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            _sm.reportMonitorError(
                    "StatusChecker thread failed.",
                    "StatusChecker thread running for " +
                    _mServer.getServerName() + " failed.",
                    t);
        } finally {
            _sm.finishCheck();
        }
    }

    private boolean testServer() {
        boolean isOK = false;
        // try to test server for 3 times
        for (int i = 0; i < 3 && !isOK; i++) {
            // Branch order matters: cmapV3 with "toc" in its checklist uses the TOC request, other
            // cmapV3 and indexer servers use the ping, and unknown types fall back to a bare
            // socket connect.
            if (_mServer.getServerType().equalsIgnoreCase("cmapV3") &&
                    (_mServer.getChecklist().indexOf("toc") >= 0)) {
                // get size of TOC retrieved
                int sizeOfToc = getSizeOfFolderTOC();
                if (sizeOfToc >= 0) {
                    ServerMonitor.log("TOC for " + _mServer.getServerName() +
                            " of size: " + sizeOfToc);
                }
                // An empty TOC (size 0) still counts as success; only the -1 from
                // getSizeOfFolderTOC fails.
                isOK = sizeOfToc >= 0;
            } else if (_mServer.getServerType().equalsIgnoreCase("cmapV3") ||
                    _mServer.getServerType().equalsIgnoreCase("indexer")) {
                // is a cmap3Server or Indexer: perform a ping to the cmap3Server/Indexer
                isOK = testPing();
            } else if (_mServer.getServerType().equalsIgnoreCase("wsServerCXL")) {
                // query the server for the word IHMC
                isOK = testWebSearch();
            } else if (_mServer.getServerType().equalsIgnoreCase("cmappers")) {
                // query cmappers
                isOK = testCmappers();
            } else {
                // perform a simple socket connection test
                isOK = testSocketConnection();
            }
            if (isOK == false) {
                // The attempt index is zero-based, so the logs show 0, 1 and 2.
                ServerMonitor.log("Test (" + i + ") failed for server " +
                        _mServer.getServerName());
                // increase failure counter
                _mServer.increaseFailureCounter();
            }
        }
        return isOK;
    }

    private boolean testWebSearch() {
        ServiceRequest sr = new ServiceRequest();
        sr.setEncMap(null);
        sr.setMetaSearchQuery("IHMC");
        sr.setMetaSearchQueryType("web_search");
        sr.setDoMetasearch(true);
        // create host connection info
        HostConnectionInfo hci = new HostConnectionInfo(
                _mServer.getServerHost(), _mServer.getServerPort(),
                _mServer.getWebServerPort());
        // log milestone info
        long startTime = System.currentTimeMillis();
        WSClientCXL wsClient = new WSClientCXL(hci);
        try {
            ServerReply reply = wsClient.processRequest(sr);
            // The start time was taken before the client was built, so the elapsed time includes
            // its construction.
            long elapsedTime = System.currentTimeMillis() - startTime;
            if (reply == null) {
                _mServer.setErrorMessage("Null response from server.");
                _mServer.setInternalError(true);
                return false;
            }
            // An empty result list is treated as an internal error: the server replied, so run
            // skips the socket probe.
            Vector vAux = reply.getPageInfosV();
            if (vAux.isEmpty()) {
                _mServer.setErrorMessage("Empty response received from server.");
                _mServer.setInternalError(true);
                return false;
            }
            ServerMonitor.log("testWebSearchServer for " + _mServer.getServerName() +
                    " returned " + vAux.size() + " record(s) for query 'IHMC' (" +
                    elapsedTime + "ms.)");
        } catch (Exception ex) {
            // Like testCmappers and testSocketConnection, this adds the exception to the server
            // directly and leaves _lastXcp unset, so run never gives this probe the
            // timeout-specific message.
            _mServer.setErrorMessage("Cannot contact the server.");
            _mServer.addException(ex);
            return false;
        }
        return true;
    }

    private boolean testCmappers() {
        HttpURLConnection conn = null;
        // These sun.net properties are JVM-wide and affect URL connections opened later anywhere
        // in the process: read timeout 0 (no limit) and connect timeout _timeout. The
        // setReadTimeout call below then bounds this connection's read.
        System.getProperties().setProperty("sun.net.client.defaultReadTimeout", "0");
        System.getProperties().setProperty("sun.net.client.defaultConnectTimeout", Integer.toString(_timeout));
        try {
            // prepare server URL
            URL url = new URL(_mServer.getURL() + "/status");
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(_timeout);
            // get input from the server (either file content or IOException for file not found, etc.)
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // read first line
            String result = in.readLine();
            // An empty response body makes readLine return null.
            if (result == null) {
                _mServer.setErrorMessage("Cannot contact the server.");
                return false;
            }
            // Only the literal first line "0" marks an internal error, meaning the server was
            // reachable but reports no indexed maps. Any other first line passes, numeric or not.
            if (result.equalsIgnoreCase("0")) {
                _mServer.setErrorMessage("Number of indexed cmaps is 0.");
                _mServer.addPossibleCause("IndexServer cannot be contacted.");
                _mServer.addPossibleCause("IndexServer is not returning any results.");
                _mServer.setInternalError(true);
                return false;
            }
            ServerMonitor.log("testCmappers for " + _mServer.getServerName() +
                    " returned " + result);
        } catch (Exception xcp) {
            _mServer.setErrorMessage("Cannot contact the server.");
            _mServer.addException(xcp);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return true;
    }

    private boolean testSocketConnection() {
        boolean isOK = false;
        // Created unconnected so that connect can apply _timeout instead of the system's default
        // connect wait.
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(
                    _mServer.getServerHost(), _mServer.getServerPort()), _timeout);
            // Only the connect is tried and no data is exchanged, so success just means something
            // accepts connections on that port.
            isOK = true;
        } catch (Exception xcp) {
            _mServer.addException(xcp);
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ioXcp) {
                }
            }
        }
        return isOK;
    }

    private boolean testPing() {
        HostConnectionInfo hci = new HostConnectionInfo(
                _mServer.getServerHost(), _mServer.getServerPort(),
                _mServer.getWebServerPort());
        CommHelper helper = null;
        try {
            helper = RequestSender.talkToService(hci, "PingService", _timeout);
            // A null helper counts as failure without recording any throwable.
            if (helper == null) {
                return false;
            }
            /*
             * set socket timeout
             */
            helper.getSocket().setSoTimeout(_timeout);
            helper.sendLine("PING_REQUEST");
            String str = helper.receiveLine();
            if (str == null) {
                return false;
            }
            // The comparison ignores case; any other reply is a failure with no error recorded.
            return str.equalsIgnoreCase("PING_OK");
        } catch (Throwable t) {
            // Walks the getCause chain to the deepest throwable, so an OutOfMemoryError or
            // SocketTimeoutException wrapped in other exceptions is what run inspects. An
            // exception with no cause is kept as it is.
            Throwable cause = t;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            _lastXcp = cause;
        } finally {
            if (helper != null) {
                helper.closeConnection();
            }
        }
        return false;
    }

    private int getSizeOfFolderTOC() {
        // -1 is the failure value that testServer checks for.
        int size = -1;
        // log milestone info
        long startTime = System.currentTimeMillis();
        // create host connection info
        HostConnectionInfo hci = new HostConnectionInfo(
                _mServer.getServerHost(), _mServer.getServerPort(),
                _mServer.getWebServerPort(), _mServer.getServerName());

        // The credentials go both into the params table and onto the request. The accounts list is
        // a Vector holding one account-password pair, and the same list is placed in both.
        Hashtable params = new Hashtable();
        nlk.resio.ServiceRequest serviceRequest = new nlk.resio.ServiceRequest();
        String account = "guest";
        String password = "guest";
        params.put("function.name", "getRootFolderTOC");
        params.put("server.id", new ServerId());
        params.put("account", account);
        params.put("password", password);
        Vector accountPasswordPair = new Vector();
        accountPasswordPair.addElement(account);
        accountPasswordPair.addElement(password);
        serviceRequest.setUserId(account);
        serviceRequest.setPassword(password);
        Vector accountsList = new Vector();
        accountsList.addElement(accountPasswordPair);
        params.put("accounts.list", accountsList);
        serviceRequest.put("accounts.list", accountsList);
        serviceRequest.setServiceParam(params);
        serviceRequest.setClientId(new ObjectId());
        // test service (calculate time)
        try {
            Object reply = RequestSender.sendServiceRequest(
                    hci, "Resource", serviceRequest, _timeout);
            // Only a Vector reply succeeds, and its element count is the TOC size. A null reply
            // would make getClass throw NullPointerException, which the catch below records as
            // _lastXcp, leaving size at -1.
            if (reply instanceof Vector) {
                Vector replyVector = (Vector) reply;
                size = replyVector.size();
            } else {
                ServerMonitor.log("Invalid reply: " + reply.getClass().getName());
            }
        } catch (Throwable t) {
            t.printStackTrace();
            Throwable cause = t;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            _lastXcp = cause;
        }
        // Logged on both success and failure, so the time covers failed requests too.
        ServerMonitor.log("getSizeOfFolderTOC for " + _mServer.getServerName() +
                " took " + (System.currentTimeMillis() - startTime) + "ms.");
        return size;
    }

    /**
     * Returns the HTTP reason phrase for the server's base URL, such as "OK" for status 200. A 404
     * gives "Not Found", which run treats as down. It returns null on any exception. No timeouts
     * are set here, so the JVM-wide defaults from testCmappers apply if they were set earlier.
     */
    public String testHtmlView() {
        HttpURLConnection conn = null;
        // prepare server URL
        try {
            URL url = new URL(_mServer.getURL());
            conn = (HttpURLConnection) url.openConnection();
            conn.connect();
            return conn.getResponseMessage();
        } catch (Exception xcp) {
            xcp.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }
}
