package edu.cyverix.server;

import edu.cyverix.io.CommHelper;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A service run by a ServiceManager. ServiceManager.loadServices creates every class named
 * "...Service" whose direct superclass is this one through its no-argument constructor, then
 * calls initService. ConnManager hands it requests: requestToService for a request/reply
 * exchange, handleRequest for a connection the service takes over.
 */
public abstract class Service {

    /** Name requests use to reach the service; null keeps it out of the running services. */
    public abstract String getServiceName();

    /** Type under which the service is registered with location protocols; null for none. */
    public abstract String getServiceType();

    /** Attributes registered with the service type; may be null. */
    public abstract Hashtable getAttributes();

    /** Starts the service; false when it could not start. */
    public abstract boolean initService();

    /** Starts again a service that ServiceManager.stopService stopped. */
    public abstract void restartService();

    /** Whether ServiceManager.stopService may stop the service now. */
    public abstract boolean okToStopService();

    /**
     * Handles one request and returns the reply sent back to the client.
     *
     * @param isLocalRequest true when the request comes from inside the server, not a connection
     */
    public abstract Serializable requestToService(Serializable request, boolean isLocalRequest);

    /**
     * Takes over a connection that asked to talk to this service; the service speaks its own
     * protocol over it and closes it when done.
     */
    public abstract void handleRequest(CommHelper commHelper, boolean isLocalRequest);
}
