package edu.cyverix.utils;

import edu.cyverix.exception.GenericXcp;

/**
 * An XmlProperties file could not be read or written.
 */
public class XmlPropertiesException extends GenericXcp
{
    /**
     * Fixed so that serialized instances stay readable while the fields are unchanged.
     */
    static final long serialVersionUID = 1L;

    public XmlPropertiesException(String msg)
    {
        super(msg);
    }

    public XmlPropertiesException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
