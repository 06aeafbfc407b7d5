package us.quadenia.admintool.common;

import edu.cyverix.exception.GenericXcp;

/**
 * An admin tool error with a code (see Constants, for example NO_SETTINGS_WINDOW).
 */
public class AdminXcp extends GenericXcp
{
    public AdminXcp(String errMsg, int code)
    {
        // The superclass takes the code first, the reverse of this constructor's order.
        super(code, errMsg);
    }
}
