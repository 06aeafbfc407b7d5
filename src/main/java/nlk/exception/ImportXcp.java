/*
 * A GenericXcp for failed imports, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class ImportXcp extends GenericXcp {
    public ImportXcp() {
        super();
    }

    public ImportXcp(String errMsg) {
        super(errMsg);
    }
}
