package edu.cyverix.io;

import edu.cyverix.exception.GenericXcp;

public class CommException extends GenericXcp
{
	/**
	 * Fixed so serialized instances stay readable across recompiles.
	 */
	static final long serialVersionUID = -2678823961240277708L;
	
	/**
	 * Constuctor - Creates a new instance
	 */
	public CommException() 
	{
		super();
	}
	
	/**
	 * Constuctor - Creates a new instance
	 */
	public CommException(String msg) 
	{
		super(msg);
	}
	
	/**
	 * Constructor - Creates a new CommException with the given message 
	 * and the given cause 
	 *
	 * @param msg   Error message
	 * @param cause Exception's cause
	 */
	public CommException(String msg, Throwable cause)
	{
	  // The superclass gets only the message, so the cause is attached afterwards.
	  super(msg);
	  initCause(cause);
	}


}
