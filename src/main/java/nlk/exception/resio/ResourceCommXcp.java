package nlk.exception.resio;

/**
 * Communication with the source of a resource failed; information is the resource's URL.
 */
public class ResourceCommXcp extends ResioXcp
{
	public ResourceCommXcp(String url)
	{
		super(COMMUNICATION_FAILURE, url);
	}

	public ResourceCommXcp(String url, Throwable cause)
	{
		// ResioXcpHelper adds the cause's text on a line after the URL's message.
		super(COMMUNICATION_FAILURE, cause, url);
	}

	static final long serialVersionUID = 1L;
}
