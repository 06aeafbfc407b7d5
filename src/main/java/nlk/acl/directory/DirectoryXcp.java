package nlk.acl.directory;

import edu.cyverix.exception.GenericXcp;

/**
 * A user directory (e.g. an LDAP server) could not carry out a request.
 */
public class DirectoryXcp extends GenericXcp
{
    /**
     * A directory failure with no message or cause.
     */
    public DirectoryXcp()
    {
        super();
    }

    public DirectoryXcp(String message)
    {
        super(message);
    }

    public DirectoryXcp(Throwable cause)
    {
        super(cause);
    }

    private static final long serialVersionUID = 3150671418322416715L;
}
