package nlk.exception.resourceViewer;

import edu.cyverix.exception.GenericXcp;

/**
 * Signals that the attempt to use a viewer to view a resource failed.
 */

public class ResourceViewerFailedXcp extends GenericXcp
{
	public ResourceViewerFailedXcp()
	{
		super();
	}

	public ResourceViewerFailedXcp(String errMsg)
	{
		super(errMsg);
	}

	/**
	 * Lets a lower-level Exception be reported as this type.
	 */
	public ResourceViewerFailedXcp(Exception xcp)
	{
		super(xcp);
	}
}
