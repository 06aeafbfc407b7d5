package nlk.base;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import nlk.acl.PrincipalImpl;
import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.PrincipalNotFoundXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.acl.directory.ldap.LDAPPrincipalImpl;
import nlk.acl.directory.ldap.LDAPUserDirectory;
import nlk.exception.PermissionDeniedXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.JWTManager;
import nlk.resio.ProjectManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.quadenia.net.ssl.CustomHostnameVerifier;
import us.quadenia.net.ssl.CustomSSLSocketFactory;

///////////////////////////////////////////////////////////////////////////////
//
// A class which authenticates users and ensures proper permissions for 
// operations on files/directories in a user hierachy.
//
///////////////////////////////////////////////////////////////////////////////
public class Authentication 
{

  private static String _ldapUserDirectoryCreateUserAttr = null;
  private static String _ldapUserDirectoryCreateBaseDN = null;   
  private static String [] _createUserObjectClasses = new String [0];
  private static String _ldapUserDirectoryDisplayUserAttr = null;
  private static StandardAuthenticator _standardAuthenticator = new StandardAuthenticator();
  private static Vector _authenticators = new Vector();

  public static LDAPUserDirectory _ud = null;

  private static String _ldapUserDirectoryAddress = null;
  //
  // The set of enabled authentication modes
  //
  private static transient BitSet _bitset = new BitSet();
  
  public static String _ldapUserDirectoryURL = null;
  public static String _ldapUserDirectoryIP = null;
  public static int 	_ldapUserDirectoryPort;
  public static String  _ldapUserDirectoryPortStr = null;
  public static String _ldapUserDirectoryUserAttr = null;
  public static String _ldapUserDirectoryGroupAttr = null;
  public static String _ldapUserDirectoryGroupsBaseDN = null;
  public static String _ldapUserDirectoryUsersBaseDN = null;
  public static String _ldapUserDirectoryMaxResults = null;
  public static String _ldapUserDirectoryConnectionMode = null;
  public static String _ldapUserDirectoryKeystore = null;
  public static String _ldapUserDirectoryKeystorePassword = null;
  public static String _ldapUserDirectoryCaCert = null;
  public static String _ldapUserDirectoryAuthId = null;
  public static String _ldapUserDirectoryAuthPwd = null;
  public static boolean _ldapUserDirectoryEnableCreateUsers = false;
  public static String _confirmEmailUrlPrefix = null;
  public static String _confirmNewEmailSuffix = null;
  public static String _confirmModifyEmailSuffix = null;


  
  //
  // Authentication modes, selected through the user.authentication
  // system property.
  //
  public static transient int AUTHENTICATION_STANDARD = 0;
  public static transient int AUTHENTICATION_LDAP = 1;
  public static transient int AUTHENTICATION_DEFAULT = AUTHENTICATION_STANDARD;
  public static transient String AUTHENTICATION_STANDARD_STR = "authentication.standard";

  public static transient String AUTHENTICATION_LDAP_STR = "authentication.ldap";
  
  public static transient String LDAP_USER_DIRECTORY_IP_KEY = "ldap.user.directory.ip";
  public static transient String LDAP_USER_DIRECTORY_URL_KEY = "ldap.user.directory.url";
  
  public static transient String LDAP_USER_DIRECTORY_PORT_KEY = "ldap.user.directory.port";
  	
  public static transient String USER_AUTHENTICATION_KEY = "user.authentication";
  public static transient String LDAP_USER_DIRECTORY_USERS_BASE_DN_KEY = "ldap.user.directory.usersBaseDN";
  public static transient String LDAP_USER_DIRECTORY_GROUPS_BASE_DN_KEY = "ldap.user.directory.groupsBaseDN";
  public static transient String LDAP_USER_DIRECTORY_USER_ATTR_KEY = "ldap.user.directory.userAttr";
  public static transient String LDAP_USER_DIRECTORY_GROUP_ATTR_KEY = "ldap.user.directory.groupAttr";
  public static transient String LDAP_USER_DIRECTORY_MAX_RESULTS_KEY = "ldap.user.directory.maxResults";
  public static transient String LDAP_USER_DIRECTORY_CONNECTION_MODE_KEY = "ldap.user.directory.connection.mode";

