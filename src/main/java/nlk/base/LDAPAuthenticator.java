/*
 * Authenticates a user id and password by passing them to the UserDirectory given at construction,
 * and turns directory failures into ResioXcp codes. An access denial becomes ACCESS_DENIED, and
 * any other DirectoryXcp is printed to standard output and becomes DIRECTORY_ERROR.
 */
package nlk.base;

import java.security.Principal;

import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.UserDirectory;
import nlk.exception.resio.ResioXcp;

/**
 * LDAP implementation of the nlk.base.Authenticator interface.
 */
public class LDAPAuthenticator implements Authenticator
  {

  /*
   *----------------------------------------------------------------
   * 		INSTANCE DECLARATIONS
   *----------------------------------------------------------------
   */

  /**
   * Construct a LDAPAuthenticator
   *
   * @param userDirectory user directory to provide authentication
   */
  public LDAPAuthenticator(UserDirectory userDirectory)
    {
    super();
    // Rejecting null here means authenticateUser never has to check for a missing directory.
    if (userDirectory == null)
      throw new NullPointerException("userDirectory");
    _userDirectory = userDirectory;
    }
  
  /**
   * @see nlk.base.Authenticator#authenticateUser Authenticator.authenticateUser
   */
  public Principal authenticateUser(String userid,String password)
    throws ResioXcp
    {
    try 
      {
      return _userDirectory.authenticateUser(userid,password);
      }
    catch (AccessDeniedXcp xcp) 
      {
      Throwable cause = xcp;
      // When the denial came from an Authentication.AuthTokenException, that inner exception
      // becomes the cause in place of the wrapper, so callers see the token failure directly.
      if (xcp.getCause() instanceof Authentication.AuthTokenException) 
        {
        cause = xcp.getCause();
        }
      throw new ResioXcp( ResioXcp.ACCESS_DENIED, cause);
      } 
    catch  (DirectoryXcp xcp) 
      {
      // This branch is reached only for directory failures that are not access denials, because
      // the AccessDeniedXcp handler above is tried first.
      System.out.println("There appears to be a problem with the Directory Server.");
      xcp.printStackTrace();
      throw new ResioXcp( ResioXcp.DIRECTORY_ERROR, xcp);
      }
    }

  /**
   * @see nlk.base.Authenticator#getName Authenticator.getName
   */
  public String getName()
    {
    return Authentication.AUTHENTICATION_LDAP_STR;
    }

  private void debugPrintln(String s)
    {
    // Output is printed only while _debug is true, and _debug starts as false.
    if (_debug)
      System.out.println(s);
    }

  /*
  *----------------------------------------------------------------
  *		INSTANCE VARIABLES
  *----------------------------------------------------------------
  */ 
  private UserDirectory _userDirectory;
  private boolean _debug = false;
  }
