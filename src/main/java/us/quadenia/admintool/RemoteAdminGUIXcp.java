package us.quadenia.admintool;

import edu.cyverix.exception.GenericXcp;

/**
 * Raised by a RemoteAdminGUI when an action asked of it through executeAction fails or is
 * unknown to it.
 */
public class RemoteAdminGUIXcp extends GenericXcp
{
    public RemoteAdminGUIXcp(String errMsg)
    {
        super(errMsg);
    }

    /**
     * Keeps the underlying error as the cause so its trace stays available.
     */
    public RemoteAdminGUIXcp(String errMsg, Throwable cause)
    {
        super(errMsg, cause);
    }
}