  public static final String DEFAULT_CONFIRM_NEW_EMAIL_SUFFIX = "/validate/new";
  public static final String DEFAULT_CONFIRM_MODIFY_EMAIL_SUFFIX = "/validate/update";
  
  
	static 
	{

	    
	    System.out.println("Project static initializer: Checking for command line property of the form:\n" + 
			   "   -D" + USER_AUTHENTICATION_KEY + "=" +  AUTHENTICATION_LDAP_STR + "\n" +
			   "   -D" + USER_AUTHENTICATION_KEY + "=" +  AUTHENTICATION_STANDARD_STR + "\n" +
			   "   -D" + USER_AUTHENTICATION_KEY + "=" +  AUTHENTICATION_STANDARD_STR + "," + AUTHENTICATION_LDAP_STR + "\n" +
			   "   etc.");
	    final String mode = System.getProperties().getProperty(USER_AUTHENTICATION_KEY);
	    System.out.println("System.getProperties().getProperty (\"" + USER_AUTHENTICATION_KEY + "\") " + 
			   "returned " + mode);
	    // Mode matching uses substring search, so any value that contains "authentication.ldap"
	    // enables LDAP, whatever separators or other text surround it.
	    if (mode != null && !mode.equals("")) {
		// Several modes may be given at once, so each one is checked separately.
		if (mode.indexOf(AUTHENTICATION_STANDARD_STR) >= 0) {
		    System.out.println("Static initializer setting " + USER_AUTHENTICATION_KEY + " to " + 
				       modeString(AUTHENTICATION_STANDARD));
		    _bitset.set(AUTHENTICATION_STANDARD);
		}
		if (mode.indexOf(AUTHENTICATION_LDAP_STR) >= 0) {
		    System.out.println("Static initializer setting " + USER_AUTHENTICATION_KEY + " to " + 
				       modeString(AUTHENTICATION_LDAP));
		    _bitset.set(AUTHENTICATION_LDAP);
		}
	    }
	    
	    // LDAP server url, or else an ip address and an optional port
	    _ldapUserDirectoryURL = System.getProperties().getProperty(LDAP_USER_DIRECTORY_URL_KEY);
	    _ldapUserDirectoryIP = System.getProperties().getProperty(LDAP_USER_DIRECTORY_IP_KEY);
	    // The port default of 389 is used only when no URL is given. When ldap.user.directory.url
	    // is set, the ip and port values are ignored.
	    _ldapUserDirectoryPortStr = System.getProperties().getProperty(LDAP_USER_DIRECTORY_PORT_KEY, "389");
	    
	    _ldapUserDirectoryUsersBaseDN = System.getProperties().getProperty(LDAP_USER_DIRECTORY_USERS_BASE_DN_KEY);
	    _ldapUserDirectoryGroupsBaseDN = System.getProperties().getProperty(LDAP_USER_DIRECTORY_GROUPS_BASE_DN_KEY);
	    _ldapUserDirectoryUserAttr = System.getProperties().getProperty(LDAP_USER_DIRECTORY_USER_ATTR_KEY, "uid");
	    _ldapUserDirectoryGroupAttr = System.getProperties().getProperty(LDAP_USER_DIRECTORY_GROUP_ATTR_KEY, "cn");
	    _ldapUserDirectoryMaxResults = System.getProperties().getProperty(LDAP_USER_DIRECTORY_MAX_RESULTS_KEY, "500");
	    
	    _ldapUserDirectoryConnectionMode = System.getProperties().getProperty(LDAP_USER_DIRECTORY_CONNECTION_MODE_KEY, "normal");	    
	    _ldapUserDirectoryKeystore = System.getProperties().getProperty("pki.keystore");
	    _ldapUserDirectoryKeystorePassword = System.getProperties().getProperty("pki.keystore.password");
	    _ldapUserDirectoryCaCert = System.getProperties().getProperty("pki.ca.certificate");


	    // user creation via LDAP - disabled by default
	    System.getProperties();
		_ldapUserDirectoryEnableCreateUsers = Boolean.getBoolean("ldap.user.directory.createUsers.enable");

	    _ldapUserDirectoryAuthId = System.getProperties().getProperty("ldap.user.directory.authUserDN");
	    _ldapUserDirectoryAuthPwd = System.getProperties().getProperty("ldap.user.directory.authUserPwd");
	    _ldapUserDirectoryDisplayUserAttr = System.getProperties().getProperty("ldap.user.directory.displayUserAttr");
	    _ldapUserDirectoryCreateUserAttr = System.getProperties().getProperty("ldap.user.directory.createUsers.userAttr");
	    _ldapUserDirectoryCreateBaseDN = System.getProperties().getProperty("ldap.user.directory.createUsers.usersBaseDN");
	    _confirmEmailUrlPrefix = System.getProperties().getProperty("cloud.confirmEmail.urlPrefix");
	    _confirmNewEmailSuffix = System.getProperties().getProperty("cloud.confirmEmail.newSuffix", DEFAULT_CONFIRM_NEW_EMAIL_SUFFIX);
	    _confirmModifyEmailSuffix = System.getProperties().getProperty("cloud.confirmEmail.modifySuffix", DEFAULT_CONFIRM_MODIFY_EMAIL_SUFFIX);

	    
	    final String ldapUserDirectoryCreateUserObjectClasses =
		System.getProperties().getProperty("ldap.user.directory.createUsers.objectClasses");

	    final HashMap<String, String> ldapExtraContext = new HashMap<String, String>();	    
	    // Configure the ldap directory client connection from all startup params
	    // starting with "com.sun.jndi.ldap." (except the connection pool ones).
	    for (String key : System.getProperties().stringPropertyNames()) {
		if (key.startsWith("com.sun.jndi.ldap.") && 
				!key.startsWith("com.sun.jndi.ldap.connect.pool.")) {	    
		    ldapExtraContext.put(key, System.getProperty(key));
	    	}
	    }

	    // An empty, missing or unrecognised user.authentication value falls back to standard
	    // authentication, so at least one mode is always enabled after this block.
	    if (_bitset.cardinality() == 0) {
		System.out.println("Since " + mode + " is not a valid value, we will set " + 
				   USER_AUTHENTICATION_KEY + " to the default value of " + modeString(AUTHENTICATION_DEFAULT));
		_bitset.set(AUTHENTICATION_DEFAULT);
	    }

	    // Build the authenticators for the enabled modes.
	    if (modeSupported(AUTHENTICATION_STANDARD)) {
		_authenticators.addElement(_standardAuthenticator);
	    }

	    if (modeSupported(AUTHENTICATION_LDAP)) {
		
		// Determine if the url has been specified.
		if (_ldapUserDirectoryURL == null && _ldapUserDirectoryIP == null) {
		    System.out.println("Cannot start LDAP authentication because the field " + 
				       LDAP_USER_DIRECTORY_URL_KEY + " was not specified.");
		} else if (_ldapUserDirectoryUsersBaseDN == null) {
		    System.out.println("Cannot start LDAP authentication because the field " + 
				       LDAP_USER_DIRECTORY_USERS_BASE_DN_KEY + " was not specified.");
		} else {
		    // Attributes that we want to retrieve.
		    HashSet<String> extraAttribs = null;
		    
                    extraAttribs = new HashSet<String>();
	 	    extraAttribs.add("givenName");
		    extraAttribs.add("sn");
		    extraAttribs.add("cn");
		    extraAttribs.add("mail");
		    extraAttribs.add("o");
		    extraAttribs.add("activated");
		    extraAttribs.add("socialLoginOrigin");

		    // The URL takes precedence over ip and port when both are set.
		    if (_ldapUserDirectoryURL != null) {

		    	System.out.println("The CmapServer will attempt to authenticate LDAP users at " + _ldapUserDirectoryURL);
		    	
		    	_ud = new LDAPUserDirectory(_ldapUserDirectoryURL, _ldapUserDirectoryConnectionMode, 
				    _ldapUserDirectoryKeystore, _ldapUserDirectoryKeystorePassword,
				    _ldapUserDirectoryCaCert,
				    _ldapUserDirectoryUsersBaseDN, _ldapUserDirectoryGroupsBaseDN, 2, 
				    _ldapUserDirectoryUserAttr, _ldapUserDirectoryGroupAttr, 
				    Integer.parseInt(_ldapUserDirectoryMaxResults),               
				    _ldapUserDirectoryCreateUserAttr, _ldapUserDirectoryCreateBaseDN, extraAttribs, _ldapUserDirectoryDisplayUserAttr,
				    ldapExtraContext
				    );

		    } else {
		    	// Integer.valueOf throws on a non-numeric port string. Like maxResults, this
		    	// aborts the static initializer.
		    	_ldapUserDirectoryPort = Integer.valueOf(_ldapUserDirectoryPortStr);
				System.out.println("The CmapServer will attempt to authenticate LDAP users at ip address " + _ldapUserDirectoryIP + " on port " + _ldapUserDirectoryPort);
		    	
				_ud = new LDAPUserDirectory(_ldapUserDirectoryIP, _ldapUserDirectoryPort, _ldapUserDirectoryConnectionMode, _ldapUserDirectoryKeystore, 
						_ldapUserDirectoryKeystorePassword, _ldapUserDirectoryCaCert,
						_ldapUserDirectoryUsersBaseDN, _ldapUserDirectoryGroupsBaseDN, 2, 
						_ldapUserDirectoryUserAttr, _ldapUserDirectoryGroupAttr, Integer.parseInt(_ldapUserDirectoryMaxResults),               
						_ldapUserDirectoryCreateUserAttr, _ldapUserDirectoryCreateBaseDN, extraAttribs, _ldapUserDirectoryDisplayUserAttr,
						ldapExtraContext
					);
		    }
		    
		    System.out.println("The LDAPUserDirectory object is " + _ud);
		    _authenticators.addElement(new LDAPAuthenticator(_ud));
		}

		// User creation stays enabled only if all of the following are non-blank: the admin DN and
		// password, the creation user attribute, the confirmation URL prefix and the object class
		// list. Each missing item logs its own message.
		if (_ldapUserDirectoryEnableCreateUsers) {
		    // validate user creation parameters
		    if (_ldapUserDirectoryAuthId == null || _ldapUserDirectoryAuthId.trim().length() == 0) {
			System.out.println("LDAP user creation is disabled because the field ldap.user.directory.authUserDN was not specified.");
			_ldapUserDirectoryEnableCreateUsers = false;
		    }
		    if (_ldapUserDirectoryAuthPwd == null || _ldapUserDirectoryAuthPwd.trim().length() == 0) {
			System.out.println("LDAP user creation is disabled because the field ldap.user.directory.authUserPwd was not specified.");
			_ldapUserDirectoryEnableCreateUsers = false;
		    }
		    if (_ldapUserDirectoryCreateUserAttr == null || _ldapUserDirectoryCreateUserAttr.trim().length() == 0) {
			System.out.println("LDAP user creation is disabled because the field ldap.user.directory.createUsers.userAttr was not specified.");
			_ldapUserDirectoryEnableCreateUsers = false;
		    }
		    if (_confirmEmailUrlPrefix == null || _confirmEmailUrlPrefix.trim().length() == 0) {
			System.out.println("LDAP user creation is disabled because the field cloud.confirmEmail.urlPrefix was not specified.");
			_ldapUserDirectoryEnableCreateUsers = false;
		    }
		    if (ldapUserDirectoryCreateUserObjectClasses == null || ldapUserDirectoryCreateUserObjectClasses.trim().length() == 0) {
			System.out.println("LDAP user creation is disabled because the field "
					   + "ldap.user.directory.createUsers.objectClasses was not specified.");
			_ldapUserDirectoryEnableCreateUsers = false;
		    } else {
			// The object class list is comma separated, for example "top,person" yields two
			// classes. The entries are trimmed later, when the objectClass attribute is built.
			_createUserObjectClasses = ldapUserDirectoryCreateUserObjectClasses.split(",");
		    }


		}
		
	    }
	    
	    // These maps are assigned at the end of the static block. The final field _authTokens can
	    // only be set once, and it has to be set here.
	    // Synchronized, since request threads create and check tokens at the same time.
	    _authTokens = Collections.synchronizedMap(new HashMap());
	    _uidsPwds = new Hashtable();
	}

  
  private static final Map<String, AuthenticationToken> _authTokens;

