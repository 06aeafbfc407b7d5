/*
 * A GenericXcp for communication errors, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class CommException extends GenericXcp {
    public CommException() {
        super();
    }
    
    public CommException(String msg) {
        super(msg);
    }
    
}
