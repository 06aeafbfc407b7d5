package nlk.resio;

import edu.cyverix.io.CommHelper;
import edu.cyverix.io.RequestSender;
import edu.cyverix.net.HostConnectionInfo;

/**
 * Client side of PingService. Each call opens its own connection and closes it before returning.
 */
public class PingHelper {
    
    /**
    *
    * Connects to the PingService and generates a simple ping request
    * using the indicated server information.
    * @param ipAddr IP Address (or host name) of the host to ping
    * @param portNumber Port number of the indicated host
    * @param webserverPortNumber Port number of the web server on the indicated host
    * @param timeout Milliseconds to wait for server to respond to a given ping request (0 means to wait forever (don't use 0))
    * @return the reply String if the server answered OK, otherwise null
    *
    */
    public static Object sendPing(String ipAddr, int portNumber, int webserverPortNumber, int timeout) {
    	if ( ipAddr == null ) {
    		throw new NullPointerException("ipAddr");
    	}
    	// Port 0 passes this check, and webserverPortNumber is not checked.
    	if ( portNumber < 0 ) {
    		throw new IllegalArgumentException("portNumber < 0");
    	}
    	HostConnectionInfo hci = new HostConnectionInfo(ipAddr, portNumber, webserverPortNumber);
    	return sendPing(hci, timeout);
    }
    
    /**
    *
    * Connects to the PingService and generates a simple ping request using
    * the indicated server information.
    * @param hci HostConnectionInfo for the indicated host
    * @param timeout Milliseconds to wait for server to respond to a given ping request (0 means to wait forever (don't use 0))
    * @return the reply String if the server answered OK, otherwise null
    *
    */
    public static Object sendPing(HostConnectionInfo hci, int timeout) {
    	if ( hci == null ) {
    		throw new NullPointerException("hci");
    	}

		Object reply = null;
		CommHelper helper = null;

		try {
			// The same timeout governs the connection attempt and, below, each blocking read.
			helper = RequestSender.talkToService(hci, PingService.SERVICE_NAME, timeout);
			if ( helper != null ) {
				// SO_TIMEOUT 0 makes receiveLine block indefinitely if the server never answers.
				helper.getSocket().setSoTimeout(timeout);

				// send a simple request
				helper.sendLine(PingService.PING);
				// read the reply
				String str = helper.receiveLine();
				if ( str != null ) {
					// Compared ignoring case. The string is returned as received; any other reply
					// gives null.
					reply = str.equalsIgnoreCase(PingService.OK) ? str : null;
				}
			}
		} catch (Exception xcp) {
			// Every failure, including a read timeout, collapses to a null return.
			System.out.println("Could not send ping to " + hci.getHostName() + ": " + xcp.getMessage());
		} finally {
			// The connection is closed on success and failure alike.
			if ( helper != null ) {
				helper.closeConnection();
			}
		}

		return reply;
	}
    
    /**
    *
    * Connects to the PingService and generates a ping request
    * along with the indicated String.
    * @param serverName name of the server being pinged
    * @param ipAddr IP Address (or host name) of the host to ping
    * @param portNumber Port number of the indicated host
    * @param webserverPortNumber Port number of the web server on the indicated host
    * @param args String appended to the ping request
    * @param timeout Milliseconds to wait for server to respond to a given ping request (0 means to wait forever (don't use 0))
    * @return Object received from the server, or null
    *
    */
    public static Object sendPingString(String serverName, String ipAddr, int portNumber, int webserverPortNumber, String args, int timeout) {
    	if ( ipAddr == null ) {
    		throw new NullPointerException("ipAddr");
    	}
    	if ( portNumber < 0 ) {
    		throw new IllegalArgumentException("portNumber < 0");
    	}
    	if ( args == null ) {
    		throw new NullPointerException("args");
    	}
    	HostConnectionInfo hci = new HostConnectionInfo(ipAddr, portNumber, webserverPortNumber);
    	return sendPingString(serverName, hci, args, timeout);
    }
    
    /**
    *
    * Connects to the PingService and generates a ping request along
    * with the indicated String.
    * @param serverName name of the server being pinged
    * @param hci HostConnectionInfo for the indicated host
    * @param args String appended to the ping request
    * @param timeout Milliseconds to wait for server to respond to a given ping request (0 means to wait forever (don't use 0))
    * @return Object received from the server, or null
    *
    */
    public static Object sendPingString(String serverName, HostConnectionInfo hci, String args, int timeout) {
    	if ( hci == null ) {
    		throw new NullPointerException("hci");
    	}
    	if ( args == null ) {
    		throw new NullPointerException("args");
    	}
    	
		Object reply = null;
		CommHelper helper = null;

		try {
			helper = RequestSender.talkToService(hci, PingService.SERVICE_NAME, timeout);
			if ( helper != null ) {
				helper.getSocket().setSoTimeout(timeout);

				// send a request that contains the argument
				helper.sendLine(PingService.PING + ":" + args);
				// read the reply
				reply = helper.receiveObject();
			}
		} catch (Exception xcp) {
			System.out.println("Could not send ping to " + hci.getHostName() + ": " + xcp.getMessage());
		} finally {
			if ( helper != null ) {
				helper.closeConnection();
			}
		}

		return reply;
	}
    
}