  private static Hashtable _uidsPwds;  // maps a key to a set of user IDs and Pwds

  public static void init () {};

  /**
   * This is true only when exactly one mode is enabled and it is the one given.
   */
  public static boolean onlyModeSupported (int mode) 
    {
      return (_bitset.cardinality() == 1 && modeSupported(mode));
    }

  public static boolean onlyModeSupported (String modeStr) 
    {
      // The string variant matches modeStr as a substring of the enabled-modes list, so a partial
      // name such as "ldap" also matches.
      return (_bitset.cardinality() == 1 && 
	      modeSupported(getModesAsString(), modeStr));
    }

  public static boolean modeSupported (int mode) 
    {
      return _bitset.get(mode);
    }

  public static boolean modeSupported (String stringSet, String modeStr) 
    {
      if (stringSet == null) {
	throw new NullPointerException("stringSet");
      }
      if (modeStr == null) {
	throw new NullPointerException("modeStr");
      }
      // This is a plain substring test on a comma-joined list; it does not split the list into
      // separate entries.
      if (stringSet.indexOf(modeStr) >= 0) {
	return true;
      } else {
	return false;
      }
    }

  public static void includeMode (int mode) 
    {
      _bitset.set(mode);
    }

  public static String modeString (int mode)
    {
      if (mode == AUTHENTICATION_STANDARD) {
	return AUTHENTICATION_STANDARD_STR;
      } else if (mode == AUTHENTICATION_LDAP) { 
	return AUTHENTICATION_LDAP_STR;
      } else {
	// Unknown mode numbers map to an empty string.
	return "";
      }
    }

  /**
   * The output lists standard first, then ldap, joined by a comma, for example
   * "authentication.standard,authentication.ldap".
   */
  public static String getModesAsString () 
    {
      StringBuffer sbuf = new StringBuffer();
      if (modeSupported(AUTHENTICATION_STANDARD)) {
	if (sbuf.length() > 0) {
	  sbuf.append(",");
	}
	sbuf.append(AUTHENTICATION_STANDARD_STR);
      }
      if (modeSupported(AUTHENTICATION_LDAP)) {
	if (sbuf.length() > 0) {
	  sbuf.append(",");
	}
	sbuf.append(AUTHENTICATION_LDAP_STR);
      }
      return sbuf.toString();
    }


