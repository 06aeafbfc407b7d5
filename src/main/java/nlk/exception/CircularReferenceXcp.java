/*
 * A GenericXcp signalling a circular reference, with an optional detail message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class CircularReferenceXcp extends GenericXcp {

    public CircularReferenceXcp() {
        super();
    }

    public CircularReferenceXcp(String errMsg) {
        super(errMsg);
    }
}
