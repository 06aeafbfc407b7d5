package edu.cyverix.net.proxy;

import edu.cyverix.exception.GenericXcp;

/**
 * The proxy settings could not be found or used (e.g. automatic detection is not available).
 */
public class ProxyManagerException extends GenericXcp
{
    /**
     * A fixed serialVersionUID keeps serialized instances readable while the fields stay
     * compatible.
     */
    static final long serialVersionUID = 1L;

    public ProxyManagerException(String msg)
    {
        super(msg);
    }

    public ProxyManagerException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
