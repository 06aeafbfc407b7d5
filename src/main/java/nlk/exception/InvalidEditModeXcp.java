package nlk.exception;

import edu.cyverix.exception.GenericXcp;

/**
 * <code>InvalidEditModeXcp</code> signals an invalid edit mode.
 *
 * @see         edu.cyverix.exception.GenericXcp
 */
public class InvalidEditModeXcp extends GenericXcp {

    /**
     * Constructs an <code>InvalidEditModeXcp</code> with no detail message.
     */
    public InvalidEditModeXcp() {
        super();
    }

    /**
     * Constructs an <code>InvalidEditModeXcp</code> with the specified
     * detail message.
     * @param   errorMessage   the detail message.
     */
    public InvalidEditModeXcp(String errorMessage) {
        super(errorMessage);
    }

    /**
     * Constructs an <code>InvalidEditModeXcp</code> with the specified
     * error code and information.
     * @param   code           the error code.
     * @param   information    the detail message.
     */
    public InvalidEditModeXcp(int code, String information) {
        // This class defines no codes of its own; the caller supplies the value.
        super(code, information);
    }

    /**
     * Constructs an <code>InvalidEditModeXcp</code> with the specified
     * error code and a throwable object.
     * @param   code           the error code.
     * @param   throwable      the throwable object.
     */
    public InvalidEditModeXcp(int code, Throwable throwable) {
        super(code, throwable);
    }

    /**
     * Constructs an <code>InvalidEditModeXcp</code> with the specified
     * throwable object.
     * @param   throwable      the throwable object.
     */
    public InvalidEditModeXcp(Throwable throwable) {
        super(throwable);
    }
}
