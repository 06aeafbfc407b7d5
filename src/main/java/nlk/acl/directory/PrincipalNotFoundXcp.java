package nlk.acl.directory;

/**
 * No principal with the requested name exists in the directory.
 */
public class PrincipalNotFoundXcp extends DirectoryXcp
{
    /**
     * Without a name, getPrincipalName returns null.
     */
    public PrincipalNotFoundXcp()
    {
        super("principal not found");
    }

    /**
     * The name goes into the message and is also kept, so callers can report the missing
     * principal.
     */
    public PrincipalNotFoundXcp(String name)
    {
        super("principal not found: " + name);
        _name = name;
    }

    public String getPrincipalName()
    {
        return _name;
    }

    private String _name;
    private static final long serialVersionUID = 2749906411920114870L;
}
