/*
 * A GenericXcp for failed freezes, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class FreezeXcp extends GenericXcp {

	public FreezeXcp() {
		super();
	}

	public FreezeXcp(String errMsg) {
		super(errMsg);
	}
}
