/*
 * Checked exception with an optional detail message and no added state.
 */
package edu.cyverix.utils.logger;

public class NoLoggerException extends Exception 
{
    public NoLoggerException() {};
    public NoLoggerException(String s) { super(s);};

}
