package nlk.acl.directory;

/**
 * The directory refused the credentials or the operation (invalid credentials, no permission,
 * expired token ...).
 */
public class AccessDeniedXcp extends DirectoryXcp
{
    /**
     * Default message for a refusal that has no more specific reason.
     */
    public AccessDeniedXcp()
    {
        super("access denied");
    }

    public AccessDeniedXcp(String message)
    {
        super(message);
    }

    public AccessDeniedXcp(Throwable cause)
    {
        super(cause);
    }

    private static final long serialVersionUID = -4486203948019620122L;
}
