package edu.cyverix.utils.logger;

/**
 * Thrown when the logging system (LogAdmin) cannot be started or is started twice.
 */
public class InitializationException extends Exception
{
    public InitializationException() {}
    public InitializationException(String s) { super(s); }
    /**
     * The cause form keeps the failure that stopped logging from starting.
     */
    public InitializationException(String s, Throwable cause) { super(s, cause); }
}
