/*
 * Maps each service error code to a fixed English text and joins it with the service information
 * to build the message. The constructor that takes a cause passes only code and cause to the
 * parent, so it keeps the information in its own field; getInformation reads that field first and
 * falls back to the parent's value.
 */
package edu.cyverix.server.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * Failure of a service or of the service protocol, identified by a code; the information is the
 * service name (or, for UNKNOWN_PROTOCOL, the command received). Sent back to clients as a reply
 * object.
 */
public class ServiceXcp extends GenericXcp {

    static final long serialVersionUID = 1L;

    public static final int NO_SUCH_SERVICE = 0;
    public static final int NO_SUCH_FUNCTION = 1;
    public static final int SERVICE_ALREADY_STOPPED = 2;
    public static final int SERVICE_ALREADY_STARTED = 3;
    public static final int STOP_SERVICE_NOT_ALLOWED = 4;
    public static final int REQUEST_TO_SERVICE_FAILED = 5;
    /**
     * No code 6 is defined here; describe turns any undefined code into "Service error " plus the
     * number, so 6 gives "Service error 6".
     */
    public static final int TALK_TO_SERVICE_FAILED = 7;
    public static final int UNKNOWN_PROTOCOL = 8;

    public ServiceXcp(int code, String information) {
        super(code, information);
    }

    /** A failure caused by cause while serving the service information. */
    public ServiceXcp(int code, Throwable cause, String information) {
        super(code, cause);
        _serviceInformation = information;
    }

    public String getInformation() {
        // The field is null unless the three-argument constructor set it, so the two-argument
        // constructor's information comes from the parent.
        return _serviceInformation != null ? _serviceInformation : super.getInformation();
    }

    public String getMessage() {
        String text = describe(getCode());
        String info = getInformation();
        // For NO_SUCH_SERVICE with information "Foo" this gives "No such service: Foo"; with null
        // information it gives only "No such service".
        return info != null ? text + ": " + info : text;
    }

    /**
     * Returns the same text as getMessage, so both report the error alike.
     */
    public String getErrMsg() {
        return getMessage();
    }

    private static String describe(int code) {
        switch (code) {
            case NO_SUCH_SERVICE:
                return "No such service";
            case NO_SUCH_FUNCTION:
                return "No such function";
            case SERVICE_ALREADY_STOPPED:
                return "Service already stopped";
            case SERVICE_ALREADY_STARTED:
                return "Service already started";
            case STOP_SERVICE_NOT_ALLOWED:
                return "Stopping the service is not allowed";
            case REQUEST_TO_SERVICE_FAILED:
                return "Request to service failed";
            case TALK_TO_SERVICE_FAILED:
                return "Talking to service failed";
            case UNKNOWN_PROTOCOL:
                return "Unknown protocol";
            default:
                return "Service error " + code;
        }
    }

    /**
     * Set only by the constructor that takes a cause; may be null.
     */
    private String _serviceInformation;
}
