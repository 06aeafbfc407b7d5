/*
 * A GenericXcp for defrost failures, with an optional message and cause.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class DefrostXcp extends GenericXcp {
    public DefrostXcp() {
        super();
    }
    
    public DefrostXcp(String errMsg) {
        super(errMsg);
    }
    
    /**
     * The cause comes first and the message second, matching the GenericXcp constructor it calls.
     */
    public DefrostXcp(Throwable cause, String errMsg){
    super(cause,errMsg);
    }
}
