/*
 * A GenericXcp raised when an entry is missing, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class MissingEntryXcp extends GenericXcp {

    public MissingEntryXcp() {
        super();
    }

    public MissingEntryXcp(String errMsg) {
        super(errMsg);
    }
}
