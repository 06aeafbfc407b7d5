/*
 * Checked exception carrying an optional detail message, extending Exception directly.
 */
package edu.cyverix.utils.logger;

public class ParamsException extends Exception 
{
    public ParamsException() {};
    public ParamsException(String s) { super(s);};
}
