/*
 * A GenericXcp raised for an invalid parameter, with an optional detail message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidParameterXcp extends GenericXcp {
    public InvalidParameterXcp() {
        super();
    }

    public InvalidParameterXcp(String errMsg) {
        super(errMsg);
    }
}
