/*
 * A GenericXcp for a failed clone, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class CloneXcp extends GenericXcp {

    public CloneXcp() {
        super();
    }

    public CloneXcp(String errMsg) {
        super(errMsg);
    }
}
