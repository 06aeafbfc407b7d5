/*
 * Accepts log messages and discards them, since log has an empty body.
 */
package edu.cyverix.io;

public class ExceptionLog
{
	public static void log (String message)
	{
	}
}
