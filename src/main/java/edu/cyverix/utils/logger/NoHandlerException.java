/*
 * Checked exception with an optional detail message, extending Exception directly.
 */
package edu.cyverix.utils.logger;

public class NoHandlerException extends Exception 
{
    public NoHandlerException() {};
    public NoHandlerException(String s) { super(s);};

}