  public static Vector getEnabledAuthenticators ()
    {
      // A shallow copy is returned, so callers can change the list without affecting the enabled
      // authenticators. The authenticator objects themselves are shared.
      return (Vector) _authenticators.clone();
    }

  public static StandardAuthenticator getStandardAuthenticator ()
    {
      return _standardAuthenticator;
    }
 
  /**
   * Base exception class for authentication token errors. This will be a
   * subclass of {@link PermissionDeniedXcp}.
   *
   */
  public static class AuthTokenException extends PermissionDeniedXcp 
    {
      public AuthTokenException (String message)
	{
	  super(message);
	}
    } 

  /**
   * Raised when an attempt is made to access an authentication token which
   * does not exist.
   *
   */
  public static class AuthTokenNotFoundException extends AuthTokenException 
    {
      public AuthTokenNotFoundException (String message)
	{
	  super(message);
	}
    } 

  /** 
   * Raised when an attempt is made to access an authentication token which
   * has expired. This will be a subclass of {@link AuthTokenException}.
   *
   */
  public static class AuthTokenExpiredException extends AuthTokenException
    {
      public AuthTokenExpiredException (String message) 
	{
	  super(message);
	}
    }

  public static final class ValidatedAuthToken
  {
      private final Principal user;
      private final List<String> folderPerms;
      private final ObjectId folderId;
      
      public ValidatedAuthToken (Principal p, ObjectId folderId, List<String> folderPerms) 
      {
          this.user = p;
          this.folderId = folderId;
          this.folderPerms = folderPerms;
      }
      
      public Principal getPrincipal () 
      {
          return user;
      }
      
      public ObjectId getFolderId () 
      {
          return folderId;
      }
      
      public List<String> getFolderPerms ()
      {
          return folderPerms;
      }
      
  }
  
  /**
   * Validate an authentication token for a given folder.
   * This check is done by checking if a token exists, if it has expired, and if it is valid
   * for a given folder.
   *      
   * @param tokenId Authentication token
   * @param folderId ObjectId of the folder for which to check validity
   * @return ValidatedAuthToken A valid authentication token object or throw exception
   * @throws AuthTokenException 
   */
  public static ValidatedAuthToken validateAuthenticationToken (
      AuthenticationTokenId tokenId, ObjectId folderId)
      throws AuthTokenException {

        String tokenType = tokenId.getType();
        String tokenIdStr = tokenId.toString();
        List<String> folderPerms = null;
        
        // A "jwt" token never touches the in-memory token map. It is handed entirely to
        // JWTManager, and if no manager instance exists this method returns null rather than
        // throwing, so callers must treat null as "not validated".
        if ("jwt".equals(tokenType)) {
            JWTManager myJWTManager = JWTManager.getInstance();
            if (myJWTManager == null) {
                return null;
            } else {
                return myJWTManager.validateJWTForFolder(tokenIdStr, folderId);
            }
        }
        
	// Plain tokens are looked up by their UUID string. An unknown id raises
	// AuthTokenNotFoundException, and an expired token is removed from the map before
	// AuthTokenExpiredException is thrown, so a later call with the same id reports "not found"
	// instead of "expired".
	AuthenticationToken token = _authTokens.get(
                tokenIdStr);       
        if (token == null) {
            throw new AuthTokenNotFoundException(tokenIdStr);
        } else if (token.isExpired()) {
            _authTokens.remove(tokenIdStr);
            throw new AuthTokenExpiredException(tokenId.toString());
        }
        // A failing child folder lookup is only logged; the token is then
        // valid for its own folder only.
        if (token.getFolderId() != null) {

        	final String m = "token " + tokenIdStr + " is not valid for folder " +  folderId;
            boolean isChildFolder = false;

        	// If the child-folder lookup throws, isChildFolder stays false. The token then passes
        	// only when the requested folder equals the token's own folder.
        	try {
        		isChildFolder = ProjectManager.isChildFolder(token.getFolderId(), folderId);
        	} catch (ResioXcp rxcp) {
        		rxcp.printStackTrace();
        	}
            // Access is granted when the requested folder is the token's folder or a child of it.
            // A token created with a null folder skips this check and is accepted for any folder.
            if (! token.getFolderId().equals(folderId) && 
            		isChildFolder == false) {
        		throw new AuthTokenException(m);
            }
        }
	// The folder permission list is always null for plain tokens; only the JWT path can supply
	// permissions.
	return new ValidatedAuthToken(token.getPrincipal(), folderId, null);
    }

  /**
   * Create a new {@link AuthenticationToken} for a given user and folder.
   * 
   * @param p User principal
   * @param folderId ObjectId of the folder the token will be valid for
   * @return AuthenticationToken
   */
  public static AuthenticationToken createAuthenticationToken (Principal p, ObjectId folderId) 
    {
	final AuthenticationToken token = new AuthenticationToken(p, folderId);
	// Tokens are never removed here. Only a validation attempt on an expired token evicts it, so
	// tokens that are never checked again stay in the map.
	_authTokens.put(token.getId().toString(), token);
	return token;
    } 
  
  // The token type is an empty string when it is not known.
  
  public static class AuthenticationTokenId 
    {
      private final String _id;
      private final String _tokenType;
      
      /**
       * Generated ids are random UUID strings, and the token type is the empty string.
       */
      public AuthenticationTokenId () 
	{
	  _id = java.util.UUID.randomUUID().toString();
	  _tokenType = "";  
	}  

      public AuthenticationTokenId (String id, String tokenType) 
	{
	  _id = id;
	  _tokenType = tokenType;
	} 

      public String toString ()
	{
	  return _id;
	}
      
      public String getType () {
      	return _tokenType;
      }

    } 

  public static class AuthenticationToken 
    {
      private final Principal _principal;
      private final ObjectId _folderId;
      private final AuthenticationTokenId _id;
      private final long _creationTime;
      /**
       * The default period is 24 * 60 * 60 * 1000 = 86,400,000 ms. The product fits in an int
       * before widening to long.
       */
      private long _validityPeriod = 24*60*60*1000; // 1 day in milliseconds
      
