package nlk.acl.directory.ldap;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.spi.InitialContextFactory;

import nlk.acl.directory.SearchFilter;

/**
 * Connecting to an LDAP directory and turning a SearchFilter into an LDAP search filter
 * (RFC 2254). The directory's address is the LDAP URL the settings give
 * (ldap.user.directory.url, or the host and port settings).
 */
public class LDAPHelper
{
    /** The JDK's LDAP provider, used when no context factory is given. */
    public static final String LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    /** The SearchFilter keys whose values are matched against the name attributes. */
    public static final String[] NAME_KEYS = { "userId", "fullName" };

    private LDAPHelper()
    {
    }

    /**
     * A context on the directory at ldapUrl, bound as userDN with password (simple
     * authentication), or anonymously when userDN is null.
     *
     * @param contextFactory makes the context (for SSL or StartTLS connections); the JDK's LDAP
     *        provider when null
     * @param extraContext further environment entries for the context (may be null)
     * @exception AuthenticationException for a named user with an empty password: an LDAP server
     *            takes that as an anonymous bind, which would let anyone in as that user
     */
    public static DirContext bind(String ldapUrl, String userDN, String password,
                                  InitialContextFactory contextFactory, Map<String, String> extraContext)
        throws NamingException
    {
        if (ldapUrl == null)
            throw new NullPointerException("ldapUrl");
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        if (extraContext != null)
            env.putAll(extraContext);
        // Put after extraContext, so these entries override any same-named ones it holds. The
        // factory named here is used even when contextFactory is given.
        env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
        env.put(Context.PROVIDER_URL, ldapUrl);
        if (userDN != null)
        {
            // Refused before any connection is made, so the directory never sees the
            // anonymous-looking bind.
            if (password == null || password.length() == 0)
                throw new AuthenticationException("empty password for " + userDN);
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, userDN);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        else
            env.put(Context.SECURITY_AUTHENTICATION, "none");

        if (contextFactory == null)
            return new InitialDirContext(env);
        // The factory gets the same environment, including the credentials.
        Context ctx = contextFactory.getInitialContext(env);
        if (ctx instanceof DirContext)
        {
            DirContext dctx = (DirContext) ctx;
            // Reading the root entry forces the bind, so wrong credentials fail here rather than
            // at the caller's first search. Anonymous contexts skip the read.
            if (userDN != null)
                // a context whose bind was put off (StartTLS) binds on its first operation
                dctx.getAttributes("", new String[] { "objectClass" });
            return dctx;
        }
        // A context that cannot search is closed before failing, so its connection is not left
        // open.
        if (ctx != null)
            ctx.close();
        throw new NamingException("the context factory made no directory context for " + ldapUrl);
    }

    /**
     * The LDAP filter components for the name values of a search filter ("userId",
     * "fullName"): for each value given, an entry must have it in one of the name attributes
     * ("(|(uid=v)(cn=v)(sn=v))"); the components are to be joined with AND (they are meant to
     * follow "(&(attr=*)" in the caller's filter). A '*' in a value is kept as a wildcard; the
     * other characters special to filters are escaped. "" when the filter names no value.
     */
    public static String toRFC2254FilterString(SearchFilter sf, Set attribs)
    {
        StringBuffer sb = new StringBuffer();
        // Also "" when no attribute is given, because a component needs at least one attribute to
        // match.
        if (sf == null || attribs == null || attribs.isEmpty())
            return "";
        for (int k = 0; k < NAME_KEYS.length; k++)
        {
            Object v = sf.get(NAME_KEYS[k]);
            // Keys that are missing or hold something other than a String are skipped.
            if (!(v instanceof String))
                continue;
            String value = ((String) v).trim();
            // A blank value or a lone "*" would match everything, so it adds no component.
            if (value.length() == 0 || value.equals("*"))
                continue;
            String escaped = escapeKeepingWildcards(value);
            // With attribs {uid, cn} and userId "jo*" the component is "(|(uid=jo*)(cn=jo*))".
            // With attribs {uid} alone it is just "(uid=jo*)". Attribute order follows the Set's
            // iteration.
            if (attribs.size() > 1)
                sb.append("(|");
            for (Iterator it = attribs.iterator(); it.hasNext();)
                sb.append('(').append(it.next()).append('=').append(escaped).append(')');
            if (attribs.size() > 1)
                sb.append(')');
        }
        return sb.toString();
    }

    /** RFC 2254 escaping of '\\', '(', ')' and NUL; '*' stays a wildcard. */
    static String escapeKeepingWildcards(String value)
    {
        // For example "a(b)*" becomes "a\28b\29*". Each escaped character becomes a backslash and
        // two hex digits.
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '\\': sb.append("\\5c"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
