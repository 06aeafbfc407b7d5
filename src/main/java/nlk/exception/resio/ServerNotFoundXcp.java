package nlk.exception.resio;

/**
 * The server a resource lives on could not be found.
 */
public class ServerNotFoundXcp extends ResioXcp
{
	public ServerNotFoundXcp()
	{
		// With no id, the information is empty rather than null.
		super(SERVER_NOT_FOUND, "");
	}

	public ServerNotFoundXcp(String serverId)
	{
		super(SERVER_NOT_FOUND, serverId);
	}

	static final long serialVersionUID = 1L;
}
