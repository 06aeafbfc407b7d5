/*
 * Holds an LDAP user as an ACL principal: the distinguished name is the principal name, and the
 * user id, full name and extra directory attributes are kept in transient fields. updateHashtable
 * writes those fields into the stored table and updateTransients reads them back under the same
 * three keys. The one-argument constructor taking an LDAPPrincipal is what Transformer.transform
 * finds to turn another LDAPPrincipal implementation into this class.
 */
package nlk.acl.directory.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import nlk.acl.PrincipalImpl;
import nlk.base.ExtHashtable;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * A user of an LDAP directory as kept in ACLs: distinguished name (the principal name), user id,
 * full name and any extra attributes read from the directory.
 */
public class LDAPPrincipalImpl extends PrincipalImpl implements LDAPPrincipal
{
    public LDAPPrincipalImpl(String distinguishedName, String userId)
    {
        this(distinguishedName, userId, "");
    }

    public LDAPPrincipalImpl(String distinguishedName, String userId, String fullName)
    {
        super(distinguishedName, TRANSIENT_VARIABLE_COUNT);
        // A null user id is rejected, but a null full name becomes "", so toString and storage
        // never meet a null name.
        if (userId == null)
            throw new NullPointerException("userId");
        _userId = userId;
        _fullName = (fullName != null) ? fullName : "";
        _extraAttributes = new ExtHashtable();
    }

    public LDAPPrincipalImpl(LDAPPrincipal p)
    {
        this(p.getName(), p.getUserId(), p.getFullName());
        // The extra attributes are copied entry by entry into this object's own new table, so
        // later puts on either table do not reach the other.
        ExtHashtable extra = p.getExtraAttributes();
        if (extra != null)
        {
            for (java.util.Enumeration e = extra.keys(); e.hasMoreElements(); )
            {
                String k = (String) e.nextElement();
                _extraAttributes.put(k, extra.get(k));
            }
        }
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
        return _fullName;
    }

    public ExtHashtable getExtraAttributes()
    {
        return _extraAttributes;
    }

    /**
     * Keeps the given directory attributes as text: one value as it is, several joined by commas.
     */
    public void setExtraAttributes(Attributes attrs) throws NamingException
    {
        // The old table is replaced, not merged: attributes missing from attrs are dropped. For
        // two mail values "a" and "b" the entry is "a,b"; null values are skipped, and byte[]
        // values are decoded as UTF-8.
        ExtHashtable extra = new ExtHashtable();
        if (attrs != null)
        {
            NamingEnumeration all = attrs.getAll();
            while (all.hasMore())
            {
                Attribute a = (Attribute) all.next();
                StringBuilder sb = new StringBuilder();
                NamingEnumeration values = a.getAll();
                while (values.hasMore())
                {
                    Object v = values.next();
                    if (v == null)
                        continue;
                    if (sb.length() > 0)
                        sb.append(',');
                    sb.append(v instanceof byte[] ? new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8) : v.toString());
                }
                extra.put(a.getID(), sb.toString());
            }
        }
        _extraAttributes = extra;
        // Marks the object changed so the new table is written out.
        setModified();
    }

    public String toString()
    {
        // For example "Ann Lee (alee)", or just "alee" when there is no full name.
        return _fullName.length() > 0 ? _fullName + " (" + _userId + ")" : _userId;
    }

    public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
    {
        super.updateTransients();
        try
        {
            _userId = (String) get(USER_ID_KEY);
            _fullName = (String) get(FULL_NAME_KEY);
            _extraAttributes = (ExtHashtable) get(EXTRA_KEY);
        }
        catch (ClassCastException xcp)
        {
            // A stored field of the wrong type means the stored data does not fit this class.
            throw new IncompatibleVersionXcp();
        }
        boolean mismatch = false;
        if (_userId == null) { _userId = ""; mismatch = true; }
        if (_fullName == null) { _fullName = ""; mismatch = true; }
        if (_extraAttributes == null) { _extraAttributes = new ExtHashtable(); mismatch = true; }
        // Missing fields already hold defaults and the object is marked modified before
        // VersionMismatchXcp is thrown.
        if (mismatch)
        {
            setModified();
            throw new VersionMismatchXcp();
        }
    }

    public void updateHashtable()
    {
        super.updateHashtable();
        // These keys must match those read in updateTransients.
        put(USER_ID_KEY, _userId);
        put(FULL_NAME_KEY, _fullName);
        put(EXTRA_KEY, _extraAttributes);
    }

    private transient String _userId;
    private transient String _fullName;
    private transient ExtHashtable _extraAttributes;

    private static final String USER_ID_KEY = "_userId";
    private static final String FULL_NAME_KEY = "_fullName";
    private static final String EXTRA_KEY = "_extraAttributes";
    /**
     * Matches the three transient fields above and is passed to the base constructor.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 3;
    private static final long serialVersionUID = 5521438762617002214L;
}
