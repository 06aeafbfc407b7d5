/*
 * A GenericXcp for failed exports, with an optional message.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class ExportXcp extends GenericXcp {
    public ExportXcp() {
        super();
    }

    public ExportXcp(String errMsg) {
        super(errMsg);
    }
}
