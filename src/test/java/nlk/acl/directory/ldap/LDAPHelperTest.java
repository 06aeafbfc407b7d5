/*
 * Checks LDAPHelper in two ways: how it turns a SearchFilter into an RFC 2254 filter string, and
 * that a bind as a named user with an empty password is refused.
 */
package nlk.acl.directory.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.AuthenticationException;

import org.junit.Test;

import nlk.acl.directory.SearchFilter;

public class LDAPHelperTest
{
    @Test
    public void searchFilterBecomesAnRfc2254Filter()
    {
        Set<String> attrs = new LinkedHashSet<String>();
        attrs.add("uid");
        attrs.add("cn");
        SearchFilter sf = new SearchFilter();
        sf.put("userType", "individual");
        sf.put("userId", "jo*");
        sf.put("fullName", "Smith (IT)");
        // Each searched value becomes an OR over the given attributes, in their set order uid then
        // cn. The parentheses in "Smith (IT)" are escaped as \28 and \29, while the wildcard in
        // "jo*" is kept. userType adds no term to the string.
        assertEquals("(|(uid=jo*)(cn=jo*))(|(uid=Smith \\28IT\\29)(cn=Smith \\28IT\\29))",
                     LDAPHelper.toRFC2254FilterString(sf, attrs));
        // A filter with no entries gives the empty string.
        assertEquals("", LDAPHelper.toRFC2254FilterString(new SearchFilter(), attrs));
    }

    @Test
    public void namedUserWithoutPasswordIsNotBoundAnonymously() throws Exception
    {
        try
        {
            // Nothing is expected to listen on port 1, so the AuthenticationException has to come
            // from LDAPHelper's own check of the empty password.
            LDAPHelper.bind("ldap://127.0.0.1:1", "uid=alice,ou=people", "", null, null);
            fail("an empty password must not bind");
        }
        catch (AuthenticationException expected)
        {
        }
    }
}
