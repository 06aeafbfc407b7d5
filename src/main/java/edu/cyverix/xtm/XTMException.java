package edu.cyverix.xtm;

/**
 * An XTM document could not be read, built or written.
 */
public class XTMException extends Exception
{
    static final long serialVersionUID = 1L;

    public XTMException(String msg)
    {
        super(msg);
    }

    /** Wraps the exception that stopped the XTM processing. */
    public XTMException(Throwable cause)
    {
        // The message becomes the cause's toString, as Throwable(Throwable) sets it.
        super(cause);
    }
}
