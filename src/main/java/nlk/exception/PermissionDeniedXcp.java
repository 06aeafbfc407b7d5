/*
 * A GenericXcp raised when permission is denied, with an optional detail message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class PermissionDeniedXcp extends GenericXcp {
    public PermissionDeniedXcp() {
        super();
    }

    public PermissionDeniedXcp(String errMsg) {
        super(errMsg);
    }
}
