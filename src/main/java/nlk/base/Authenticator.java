package nlk.base;

import java.security.Principal;

import nlk.exception.resio.ResioXcp;

/**
 * One way of checking a user's credentials (the server's own accounts, an LDAP directory...).
 */
public interface Authenticator
{
	/**
	 * @return the principal the credentials identify
	 * @throws ResioXcp (code 55) if they are refused, or another code if checking failed
	 */
	Principal authenticateUser(String userid, String password) throws ResioXcp;

	/** The name of this kind of authentication. */
	String getName();
}
