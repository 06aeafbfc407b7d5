/*
 * A GenericXcp raised for access control list errors, with or without a message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class AccessControlListXcp extends GenericXcp {

	public AccessControlListXcp() {
		super();
	}

	public AccessControlListXcp(String errMsg) {
		super(errMsg);
	}
}
