/*
 * A GenericXcp raised when a version is incompatible, with an optional detail message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class IncompatibleVersionXcp extends GenericXcp {

    public IncompatibleVersionXcp() {
		super();
    }

    public IncompatibleVersionXcp(String errMsg) {
        super(errMsg);
	}
}
