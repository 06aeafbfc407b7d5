package nlk.exception.resio;

/**
 * No resource has the id asked for.
 */
public class ResourceIdNotFoundXcp extends ResioXcp
{
	public ResourceIdNotFoundXcp()
	{
		// With no id, the information is empty rather than null.
		super(RESOURCE_ID_NOT_FOUND, "");
	}

	public ResourceIdNotFoundXcp(String resourceId)
	{
		super(RESOURCE_ID_NOT_FOUND, resourceId);
	}

	static final long serialVersionUID = 1L;
}
