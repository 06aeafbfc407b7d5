/*
 * Holds a DoP's host, service port and web-server port, plus running counts of accepted and
 * rejected connection probes. Instances come from parseDoPInfo, which reads "host,port,wsPort"
 * text. toDAAddress converts an instance into the address used for directory queries, and getURL
 * and getUserFriendlyInfo give a browser link and a short text summary.
 */
package nlk.serverMonitor;

import java.net.InetAddress;
import java.util.StringTokenizer;

import us.quadenia.slp.misc.DAAddress;

public class DoPInfo {
    private String _dopHost;
    private int _dopPort;
    private int _dopWebServerPort;
    private int _nAccepted;
    private int _nRejected;

    public DoPInfo(String host, int port, int wsPort) {
        _dopHost = host;
        _dopPort = port;
        _dopWebServerPort = wsPort;
        _nAccepted = 0;
        _nRejected = 0;
    }

    public String getDoPHost() {
        return _dopHost;
    }

    public int getDoPPort() {
        return _dopPort;
    }

    public int getDoPWebServerPort() {
        return _dopWebServerPort;
    }


    public String toString() {
        return _dopHost + ":" + _dopPort + ":" + _dopWebServerPort;
    }

    /**
     * The hash follows toString, so two instances with the same host and both ports hash alike
     * even though their counters differ.
     */
    public int hashCode() {
        return toString().hashCode();
    }

    public synchronized void setAccepted(int n) {
        _nAccepted = n;
    }    

    public synchronized void setRejected(int n) {
        _nRejected = n;
    }

    public int getAccepted() {
        return _nAccepted;
    }

    public int getRejected() {
        return _nRejected;
    }

    // convert to DAAddress
    public DAAddress toDAAddress() {
        // If the host cannot be resolved, the exception is printed and null is returned;
        // RegistrationChecker logs that case and skips the DoP.
        try {
            InetAddress addr = InetAddress.getByName(_dopHost);
            return new DAAddress(addr, _dopPort, _dopWebServerPort);
        } catch (Exception xcp) {
            xcp.printStackTrace();
            return null;
        }
    }

    /**
     * Splits on commas and requires exactly three tokens, so "a,427,8080" gives host a, port 427
     * and web port 8080. Too few or too many tokens, or a non-numeric port, is logged and gives
     * null.
     */
    public static DoPInfo parseDoPInfo(String s) {

        try {
            StringTokenizer stoken = new StringTokenizer(s,",");

            if(stoken.countTokens() != 3) throw new Exception("missing values");
            return new DoPInfo(stoken.nextToken(),
                Integer.parseInt(stoken.nextToken()),
                Integer.parseInt(stoken.nextToken()));
        } catch (Exception xcp) {
            ServerMonitor.log("Cannot parse DoP from: " + s);
            xcp.printStackTrace();
            return null;
        }
    }

    public String getUserFriendlyInfo(String prefix) {
        StringBuffer sb = new StringBuffer();
        sb.append(prefix).append("URL:  ").append(getURL()).append("\n");
        sb.append(prefix).append("Host: ").append(_dopHost).append("\n");
        return sb.toString();
    }

    public String getURL() {
        return "http://" + _dopHost +(_dopWebServerPort == 80 ? "": ":" + _dopWebServerPort);
    }
}
