/*
 * Authenticator that returns a PrincipalImpl for the given user id without looking at the
 * password, and names itself with the standard authentication string.
 */
package nlk.base;

import java.security.Principal;

import nlk.acl.PrincipalImpl;
import nlk.exception.resio.ResioXcp;

public class StandardAuthenticator implements Authenticator
{
	@Override
	public Principal authenticateUser(String userid, String password) throws ResioXcp
	{
		return new PrincipalImpl(userid);
	}

	@Override
	public String getName()
	{
		return Authentication.AUTHENTICATION_STANDARD_STR;
	}
}
