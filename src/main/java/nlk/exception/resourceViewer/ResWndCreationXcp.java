/*
 * Exception type built either empty or from an error message, with no state of its own.
 */
package nlk.exception.resourceViewer;

import edu.cyverix.exception.GenericXcp;

public class ResWndCreationXcp extends GenericXcp
{
    public ResWndCreationXcp()
    {
        super();
    }

    public ResWndCreationXcp(String errMsg)
    {
        super(errMsg);
    }
}
