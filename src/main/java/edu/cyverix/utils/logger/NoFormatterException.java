/*
 * Checked exception carrying an optional detail message, extending Exception directly.
 */
package edu.cyverix.utils.logger;

public class NoFormatterException extends Exception 
{
    public NoFormatterException() {};
    public NoFormatterException(String s) { super(s);};
}
