/*
 * Exception type for a failed external viewer, built empty, from a message, or by wrapping another
 * exception.
 */
package nlk.exception.resourceViewer;

import edu.cyverix.exception.GenericXcp;

public class ExternalViewerFailedXcp extends GenericXcp
{
	public ExternalViewerFailedXcp()
	{
		super();
	}

	public ExternalViewerFailedXcp(String errMsg)
	{
		super(errMsg);
	}

	public ExternalViewerFailedXcp(Exception xcp)
	{
		super(xcp);
	}
}
