/*
 * A GenericXcp raised when an essential field is missing, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class EssentialFieldMissingXcp extends GenericXcp {

    public EssentialFieldMissingXcp() {
        super();
    }

    public EssentialFieldMissingXcp(String errMsg) {
        super(errMsg);
    }
}
