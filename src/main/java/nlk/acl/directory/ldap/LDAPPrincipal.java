package nlk.acl.directory.ldap;

import java.security.Principal;

import nlk.base.ExtHashtable;

/**
 * A principal found in an LDAP directory. Its name is its distinguished name; the user id is the
 * value of the directory's user attribute.
 */
public interface LDAPPrincipal extends Principal
{
    /** The distinguished name. */
    public String getName();

    /**
     * The value of the directory's user attribute. Implementations here never return null.
     */
    public String getUserId();

    /** The user id to show (the display attribute's value when the directory has one). */
    public String getDisplayUserId();

    /**
     * May be "" when the directory gave none.
     */
    public String getFullName();

    /** Further attributes read from the directory, by attribute id, as text. */
    public ExtHashtable getExtraAttributes();
}
