package nlk.acl.directory;

import java.util.Hashtable;

/**
 * The values a user entered to search a directory for principals, by search key (for example
 * "userType" = all/individual/group, "userId", "fullName"). Sent to the server as is.
 */
public class SearchFilter extends Hashtable
{
    public SearchFilter()
    {
        super();
    }

    /**
     * These String-typed overloads sit beside Hashtable's own put and get. As in any Hashtable, a
     * null key or value throws NullPointerException.
     */
    public Object put(String key, String value)
    {
        return super.put(key, value);
    }

    public Object get(String key)
    {
        return super.get(key);
    }

    public boolean containsKey(String key)
    {
        return super.containsKey(key);
    }

    private static final long serialVersionUID = 6710473082193478106L;
}