      public AuthenticationToken (Principal p, ObjectId folderId) 
	{
	  _id = new AuthenticationTokenId();
	  _principal = p;
	  _folderId = folderId;
	  _creationTime = System.currentTimeMillis();
	} 

      public long getValidityPeriod ()
	{
	  return _validityPeriod;
	}

      public void setValidityPeriod (long length) 
	{
	  _validityPeriod = length;
	}
       
        
      public AuthenticationTokenId getId ()
	{
	  return _id;
	}
      
      public ObjectId getFolderId ()  
	{
	  return _folderId;
	}
      
      public Principal getPrincipal () 
	{
	  return _principal;
	}
      
      public boolean isExpired() 
	{
	  // Expiry is strict: a token is still valid at exactly _validityPeriod milliseconds after
	  // creation. With the default 86,400,000 ms, a token made at time T expires at T + 86,400,001
	  // ms.
	  return ((System.currentTimeMillis() - _creationTime) > _validityPeriod);
	}
    }
  
  /**
   * Replaces tabs and line breaks with spaces and removes other control
   * and unsupported characters.
   * @param s input string
   * @return the scrubbed and trimmed string.
   */
    public static String sanitizeString(String s) {
        if (s == null) return null;

        // NFC composition runs first, so combining sequences are merged before the character
        // filters are applied.
        String normalized = Normalizer.normalize(s, Normalizer.Form.NFC);
        StringBuilder sb = new StringBuilder(normalized.length());

        int len = normalized.length();
        // The loop steps by code point, so a valid surrogate pair is read as one supplementary
        // character. A lone surrogate half is dropped by the range test.
        for (int i = 0; i < len;) {
            int codePoint = normalized.codePointAt(i);
            int charCount = Character.charCount(codePoint);

            // Line feed, carriage return and tab each become a single space. Every other C0
            // control, DEL, U+FDD0..U+FDEF and any code point ending in FFFE or FFFF is removed.
            if (codePoint == 0x0A || codePoint == 0x0D || codePoint == 0x09) {sb.append(' ');}
            else if (codePoint > 0x00 && 
            		codePoint != 0x7F && 
            		codePoint >= 0x20 &&
                    (codePoint < 0xD800 || codePoint > 0xDFFF) &&
                    (codePoint < 0xFDD0 || codePoint > 0xFDEF) &&
                    ((codePoint & 0xFFFE) != 0xFFFE)) {
                sb.appendCodePoint(codePoint);
            }
            i += charCount;
        }
        // Trimming happens after the replacement, so tabs or newlines at the edges disappear. For
        // example, "\tAnn\n" becomes "Ann".
        return sb.toString().trim();
    }

    /**
     * Removes code points outside the Basic Multilingual Plane (> U+FFFF),
     * which typically represent rare or specialized scripts, emoji, or historic characters.
     *
     * This does not remove:
     * - Graphic glyphs
     * - Language-specific symbols not in supplementary planes
     * 
     * @param text Input string to be filtered.
     * @return text with all supplementary characters removed.
     */
    public static String stripSupplementaryCharacters(String text) {
        if (text == null) return null;

        StringBuilder filtered = new StringBuilder(text.length());
        int len = text.length();

        for (int i = 0; i < len;) {
            int cp = text.codePointAt(i);
            int charCount = Character.charCount(cp);

            // Only BMP code points are kept. A supplementary character occupies two chars but is
            // dropped as one unit.
            if (cp <= 0xFFFF) {
                filtered.appendCodePoint(cp);
            }
            i += charCount;
        }

        return filtered.toString();
    }
    
    // Use: if(containsUnsupportedCharacters(textField)) {...}
    public static boolean containsUnsupportedCharacters(String input) {
        if (input == null) return false;
        int len = input.length();
        for (int i = 0; i < len;) {
            int cp = input.codePointAt(i);
            i += Character.charCount(cp);
            // Tab, line feed and carriage return are allowed here even though sanitizeString
            // rewrites them. The check reports any character that filtering would remove or change
            // in range.
            if (cp > 0xFFFF || cp == 0x0 || (cp < 0x20 && cp != 0x9  && cp != 0xA && cp != 0xD) || cp == 0x7F) return true;
            if((cp >= 0xD800 && cp <= 0xDFFF) || 	// surrogate halves
            		(cp >= 0xFDD0 && cp <= 0xFDEF) ||
            		((cp & 0xFFFE) == 0xFFFE)) return true;
        }
        return false;
    }
    
    // applies both sanitize and stripSupplementaryCharacters
    public static String filterUnsupportedCharacters(String text) {
    	if (text == null) return null;
    	// Sanitising runs first, so stripping works on the already normalised text.
    	return stripSupplementaryCharacters(sanitizeString(text));
    }

