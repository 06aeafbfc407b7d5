/*
 * A GenericXcp for protocol errors, with an optional detail message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class ProtocolException extends GenericXcp {
    public ProtocolException() {
        super();
    }
    
    public ProtocolException(String msg) {
        super(msg);
    }
}
