/*
 * An IOException that keeps its own message and wrapped exception in fields, which getErrMsg and
 * getException return.
 */
package nlk.exception;

import java.io.IOException;

public class BaseIOXcp extends IOException {

    public BaseIOXcp() {
        super();
    }

    /**
     * The text is stored only in _errMsg and is not passed to IOException, so getMessage returns
     * null here.
     */
    public BaseIOXcp(String errMsg) {
        _errMsg = errMsg;
    }
    
    public BaseIOXcp(Exception xcp) {
        _xcp = xcp;
    }

    public BaseIOXcp(String errMsg, Exception xcp) {
        super();
        _errMsg = errMsg;
        _xcp = xcp;
    }

    public Exception getException() {
        return _xcp;
    }
    
    public String getErrMsg() {
        return _errMsg;
    }

    private Exception _xcp;
    private String _errMsg;
}
