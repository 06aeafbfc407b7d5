/*
 * A GenericXcp for service errors, built from a message, a code with text or a cause, or a cause
 * alone.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class CMapServerXcp extends GenericXcp {
    public CMapServerXcp(String errMsg) {
        super(errMsg);
    }
    
    public CMapServerXcp(int code, String information) {
        super(code, information);
    }
    
    public CMapServerXcp(int code, Throwable t) {
        super(code, t);
    }
    
    public CMapServerXcp(Throwable t) {
        super(t);
    }
    
    /**
     * Codes for the int constructors: 0 and 1 mark an unknown service or function, 2 and 3 a
     * repeated stop or start, and 4 a stop that is not allowed.
     */
    public static final int NO_SUCH_SERVICE = 0;
    public static final int NO_SUCH_FUNCTION = 1;
    public static final int SERVICE_ALREADY_STOPPED = 2;
    public static final int SERVICE_ALREADY_STARTED = 3;

    public static final int STOP_SERVICE_NOT_ALLOWED = 4;
}