    /**
     * Create a new CMapTools user.
     *
     * @param userId The account name.
     * @param password the account password.
     * @param emailAddress Valid remote authenticated email address. 
     * @param organization is optional.
     * @return a LDAPPrincipalImpl object corresponding to the new user.
     * @throws ResioXcp see above
     */
    public static Principal createUser(String userId,
				       String password,
				       String firstName,
				       String lastName,
				       String emailAddress,
				       String organization)
	throws ResioXcp {

	if (_ud == null) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP directory API not initialized.");
	}
	if (!_ldapUserDirectoryEnableCreateUsers) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP user creation is not enabled");
	}
	
	// emoji and some Unicode characters can mess up java
	if(containsUnsupportedCharacters(firstName) || containsUnsupportedCharacters(lastName) || containsUnsupportedCharacters(organization)) {
		System.err.println("Authentication.createUser: input contained emojis or unsupported characters; filtering them out.");
	}
	firstName = filterUnsupportedCharacters(firstName);
	lastName = filterUnsupportedCharacters(lastName);
	organization = filterUnsupportedCharacters(organization);
	
	if (emailAddress != null) {
	    emailAddress = emailAddress.trim();
	}

	// Creation is allowed only when no principal is found for the email address. A successful
	// lookup is turned into ResioXcp 119, which is raised inside the try but is not caught by the
	// DirectoryXcp handler below.
	try {
	    _ud.getPrincipal(emailAddress, 
			     _ldapUserDirectoryAuthId,
			     _ldapUserDirectoryAuthPwd);
	    throw new ResioXcp(ResioXcp.EMAIL_IN_USE, emailAddress);
	} catch (PrincipalNotFoundXcp xcp) {

	    final BasicAttributes attribs = new BasicAttributes();
	    attribs.put("givenName", firstName);
	    attribs.put("sn", lastName);
	    // If a name part is null, the string concatenation yields "null" in cn, for example "null
	    // Smith".
	    String fullName = firstName+' '+lastName;
	    attribs.put("cn", fullName);
	    attribs.put("mail", emailAddress);
	    // Organization is omitted when blank; it is never stored as an empty value.
	    if (organization != null && organization.trim().length() > 0) {
		attribs.put("o", organization);
	    }

	    final BasicAttribute objectClassAttr = new BasicAttribute("objectClass");
	    for (String objectClass : _createUserObjectClasses) {
				objectClassAttr.add(objectClass.trim());
	    }
	    attribs.put(objectClassAttr);
	    
	    try {
			String userDN = _ud.createUser(userId, password, attribs,
					   _ldapUserDirectoryAuthId,
					   _ldapUserDirectoryAuthPwd);
			// The confirmation request is sent after the directory entry exists. If it fails, the
			// entry stays created, yet the caller receives ResioXcp 100.
			confirmUserEmail(userId, true);
			return new LDAPPrincipalImpl(userDN, userId, fullName);
	    } catch (DirectoryXcp dxcp) {
			throw new ResioXcp(ResioXcp.DIRECTORY_ERROR, dxcp);
	    } catch (Exception ex) {
			throw new ResioXcp(ResioXcp.GENERAL_ERROR, ex, "Problem confirming email address: " + ex.getMessage());
	    }
	} catch (DirectoryXcp dx) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_ERROR, dx);
	}
    }

    
    /**
     * This method can be used to confirm a user's email address.
     * @param account a user's unique id, typically an email address.
     * @param password is the user's password.
     * @throws ResioXcp 
     */
    public static void confirmUserEmail(String account, String password, boolean isNew)
	throws ResioXcp {

	Principal p = authenticateUser(account, password);

	String ldapDN = p.getName();

	// The uid is the text between "uid=" and the first comma. A DN with no comma makes indexOf
	// return -1, and substring then throws.
	if (ldapDN.startsWith("uid=")) {
	    int endIdx = ldapDN.indexOf(",");
	    try {
		confirmUserEmail(ldapDN.substring(4, endIdx), isNew);
	    } catch (Exception xcp) {
		throw new ResioXcp(ResioXcp.GENERAL_ERROR, xcp, "Problem confirming email address: "+xcp.getMessage());
	    }
	} else {
	    throw new ResioXcp(ResioXcp.GENERAL_ERROR, "problem parsing uid from "+ldapDN);
	}
    }


    private static void confirmUserEmail(String userId, boolean isNew) throws Exception {

	// A new account uses the new-email suffix; a changed address uses the modify suffix. The URL
	// is built as prefix + userId + suffix, with the userId percent-encoded.
	String suffix = _confirmNewEmailSuffix;
	if (!isNew) suffix = _confirmModifyEmailSuffix;

	String encodedUserId = URLEncoder.encode(userId, StandardCharsets.UTF_8.name()).replace("+", "%20");
	URL url = new URL(_confirmEmailUrlPrefix +encodedUserId+suffix);

        // The cast assumes the confirmation prefix is an https URL. Any other scheme causes a
        // ClassCastException here.
        HttpsURLConnection urlc = (HttpsURLConnection) url.openConnection();
        urlc.setRequestMethod("POST");
        urlc.setDoOutput(true);
        urlc.setAllowUserInteraction(false);

        SSLSocketFactory trustedFactory = new CustomSSLSocketFactory();
        urlc.setSSLSocketFactory(trustedFactory);
        urlc.setHostnameVerifier(new CustomHostnameVerifier());

        int responseCode = urlc.getResponseCode();

        // For 4xx and 5xx responses the body comes from the error stream. If that is null, it
        // falls back to the input stream, which throws for those codes.
        InputStream is = responseCode >= 400 ? urlc.getErrorStream() : urlc.getInputStream();
        if (is == null) {
            is = urlc.getInputStream();
        }

        StringBuilder sb = new StringBuilder();
        if (is != null) {
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append("\n");
            }
        }
        String responseBody = sb.toString().trim();

        // 1) Explicit success: 2xx
        if (responseCode >= 200 && responseCode < 300) {
            try {
                JSONObject json = new JSONObject(responseBody);
                String status = json.optString("status");
                if ("success".equalsIgnoreCase(status)) {
                    return; // success
                }
                // 2xx without success status → may contain actionable error
                if (json.has("globalErrors")) {
                    JSONArray errors = json.optJSONArray("globalErrors");
                    if (errors != null && errors.length() > 0) {
                        StringBuilder errSb = new StringBuilder();
                        for (int i = 0; i < errors.length(); i++) {
                            if (errSb.length() > 0) errSb.append("; ");
                            errSb.append(errors.getString(i));
                        }
                        throw new Exception(errSb.toString());
                    }
                }
            } catch (JSONException e) {
                // fallthrough
            }
        }
        // FAILURE: surface HTTP and body
        throw new Exception("HTTP " + responseCode +
                (responseBody.isEmpty() ? "" : (": " + responseBody)));
    }

    /**
     * Modify an existing user as specified by a valid user account.
     * @param userId
     * @param password is required for authentication.
     * @param firstName of the user.
     * @param lastName of the user.
     * @param emailAddress of the user.
     * @param organization is optional.
     * @return a LDAPPrincipalImpl object corresponding to the modified user.
     * @throws ResioXcp see above
     */
    public static Principal modifyUser(String userId,
				       String password,
				       String firstName,
				       String lastName,
				       String emailAddress,
				       String organization)
	throws ResioXcp {

	if (_ud == null) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP directory API not initialized.");
	}
	if (!_ldapUserDirectoryEnableCreateUsers) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP user creation is not enabled");
	}

	// emoji and some Unicode characters can mess up java
	if(containsUnsupportedCharacters(firstName) || containsUnsupportedCharacters(lastName) || containsUnsupportedCharacters(organization)) {
		System.err.println("Authentication.modifyUser: input contained emojis or unsupported characters; filtering them out.");
	}
	firstName = filterUnsupportedCharacters(firstName);
	lastName = filterUnsupportedCharacters(lastName);
	organization = filterUnsupportedCharacters(organization);

	
	if (emailAddress != null) {
	    emailAddress = emailAddress.trim();
	}

	// The old password must authenticate before any change. The caller's credentials are not used
	// for the write itself; the write runs under the configured admin DN.
	Principal p = authenticateUser(userId, password);

	boolean emailChanged = false;

	if (p instanceof LDAPPrincipal) {
	    String oldEmail = (String) ((LDAPPrincipal) p).getExtraAttributes().get("mail");
	    if (oldEmail != null) {
		    // If the principal has an old address but emailAddress is null, this throws a
		    // NullPointerException.
		    emailChanged = !emailAddress.equals(oldEmail);
	    } else {
	    	System.err.println("modifyUser: unable to determine if email address changed -- old email address is null");
	    }
	} else {
		System.err.println("modifyUser: unable to determine if email address changed -- principal is not LDAPPrincipal");
	}

	ArrayList<ModificationItem> modificationItems = new ArrayList<ModificationItem>();
	modificationItems.add(new ModificationItem (DirContext.REPLACE_ATTRIBUTE
						    ,new BasicAttribute("givenName",firstName)));
	modificationItems.add(new ModificationItem (DirContext.REPLACE_ATTRIBUTE
						    ,new BasicAttribute("sn", lastName)));
	String fullName = firstName+' '+lastName;
	modificationItems.add(new ModificationItem (DirContext.REPLACE_ATTRIBUTE
						    ,new BasicAttribute("cn", fullName)));
	modificationItems.add(new ModificationItem (DirContext.REPLACE_ATTRIBUTE
						    ,new BasicAttribute("mail", emailAddress)));
	if (organization != null && organization.trim().length() != 0) {
	    modificationItems.add(new ModificationItem (DirContext.REPLACE_ATTRIBUTE
							,new BasicAttribute("o", organization)));
	} else {
	    modificationItems.add(new ModificationItem (DirContext.REPLACE_ATTRIBUTE
							,new BasicAttribute("o")));
	}

	// A changed email marks the account as not activated until the new address is confirmed.
	if (emailChanged) {
	    modificationItems.add(new ModificationItem (DirContext.REPLACE_ATTRIBUTE
							,new BasicAttribute("activated", "FALSE")));
	}

	try {
	    final String userDN = _ud.modifyUser(userId,
						 _ldapUserDirectoryAuthId,
						 _ldapUserDirectoryAuthPwd,
						 modificationItems.toArray(new ModificationItem [0]));

	    // The directory change is already applied when the confirmation is sent, so a failed
	    // confirmation leaves the account deactivated.
	    if (emailChanged) {
		String ldapDN = p.getName();
		if (ldapDN.startsWith("uid=")) {
		    int endIdx = ldapDN.indexOf(",");
		    try {
				confirmUserEmail(ldapDN.substring(4, endIdx), false);
		    } catch (Exception xcp) {
				throw new ResioXcp(ResioXcp.GENERAL_ERROR, xcp, "Problem sending confirmation email");
		    }
		} else {
		    System.err.println("modifyUser: could not send confirmation email -- problem extrating uid from " + ldapDN);
		}
	    }

	    	return new LDAPPrincipalImpl(userDN, userId, fullName);
	} catch (DirectoryXcp xcp) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_ERROR, xcp);
	}
    }


    /*
     * Change a user's password.
     */
    public static void changeUserPassword(String userId,
					  String oldPassword,
					  String newPassword)
	throws ResioXcp {

	if (_ud == null) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP directory API not initialized.");
	}
	// Password changes depend on the user-creation switch as well, not only on LDAP being
	// configured.
	if (!_ldapUserDirectoryEnableCreateUsers) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP user creation is not enabled");
	}
	
	try {
	    _ud.changeUserPassword(userId, oldPassword, newPassword);
	} catch (AccessDeniedXcp aXcp) {
	    throw new ResioXcp(ResioXcp.ACCESS_DENIED, aXcp);
	} catch (DirectoryXcp xcp) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_ERROR, xcp);
	}
    }

    /**
     * Get a particular user principal using the LDAP user directory configuration.
     * @param userFriendlyName
     * @param account of privileged user.
     * @param password of privileged user.
     * @return a LDAPPrincipalImpl object corresponding to the user specified by userFriendlyName.
     * @throws ResioXcp see above
     */
    public static Principal getPrincipal(String userFriendlyName,
			   String account,
			   String password)
	throws ResioXcp {
	if (_ud == null) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP directory API not initialized.");
	}
	
	try {
	    return _ud.getPrincipal(userFriendlyName, account, password);
	} catch (PrincipalNotFoundXcp xcp) {
	    throw new ResioXcp(ResioXcp.PRINCIPAL_NOT_FOUND, xcp);
	} catch (AccessDeniedXcp xcp) {
	    throw new ResioXcp(ResioXcp.ACCESS_DENIED, xcp);
	} catch (DirectoryXcp xcp) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_ERROR, xcp);
	}
    }

    /**
     * This can be used (in lieu of the method above) if the distinguished name
     * of the user is already known.
     */
    public static Principal getPrincipalByDN(String userDN,
			   String account,
			   String password)
	throws ResioXcp {
	if (_ud == null) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP directory API not initialized.");
	}
	
	try {
	    return _ud.getPrincipalByDN(userDN, account, password);
	} catch (AccessDeniedXcp xcp) {
	    throw new ResioXcp(ResioXcp.ACCESS_DENIED, xcp);
	} catch (DirectoryXcp xcp) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_ERROR, xcp);
	}
    }
    
    
    /*
     * Given an account name and a password, this function does
     * a directory lookup and if this fails, we raise an access denied exception.
     * 
     * @param account The email address of the user.
     * @param password LDAP password of the user.
     * @return LDAPPrincipal the LdapPrincipal object corresponding to the user.
     * @throws ResioXcp If the user cannot be authenticated this function raises a ResioXcp.
     */
    public static Principal authenticateUser(String account, String password)
	throws ResioXcp {
	return authenticateUser(account, password, false);
    }

    public static Principal authenticateUser(String account, String password, boolean includeAllAttributes)
	throws ResioXcp {
	if (_ud == null) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP directory API not initialized.");
	}
	
	try {
	    // The cast assumes the directory always returns LDAPPrincipalImpl.
	    LDAPPrincipalImpl p = (LDAPPrincipalImpl) _ud.authenticateUser(account, password);
	    // Full attributes are fetched again, with admin credentials, only when requested and when
	    // the principal's "jwt" extra attribute reads "true".
	    if (includeAllAttributes && Boolean.valueOf((String) p.getExtraAttributes().get("jwt"))) {
		p = (LDAPPrincipalImpl) _ud.getPrincipalByDN(p.getName(), _ldapUserDirectoryAuthId, _ldapUserDirectoryAuthPwd, true);		
	    }

	    return p;
	} catch (AccessDeniedXcp xcp) {
	    Throwable cause = xcp;
	    // The underlying cause, when present, is what gets wrapped, so callers see the directory's
	    // reason directly.
	    if (xcp.getCause() != null)  cause = xcp.getCause();
	    throw new ResioXcp(ResioXcp.ACCESS_DENIED, cause);
	    
	} catch (DirectoryXcp xcp) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_ERROR, xcp);
	}
    }

    /**
     * Retrieve user principal objects using search criteria.
     *
     * @param searchFilter a SearchFilter object containing user search criteria.
     * @param account the LDAP account with which to do the search.
     * @param password the LDAP account password
     * @return a java.util.Enumeration of LDAPPrincipal objects corresponding to the search criteria.
     * @throws ResioXcp if an error occurs
     */
    public static Enumeration getPrincipals(SearchFilter searchFilter,
			      String account, String password)
	throws ResioXcp {
	if (_ud == null) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_NOT_AVAILABLE, "LDAP directory API not initialized.");
	}
	
	try {
	    return _ud.getPrincipals(searchFilter, account, password);
	} catch (AccessDeniedXcp xcp) {
	    throw new ResioXcp(ResioXcp.ACCESS_DENIED, xcp);
	    
	} catch (DirectoryXcp xcp) {
	    throw new ResioXcp(ResioXcp.DIRECTORY_ERROR, xcp);
	}
    }

    /*
     * Get a SearchFilterInfo object associated with the LDAPUserDirectory API.
     *
     * @return a SearchFilter object containing user attribute info for constructing search filters.
     */
    public static SearchFilterInfo getSearchFilterInfo() {
	if (_ud == null) {
	    return null;
	}

	return _ud.getSearchFilterInfo();
    }

    // The following methods keep lists of uid/password pairs, keyed by an
    // arbitrary object such as a session instance.

    public static void addUidsPwds (Object o, Principal p, String username, String password) 
    {
      // Non-LDAP principals are ignored, so getUidsPwds returns nothing for them.
      if (!(p instanceof LDAPPrincipal)) {
	return;  // only LDAP principals are stored
      }
	Vector pairs = (Vector) _uidsPwds.get(o);
	if (pairs == null) { 
	  pairs = new Vector();
	  _uidsPwds.put(o, pairs);
	}
	// Each pair is a two-element Vector holding the username and then the password. Repeated calls
	// append duplicate pairs.
	Vector pair = new Vector();
	pair.addElement(username);  
	pair.addElement(password);  
	pairs.addElement(pair);
    }
  
 
    public static void deleteUidsPwds (Object o) 
    {
	Vector pairs = (Vector) _uidsPwds.remove(o);
	if (pairs != null) {
	    // The count is taken after removal, so it reports the keys that remain.
	    int nEntries = _uidsPwds.size();
	    System.out.print("Authentication::deleteUidsPwds: Just removed entry {");
	    Enumeration entries = pairs.elements();
	    while (entries.hasMoreElements()) {
		Vector pair = (Vector) entries.nextElement();
		System.out.print(pair.elementAt(0));
		if (entries.hasMoreElements()) {
		  System.out.print(",");
		}
	    }
	    System.out.println("} with key " + o);

	    if (nEntries == 1) {
		System.out.println("Authentication::deleteUidsPwds: There is one entry left in the _uidsPwds Hashtable");
	    } else {
		System.out.println("Authentication::deleteUidsPwds: There are " + nEntries + " entries left in the _uidsPwds Hashtable");
	    }
	}
    }


    public static String getUserDN(String userId) 
    {
      // There is no null check here, so this throws NullPointerException when LDAP is not
      // configured.
      return _ud.getUserDN(userId);
    }


    public static Enumeration getUidsPwds (Object o) 
    {
	Vector pairs = (Vector) _uidsPwds.get(o);
	// A missing key yields an empty enumeration, never null.
	if (pairs == null) {
	  pairs = new Vector();
	}
	return pairs.elements();
    }


    // Default ACLs for root level projects.

    public static ProjectAclInfo createDefaultRootLevel1ProjectAclInfo() 
    {
	ProjectAclInfo pai = new ProjectAclInfo();
      
	Vector perms = new Vector();
	perms.addElement("admin");
	pai.addEntry("dummy_owner", "dummy_owner",  perms);

	perms = new Vector();
	perms.addElement("read");
	pai.addEntry("guest", "guest",  perms);

	// Level 1 roots do not inherit ACLs: an admin owner entry and read-only guest access are their
	// only entries.
	pai.setInherit(false);

	return pai;
    }

    public static ProjectAclInfo createDefaultRootLevel2ProjectAclInfo() 
    {
	ProjectAclInfo pai = new ProjectAclInfo();
      
	Vector perms = new Vector();
	perms.addElement("admin");
	pai.addEntry("dummy_owner", "dummy_owner",  perms);

	// Level 2 roots inherit ACLs and add only an admin owner entry.
	pai.setInherit(true);

	return pai;
    }

    public static class StandardPermsPrincipal extends PrincipalImpl 
    {
	public String password;
      
	public StandardPermsPrincipal (String account, String password) 
	{
	  super(account);
	  this.password = password;
	}
    }

    public static void main(String [] argv)
    {
    }

}
