/*
 * A GenericXcp for SQL connection errors, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class SQLConnectionXcp extends GenericXcp {

    public SQLConnectionXcp() {
        super();
    }

    public SQLConnectionXcp(String errMsg) {
        super(errMsg);
    }
}
