package edu.cyverix.exception;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

/**
 * Base of the project's checked exceptions. Besides the message and the cause it carries an
 * integer code (-1 when none was given), an information string that goes with the code (a
 * resource id, a service name, ...) and a table of named values (for example "error.origin",
 * which GenericXcpHelper reads). All of it is serializable, so the exception can travel inside a
 * reply event.
 */
public class GenericXcp extends Exception {

    /**
     * Kept fixed so serialized exceptions carried in replies can still be read back.
     */
    static final long serialVersionUID = 1L;

    /** Code of an exception created without one. */
    public static final int NO_CODE = -1;

    public GenericXcp() {
        super();
        // The printed trace is captured here, after Exception has filled in the stack.
        _stackTrace = getGenericStackTrace(this);
    }

    public GenericXcp(String errMsg) {
        super(errMsg);
        _stackTrace = getGenericStackTrace(this);
    }

    /**
     * Wraps a cause. No message of its own, so a message text built from the chain shows the
     * cause's text once.
     */
    public GenericXcp(Throwable cause) {
        // The cast picks the (String, Throwable) constructor. Throwable(Throwable) would set the
        // message to cause.toString(), and getErrMsg would then never reach the cause's own
        // message.
        super((String) null, cause);
        _stackTrace = getGenericStackTrace(this);
    }

    public GenericXcp(Throwable cause, String errMsg) {
        super(errMsg, cause);
        _stackTrace = getGenericStackTrace(this);
    }

    public GenericXcp(String errMsg, Throwable cause) {
        super(errMsg, cause);
        _stackTrace = getGenericStackTrace(this);
    }

    /**
     * A code with its information, which is also the message.
     */
    public GenericXcp(int code, String information) {
        super(information);
        _code = code;
        _information = information;
        _stackTrace = getGenericStackTrace(this);
    }

    /**
     * A code with the cause that produced it.
     */
    public GenericXcp(int code, Throwable cause) {
        super((String) null, cause);
        _code = code;
        _stackTrace = getGenericStackTrace(this);
    }

    /** Keeps _stackTrace in step with a stack trace set later. */
    public void setStackTrace(StackTraceElement[] stackTrace) {
        super.setStackTrace(stackTrace);
        // Recomputed because the stored text was printed from the old trace.
        _stackTrace = getGenericStackTrace(this);
    }

    /** Keeps _stackTrace in step with a cause set later. */
    public synchronized Throwable initCause(Throwable cause) {
        // Throwable.initCause throws IllegalStateException when a cause was already given,
        // including through the constructors that pass one. So this only updates exceptions made
        // without a cause.
        Throwable t = super.initCause(cause);
        _stackTrace = getGenericStackTrace(this);
        return t;
    }

    public int getCode() {
        return _code;
    }

    public String getInformation() {
        return _information;
    }

    /**
     * The text to show for this exception: the message, or the cause's message when there is
     * none. Subclasses with codes map the code to a text.
     */
    public String getErrMsg() {
        if (getMessage() != null)
            return getMessage();
        if (getCause() != null)
            return getCause().getMessage() != null ? getCause().getMessage() : getCause().toString();
        return null;
    }

    /** Value stored under key, or null. */
    public Object get(String key) {
        return _values == null ? null : _values.get(key);
    }

    /** Stores a value under key; returns the previous one. */
    public Object put(String key, Object value) {
        // The table is created on first put, so exceptions without values carry none. Hashtable
        // rejects null keys and values.
        if (_values == null)
            _values = new Hashtable<String, Object>();
        return _values.put(key, value);
    }

    /**
     * The throwable itself when it already is a GenericXcp, otherwise a GenericXcp wrapping it.
     */
    public static GenericXcp convertToGeneric(Throwable t) {
        if (t instanceof GenericXcp)
            return (GenericXcp) t;
        return new GenericXcp(t);
    }

    /** The printed stack trace of e, as a string. */
    public static String getGenericStackTrace(Throwable e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    public String toString() {
        String s = super.toString();
        // The code is shown only when one was given.
        if (_code != NO_CODE)
            s += " [code " + _code + "]";
        return s;
    }

    /**
     * The printed stack trace (with causes) of this exception, as text, made where it was
     * created. It travels with the exception when it is serialized into a reply.
     */
    public String _stackTrace;

    private int _code = NO_CODE;
    private String _information;
    private Hashtable<String, Object> _values;
}
