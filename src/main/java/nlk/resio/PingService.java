package nlk.resio;

import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import nlk.util.ServerRegistrar;

public class PingService extends Service {
	public static final String PING = "PING_REQUEST";
	public static final String OK = "PING_OK";
	public static final String SERVICE_NAME = "PingService";
	/**
	 * Thirty seconds, in milliseconds, for reading the request line.
	 */
	static final int DEFAULT_TIMEOUT = 30000;
	
	public PingService() {
	}
	
	public Hashtable getAttributes() {
		return null;
	}
	
	public String getServiceName() {
		return SERVICE_NAME;
	}
	
	public void handleRequest(CommHelper commHelper, boolean isLocalRequest) {

		try {
			// don't wait around forever
			commHelper.getSocket().setSoTimeout(DEFAULT_TIMEOUT);
			
			// get the line
			String command = commHelper.receiveLine();
			
			// Behavior for different request versions:
			//		PING_REQUEST:<requested services>
			//			this causes the PingService to return a Vector with the requested services
			//		PING_REQUEST
			//			this causes the PingService to send OK
			if ( command.startsWith(PING + ":") == true ) {
				// Everything after the first colon is kept, so the requested-services text may
				// itself contain colons.
				String requestedServices = command.substring(1 + command.indexOf(':'));
				Vector services = ServerRegistrar.getRequestedServices(requestedServices);
				// When nothing matches, the reply falls back to all registered indexers, never to
				// an empty Vector.
				if ( services.isEmpty() == true ) {
					String indexerRequest = ServerRegistrar.createServicesRequest("indexer", "");
					// return all available indexers
					services = ServerRegistrar.getRequestedServices(indexerRequest);
				}
				// Any other command gets no reply; the connection is simply closed.
				commHelper.sendObject(services);
			} else if ( command.equalsIgnoreCase(PING) == true ) {
				// send a simple OK string
				commHelper.sendLine(OK);
			}
		} catch (Exception xcp) {
			// A peer that closes without sending a line leaves command null. The resulting
			// exception is logged here.
			System.out.println("PingService::handleRequest: " + xcp.getMessage());
		}
		
		// Outside the try, so the connection is closed even after a failure.
		commHelper.closeConnection();
	}
	
	public boolean initService() {
		return true;
	}
	
	/**
	 * Returning false keeps this service running whenever a stop is requested.
	 */
	public boolean okToStopService() {
		// never want to stop this one
		return false;
	}
	
	public Serializable requestToService(Serializable request, boolean isLocalRequest) {
		return null;
	}
	
	public void restartService() {}
	
	public String getServiceType() {
		return null;
	}
	
	

}
