/*
 * A GenericXcp raised when passwords do not match, with an optional detail message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class PasswordMissmatchXcp extends GenericXcp {
    public PasswordMissmatchXcp() {
        super();
    }

    public PasswordMissmatchXcp(String errMsg) {
        super(errMsg);
    }
}
