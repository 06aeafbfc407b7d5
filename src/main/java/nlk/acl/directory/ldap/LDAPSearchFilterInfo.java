package nlk.acl.directory.ldap;

import java.util.Vector;

import nlk.acl.directory.SearchFilterInfo;

/**
 * The search keys of an LDAP directory: the kind of principal (all, individual or group), the
 * user id and the full name.
 */
public class LDAPSearchFilterInfo extends SearchFilterInfo
{
    /**
     * Keys are added in display order. "all" comes first among the user types.
     */
    public LDAPSearchFilterInfo()
    {
        Vector userTypes = new Vector();
        userTypes.add("all");
        userTypes.add("individual");
        userTypes.add("group");
        addChoiceKey("userType", userTypes);
        addStringKey("userId");
        addStringKey("fullName");
    }

    private static final long serialVersionUID = 4702319856230317419L;
}
