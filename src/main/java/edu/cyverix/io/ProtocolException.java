package edu.cyverix.io;

import edu.cyverix.exception.GenericXcp;

public class ProtocolException extends GenericXcp
{
	/**
	 * Fixed so serialized instances stay readable across recompiles.
	 */
	static final long serialVersionUID = 675086808109786293L;
	
	/**
	 * Constructor - Creates a new ProtocolException
	 */
	public ProtocolException()
	{
		super();
	}
	
	/**
	 * Constructor - Creates a new ProtocolException with the given message
	 *
	 * @param msg   Error message
	 */
	public ProtocolException(String msg)
	{
	  // Unlike CommException, there is no constructor that takes a cause.
	  super(msg);
	}
}
