package nlk.util.xml;

import java.io.IOException;

/**
 * A concept map could not be written to, or read from, XML.
 */
public class MarshallingException extends IOException
{
	public MarshallingException(String message)
	{
		super(message);
	}

	public MarshallingException(Exception cause)
	{
		// A null cause gives a null message instead of failing on toString.
		super(cause == null ? null : cause.toString(), cause);
	}

	public MarshallingException(String message, Exception cause)
	{
		super(message, cause);
	}

	private static final long serialVersionUID = 1L;
}
