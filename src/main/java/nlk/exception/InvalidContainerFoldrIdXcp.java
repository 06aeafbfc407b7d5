/*
 * A GenericXcp raised for an invalid container folder id, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class InvalidContainerFoldrIdXcp extends GenericXcp {

	public InvalidContainerFoldrIdXcp() {
		super();
	}

	public InvalidContainerFoldrIdXcp(String errMsg) {
		super(errMsg);
	}
}
