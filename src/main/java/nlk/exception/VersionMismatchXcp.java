/*
 * A GenericXcp raised when versions do not match, with an optional detail message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class VersionMismatchXcp extends GenericXcp {

    public VersionMismatchXcp() {
        super();
    }

    public VersionMismatchXcp(String errMsg) {
        super(errMsg);
    }
}
