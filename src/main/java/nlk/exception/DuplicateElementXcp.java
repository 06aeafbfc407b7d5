/*
 * A GenericXcp raised when a duplicate element is found, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class DuplicateElementXcp extends GenericXcp {

    public DuplicateElementXcp() {
        super();
    }

    public DuplicateElementXcp(String errMsg) {
        super(errMsg);
    }
}
