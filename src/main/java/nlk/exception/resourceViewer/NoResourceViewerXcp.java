/*
 * Exception type signalling that no resource viewer is available, built either empty or from an
 * error message.
 */
package nlk.exception.resourceViewer;

import edu.cyverix.exception.GenericXcp;

public class NoResourceViewerXcp extends GenericXcp
{
    public NoResourceViewerXcp()
    {
        super();
    }

    public NoResourceViewerXcp(String errMsg)
    {
        super(errMsg);
    }
}
