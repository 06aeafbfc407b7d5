/*
 * Checked exception carrying an optional detail message, with no added state.
 */
package edu.cyverix.utils.logger;

public class NoLevelException extends Exception 
{
    public NoLevelException() {};
    public NoLevelException(String s) { super(s);};

}
