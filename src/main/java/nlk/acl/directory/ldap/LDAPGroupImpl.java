package nlk.acl.directory.ldap;

import java.util.Enumeration;

import nlk.acl.GroupImpl;

import us.quadenia.security.acl.Group;

/**
 * A group found in an LDAP directory: its members are copied from the directory's group, its name
 * is the group's distinguished name and its user id the value of the directory's group attribute.
 */
public class LDAPGroupImpl extends GroupImpl implements LDAPPrincipal
{
    /**
     * The one userId also serves as display id and full name. A null one is refused here.
     */
    public LDAPGroupImpl(Group group, String userId)
    {
        super(group);
        if (userId == null)
            throw new NullPointerException("userId");
        _userId = userId;
    }

    public String getUserId()
    {
        return _userId;
    }

    public String getDisplayUserId()
    {
        return _userId;
    }

    public String getFullName()
    {
        return _userId;
    }

    /**
     * Starts empty and is the live table, so changes made through it stay with the group.
     */
    public nlk.base.ExtHashtable getExtraAttributes()
    {
        return _extraAttributes;
    }

    private String _userId;
    private nlk.base.ExtHashtable _extraAttributes = new nlk.base.ExtHashtable();
    private static final long serialVersionUID = -2218746330911408262L;
}
