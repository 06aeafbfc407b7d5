/*
 * A GenericXcp that can keep a separate original Exception. getOriginalXcp returns it, and it
 * stays null unless a constructor sets it.
 */
package nlk.exception;

import edu.cyverix.exception.GenericXcp;

public class SerByteArrayDeserializationXcp extends GenericXcp {


    public SerByteArrayDeserializationXcp() {
        super();
    }

    public SerByteArrayDeserializationXcp(String msg) {
        super(msg);
    }

    /**
     * The original exception is stored only in the field and is not passed to the GenericXcp
     * constructor.
     */
    public SerByteArrayDeserializationXcp(Exception originalXcp) {
		_originalXcp = originalXcp;
    }

    public SerByteArrayDeserializationXcp(String msg, Exception originalXcp) {
		super(msg);
		_originalXcp = originalXcp;
    }

    public Exception getOriginalXcp() {
		return _originalXcp;
    }

	private Exception _originalXcp = null;
}
