package nlk.exception.resio;

/**
 * A resource could not be used; the message says why.
 */
public class ResourceErrorXcp extends ResioXcp
{
	public ResourceErrorXcp(String errMsg)
	{
		super(GENERAL_ERROR, errMsg);
	}

	public ResourceErrorXcp(String errMsg, Throwable cause)
	{
		// ResioXcpHelper adds the cause's text on a line after errMsg's text.
		super(GENERAL_ERROR, cause, errMsg);
	}

	static final long serialVersionUID = 1L;
}
