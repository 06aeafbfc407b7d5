package nlk.acl.directory.ldap;

import edu.cyverix.exception.GenericXcp;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.AuthenticationException;
import javax.naming.AuthenticationNotSupportedException;
import javax.naming.CommunicationException;
import javax.naming.InvalidNameException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;
import javax.naming.OperationNotSupportedException;
import javax.naming.ServiceUnavailableException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;
import javax.naming.spi.InitialContextFactory;

import nlk.acl.PrincipalImpl;
import nlk.acl.directory.AccessDeniedXcp;
import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.PrincipalNotFoundXcp;
import nlk.acl.directory.SearchFilter;
import nlk.acl.directory.SearchFilterInfo;
import nlk.acl.directory.TooManyResultsXcp;
import nlk.acl.directory.UserDirectory;
import nlk.base.Authentication;
import nlk.resio.JWTManager;

import us.quadenia.directory.ldap.ModifyPasswordRequest;
import us.quadenia.net.ssl.PKIParams;
import us.quadenia.net.ssl.SSLInitialContextFactory;
import us.quadenia.security.acl.Group;

/**
 * LDAP implementation of UserDirectory.
 */

public class LDAPUserDirectory implements UserDirectory {

    //--------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------
	
	public static final int SUBTREE_SCOPE = SearchControls.SUBTREE_SCOPE;
	public static final int ONELEVEL_SCOPE = SearchControls.ONELEVEL_SCOPE;
	public static final int OBJECT_SCOPE = SearchControls.OBJECT_SCOPE;    
	
	private String _createUserAttr;
	private String _createUserBaseDN;
	private Set<String> _extraAttribs;
	private String _displayUserAttr;
	private Map<String, String> _extraContext;

	/**
	 * Constructs an LDAPUserDirectory.
	 *
	 * @param authType
	 * 		the connection mode ("ssl" and "tls" register the LDAP URL with the SSL context factory)
	 * @param usersBaseDN
	 * 		distinguished name of the branch under which to search for Principals
	 * @param groupsBaseDN
	 * 		distinguished name of the branch under which to search for Groups
	 * @param searchScope
	 * 		the scope of searches (one of OBJECT_SCOPE, ONELEVEL_SCOPE, or SUBTREE_SCOPE)
	 */
	public LDAPUserDirectory(String host,
	                         int port,
	                         String authType,
	                         String privateCertFile,
	                         String privateCertPassword,
	                         String caCertFile,
	                         String usersBaseDN,
	                         String groupsBaseDN,
	                         int searchScope,
	                         String userAttr,
	                         String groupAttr,
	                         int maxResults)
	{
		// Passes an empty extra-context map and leaves the create, extra and display attributes at
		// their defaults.
		this(host, port, authType, 
		     privateCertFile, privateCertPassword, caCertFile, 
		     usersBaseDN, groupsBaseDN, searchScope, 
		     userAttr, groupAttr, maxResults, 
		     null,   // createUserAttr
		     null,   // createUserBaseDN
		     null,   // extraAttributeNames
		     null,   // displayUserAttr
		     new HashMap());
	}

	/**
	 * Constructs an LDAPUserDirectory.
	 *
	 * @param authType
	 * 		the connection mode ("ssl" and "tls" register the LDAP URL with the SSL context factory)
	 * @param usersBaseDN
	 * 		distinguished name of the branch under which to search for Principals
	 * @param groupsBaseDN
	 * 		distinguished name of the branch under which to search for Groups
	 * @param searchScope
	 * 		the scope of searches (one of OBJECT_SCOPE, ONELEVEL_SCOPE, or SUBTREE_SCOPE)
	 */
	public LDAPUserDirectory(final String host,
	                         final int port,
	                         final String authType,
	                         final String privateCertFile,
	                         final String privateCertPassword,
	                         final String caCertFile,
	                         final String usersBaseDN,
	                         final String groupsBaseDN,
	                         final int searchScope,
	                         final String userAttr,
	                         final String groupAttr,
	                         final int maxResults,
	                         final String createUserAttr,
	                         final String createUserBaseDN,
	                         final Set<String> extraAttributeNames,
	                         final String displayUserAttr,
	                         final Map<String, String> ldapExtraContext)
	{
		this("ldap://" + host + ":" + port, 
		     authType,
		     privateCertFile,
		     privateCertPassword,
		     caCertFile,
		     usersBaseDN,
		     groupsBaseDN,
		     searchScope,
		     userAttr,
		     groupAttr,
		     maxResults,
		     createUserAttr,
		     createUserBaseDN,
		     extraAttributeNames,
		     displayUserAttr,
		     ldapExtraContext);
	}

	/**
	 * Constructs an LDAPUserDirectory.
	 *
	 * @param authType
	 * 		the connection mode ("ssl" and "tls" register the LDAP URL with the SSL context factory)
	 * @param usersBaseDN
	 * 		distinguished name of the branch under which to search for Principals
	 * @param groupsBaseDN
	 * 		distinguished name of the branch under which to search for Groups
	 * @param searchScope
	 * 		the scope of searches (one of OBJECT_SCOPE, ONELEVEL_SCOPE, or SUBTREE_SCOPE)
	 */
	public LDAPUserDirectory(final String ldapUrl,
	                         final String authType,
	                         final String privateCertFile,
	                         final String privateCertPassword,
	                         final String caCertFile,
	                         final String usersBaseDN,
	                         final String groupsBaseDN,
	                         final int searchScope,
	                         final String userAttr,
	                         final String groupAttr,
	                         final int maxResults,
	                         final String createUserAttr,
	                         final String createUserBaseDN,
	                         final Set<String> extraAttributeNames,
	                         final String displayUserAttr,
	                         final Map<String, String> ldapExtraContext)
	{
		_ldapUrl = ldapUrl;
		_usersBaseDN = usersBaseDN;
		_groupsBaseDN = groupsBaseDN;
		_searchScope = searchScope;
		// if userAttr was not specified, use "uid"
		_userAttr = userAttr;
		if (_userAttr == null) {
			_userAttr = "uid";
		}
		_createUserAttr = createUserAttr;
		if (_createUserAttr == null) {
			_createUserAttr = _userAttr;
		}
		_createUserBaseDN = createUserBaseDN;
		if (_createUserBaseDN == null) {
			_createUserBaseDN = _usersBaseDN;
		}
		// if groupAttr was not specified, use "cn"
		_groupAttr = groupAttr;
		if (_groupAttr == null) {
			_groupAttr = "cn";
		}
		_maxResults = maxResults;
		// Sets collapse duplicates, so a _userAttr of "cn" leaves two name attributes: "cn" and
		// "sn".
		_userNameAttribs = new HashSet(3);
		_userNameAttribs.add(_userAttr);
		_userNameAttribs.add(_userNameAttr);
		_userNameAttribs.add("sn");
		_groupNameAttribs = new HashSet(3);
		_groupNameAttribs.add(_groupAttr);
		_groupNameAttribs.add(_groupNameAttr);
		_displayUserAttr = displayUserAttr;
		_extraAttribs = extraAttributeNames;
		_searchFilterInfo = new LDAPSearchFilterInfo();
		_extraContext = ldapExtraContext;
		
		System.out.println("LDAPUserDirectory: using extra context:\n" + 
			ldapExtraContext);
		
		try {
		_contextFactory =
			new SSLInitialContextFactory(privateCertFile,
			                             PKIParams.decryptPassword(privateCertPassword),
			                             caCertFile,
			                             authType);
		// Only "ssl" and "tls" register the URL with the SSL factory. Other modes keep the factory
		// but connect unencrypted.
		if (authType.equals("ssl") || authType.equals("tls")) {
			((SSLInitialContextFactory)_contextFactory).addProviderURL(_ldapUrl);
		}
		} catch (Exception xcp) {
			// For "ssl" and "tls" a factory failure is fatal. For other modes _contextFactory
			// stays null and binding proceeds without it.
			if ("ssl".equals(authType) || "tls".equals(authType)) {
				throw new IllegalStateException("LDAPUserDirectory: unable to initialize SSLInitialContextFactory for " + authType, xcp);
			}
			System.err.println("LDAPUserDirectory: Warning -- unable to initialize SSLInitialContextFactory, will try to connect without SSL");
			xcp.printStackTrace();
		}

		// An unset property gives Boolean.valueOf(null), which is false, so debug output is off by
		// default.
		_debug = Boolean.valueOf(System.getProperty("ldap.user.directory.debug")).booleanValue();
	}

	/**
	 * This class is used to pass information about an LDAP user.
	 */
	public class LDAPUser {
		public LDAPUser(String dn, Attributes atts) {
			userDN = dn;
			attribs = atts;
		}
		public String userDN;
		public Attributes attribs;
	}

	public LDAPUser lookupUser(final String userId, final String authId, final String authPwd, Set<String> attribs) throws PrincipalNotFoundXcp, DirectoryXcp {
		// Bind using user=authId and password=authPwd. 
		final DirContext ctx = bind(authId, authPwd);
		try {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(_searchScope);
			ctls.setReturningAttributes(new ArrayList<>(attribs).toArray(new String[0]));
			String filter = "(" + _userAttr + "=" + escapeFilterValue(userId) + ")";
			NamingEnumeration answer = ctx.search(_usersBaseDN, filter, ctls);
			// Only the first match is returned; further matches are ignored. Its relative name is
			// joined to _usersBaseDN.
			if (answer.hasMore()) {
				SearchResult result = (SearchResult)answer.next();
				String userDN = result.getName() + "," + _usersBaseDN;
				return new LDAPUser(userDN, result.getAttributes());
			} else {
				throw new PrincipalNotFoundXcp(userId);
			}
		} catch (NamingException nXcp) {
            		nXcp.printStackTrace();
			throw new DirectoryXcp(getMessageForNamingException(nXcp));
		} finally {
			try {
				ctx.close();
			} catch (NamingException xcp) {
				xcp.printStackTrace();
			}
		}
   }

   public String createUser(final String userId, final String userPwd, final Attributes attribs, final String authId, final String authPwd) throws DirectoryXcp {
	// New users are named with the create attribute and branch, which default to _userAttr and
	// _usersBaseDN. For "uid", "jo" and "ou=people,dc=x" this gives "uid=jo,ou=people,dc=x".
	String userDN = _createUserAttr + "=" + escapeDNValue(userId) + "," + _createUserBaseDN;
	createUserDN(userDN, userPwd, attribs, authId, authPwd);
	return userDN;
   }

   public void createUserDN(final String userDN, final String userPwd, final Attributes attribs, final String authId, final String authPwd) throws DirectoryXcp {
	// Bind using user=authId and password=authPwd. 
	final DirContext ctx = bind(authId, authPwd);
	try {
		// The entry must exist before the password operation targets its DN. The password is set
		// through a second, separate bind.
		ctx.createSubcontext(userDN, attribs);
		setUserPasswordDN(userDN, userPwd, authId, authPwd);
	} catch (NamingException nXcp) {
       	 	nXcp.printStackTrace();
		throw new DirectoryXcp(getMessageForNamingException(nXcp));
	} finally {
		try {
			ctx.close();
		} catch (NamingException xcp) {
			xcp.printStackTrace();
		}
	}
  }

   public void deleteUser(final String userId, final String authId, final String authPwd) throws DirectoryXcp {
	// Bind using user=authId and password=authPwd. 
	final DirContext ctx = bind(authId, authPwd);
	try {
		ctx.destroySubcontext(getUserDN(userId));
	} catch (NamingException nXcp) {
       	 	nXcp.printStackTrace();
		throw new DirectoryXcp(getMessageForNamingException(nXcp));
	} finally {
		try {
			ctx.close();
		} catch (NamingException xcp) {
			xcp.printStackTrace();
		}
	}
	}

	// Modify user attributes. It returns the DN of the user that was modified.
   public String modifyUser(final String userId, final String authId, final String authPwd, ModificationItem[] attributes) throws DirectoryXcp {
	// Bind using user=authId and password=authPwd. 
	final DirContext ctx = bind(authId, authPwd);
	try {
		String userDN = getUserDN(userId);
		ctx.modifyAttributes(userDN, attributes);
		return userDN;
	} catch (NamingException nXcp) {
       	 	nXcp.printStackTrace();
		throw new DirectoryXcp(getMessageForNamingException(nXcp));
	} finally {
		try {
			ctx.close();
		} catch (NamingException xcp) {
			xcp.printStackTrace();
		}
	}
  }

  public void setUserPassword(final String userId, final String password, final String authId, final String authPwd)
		throws DirectoryXcp
  {
	setUserPasswordDN(getUserDN(userId), password, authId, authPwd);
  }

  public void setUserPasswordDN(final String userDN, final String password, final String authId, final String authPwd)
		throws DirectoryXcp
  {
	// The extended password-modify operation is only available on LdapContext, hence the cast.
	final LdapContext ctx = (LdapContext)bind(authId, authPwd);
	try {
		ctx.extendedOperation(new ModifyPasswordRequest(userDN, password));
	} catch (NamingException nXcp) {
		nXcp.printStackTrace();
		throw new DirectoryXcp(getMessageForNamingException(nXcp));
	} finally {
		try {
			ctx.close();
		} catch (NamingException xcp) {
			xcp.printStackTrace();
		}
	}
  }

  public void changeUserPassword(final String userId, final String oldPassword, final String newPassword) 
      		throws DirectoryXcp
  {
	// Binds as the user with the old password, so the old password is what authorizes the change.
	setUserPassword(userId, newPassword, userId, oldPassword);
  }

  private Principal jwtAuthenticateUser(String userId,String password) throws AccessDeniedXcp {
	JWTManager myJWTManager = JWTManager.getInstance();
    // JWT authentication is not available
    if (myJWTManager == null) { 
       return null;
    }
    try {
      return myJWTManager.getJWTPrincipal(password);
    } catch (Authentication.AuthTokenExpiredException exp) {
      throw new AccessDeniedXcp(exp);
    }
  }

  @Override
  public PrincipalImpl authenticateUser(final String userId, final String password)
	throws DirectoryXcp
  {
	// Bind using userDN=userId and password=password.
    	javax.naming.directory.DirContext ctx = null;
    	Boolean jwtTested = false;

    	// Long passwords may be JWT tokens
    	if ( (password != null) && password.length() > 30) {
    		jwtTested = true;
    		// The principal comes from the token alone; userId is not passed on.
    		PrincipalImpl p = (PrincipalImpl) jwtAuthenticateUser(userId, password);
    		if (p != null) {
    			return p;
    		}
	    }

    	try {
      		ctx = bind(userId, password);
    	} catch ( AccessDeniedXcp xcp){
    		// Short passwords get one JWT attempt only after the LDAP bind is denied. jwtTested
    		// keeps a long password from being tried twice.
    		if (!jwtTested){
              	PrincipalImpl p = (PrincipalImpl) jwtAuthenticateUser(userId, password);
              	if (p != null) {
                	return p;
              	}
            }
            throw xcp;
    	}
	try {
		// Search for the user's attributes.
		SearchControls ctls = new SearchControls();
		ctls.setSearchScope(_searchScope);
        	HashSet<String> attribs = new HashSet<String>();
        	attribs.add(_userAttr);
        	attribs.add(_userNameAttr);
        	if (_displayUserAttr != null) {
                	attribs.add(_displayUserAttr);
        	}
		if (_extraAttribs != null) {
			attribs.addAll(_extraAttribs);
		}
        	ctls.setReturningAttributes(attribs.toArray(new String[0]));
		String filter = "(" + _userAttr + "=" + escapeFilterValue(userId) + ")";
		NamingEnumeration answer = ctx.search(_usersBaseDN, filter, ctls);
		if (answer.hasMore()) {
			SearchResult result = (SearchResult)answer.next();
			answer.close();
			String name = result.getName() + "," + _usersBaseDN;
		    	Attributes attrs = result.getAttributes();
        		String userAttr = _userAttr;
        		// When a display attribute is configured, its value replaces the user attribute as
        		// the principal's user id. A missing attribute yields "".
        		if (_displayUserAttr != null) {
                		userAttr = _displayUserAttr;
        		}
                	Attribute userAttrib = attrs.get(userAttr);
                	String actualUserId = "";
                	if (userAttrib != null) {
                		actualUserId = (String)userAttrib.get();
                	}
                	Attribute nameAttrib = attrs.get(_userNameAttr);
                	String fullName = "";
                	if (nameAttrib != null) {
                    		fullName = (String)nameAttrib.get();
                	}
			ctx.close();
			LDAPPrincipalImpl p = new LDAPPrincipalImpl(name, actualUserId, fullName);
			p.setExtraAttributes(attrs);
			return p;
		} else {
			answer.close();
			throw new AccessDeniedXcp("invalid credentials");
		}
	} catch (NoPermissionException npXcp) {
		throw new AccessDeniedXcp("no permission");
	} catch (NamingException nXcp) {
		throw getDirectoryXcpForNamingException(nXcp);
	} finally {
		try {
			ctx.close();
		} catch (NamingException xcp) {
			xcp.printStackTrace();
		}
	}
  }
  
  public DirectoryXcp getDirectoryXcpForNamingException(NamingException nXcp) {
  	String explanation = nXcp.getExplanation();
  	// Active Directory error codes that are treated as denied access
  	if (explanation != null && (explanation.indexOf("DSID-0C090627") >= 0 || 
  		explanation.indexOf("DSID-0C0906DD") >= 0 || explanation.indexOf("DSID-0C09072B") >= 0)) 
  	{
  		return new AccessDeniedXcp("no permission");
  	} else if (explanation != null && explanation.indexOf("DSID") >= 0) {
		System.out.println("Unknown active directory error, assuming access denied: " + explanation);
  		return new AccessDeniedXcp("unknown active directory error: " + explanation);
  	} else {
  		return new DirectoryXcp(getMessageForNamingException(nXcp));
  	}
  }

  @Override
  public PrincipalImpl getPrincipal(final String name, final String userId, final String password)
	throws DirectoryXcp, PrincipalNotFoundXcp
  {
	SearchFilter filter = new SearchFilter();
	filter.put("userType", "all");
	filter.put("userId", name);
	Enumeration e = getPrincipals(filter, userId, password);
	if (e.hasMoreElements()) {
		// userType "all" searches groups as well, so a user and a group with the same name count
		// as two matches.
		PrincipalImpl p = (PrincipalImpl)e.nextElement();
		if (e.hasMoreElements()) {
			throw new DirectoryXcp("found two or more Principals with the same name: " + name);
		} else {
			return p;
		}
	} else {
		throw new PrincipalNotFoundXcp(name);
	}
  }

  @Override
  public Enumeration getPrincipals(final SearchFilter filter, final String userId, final String password) 
		throws DirectoryXcp 
  {
	final DirContext ctx = bind(userId, password);
        Vector prins = new Vector();
        //
        // userType is one of {all,group,individual}; it defaults to "all"
        // when the filter does not contain it.
        //
        String userType = (filter.containsKey("userType") ? (String)filter.get("userType") : "all");
        try {
                if (userType.equals("all") || userType.equals("individual")) {
                        Vector individs = getIndividuals(ctx, filter);
                        // The count limit on the individual search is _maxResults, so reaching it
                        // at all counts as too many. With 500, exactly 500 matching users throws.
                        // The group search is skipped when this throws.
                        if (individs.size() >= _maxResults) {
                                throw new TooManyResultsXcp(individs);
                        }
                        prins.addAll(individs);
                }
                if (userType.equals("all") || userType.equals("group")) {
                        Vector groups = getGroups(ctx, filter);
                        // The group search is limited to _maxResults + 1, and 500 or more groups
                        // throws. Each TooManyResultsXcp carries the partial list.
                        if (groups.size() >= _maxResults) {
                                throw new TooManyResultsXcp(groups);
                        }
                        prins.addAll(groups);
                }
        } catch (NoPermissionException npXcp) {
                throw new AccessDeniedXcp("no permission");
        } catch (NamingException nXcp) {
                throw getDirectoryXcpForNamingException(nXcp);
        } finally {
                        try {
                                ctx.close();
                        } catch (NamingException xcp) {
                                xcp.printStackTrace();
                        }
        }
        return prins.elements();
  }

  @Override
  public SearchFilterInfo getSearchFilterInfo()
  {
	return _searchFilterInfo;
  }

  @Override
  public boolean isMemberOf(final Principal p, final Group g, final String userId, final String password)
	throws DirectoryXcp, PrincipalNotFoundXcp
  {
	final DirContext ctx = bind(userId, password);

	try {
		// Any naming failure, including one while checking membership, is reported as the group
		// not being found.
		final Group ldapGroup = (Group)ctx.lookup(g.getName());
		return ldapGroup.isMember(p);
	} catch (NamingException nXcp) {
		PrincipalNotFoundXcp xcp = new PrincipalNotFoundXcp(g.getName());
		throw xcp;
	} finally {
		try {
			ctx.close();
		} catch (NamingException xcp) {
			xcp.printStackTrace();
		}
	}
  }

	public Principal getPrincipalByDN(String userDN, String userId, String password) throws DirectoryXcp {
		return getPrincipalByDN(userDN, userId, password, false);
	}

	public Principal getPrincipalByDN(String userDN, final String userId, final String password, boolean includeAllAttribs) throws DirectoryXcp {
		DirContext ctx = bind(userId, password);
		try {
			HashSet<String> lookupAttribs = new HashSet<String>(_userNameAttribs);
			if (_displayUserAttr != null) {
            			lookupAttribs.add(_displayUserAttr);
			}
			// Extra attributes are fetched only on request. The one-argument-shorter overload
			// never requests them.
			if (includeAllAttribs && _extraAttribs != null) {
				lookupAttribs.addAll(_extraAttribs);
			}
            		Attributes attribs = ctx.getAttributes(userDN, lookupAttribs.toArray(new String[0]));
			String uid = "";
			Attribute userIdAttr = attribs.get(_userAttr);
			if (userIdAttr != null) {
				uid = (String)attribs.get(_userAttr).get();
			}
			// As in authenticateUser, a configured display attribute overrides the user id, and ""
			// is used when the entry lacks it.
			if (_displayUserAttr != null) {
            			Attribute displayUserAttr = attribs.get(_displayUserAttr);
            			if (displayUserAttr != null) {
                			uid = (String)displayUserAttr.get();
				} else {
                			uid = "";
            			}
			}
            		Attribute nameAttrib = attribs.get(_userNameAttr);
            		String fullName = "";
            		if (nameAttrib != null) {
                		fullName = (String)nameAttrib.get();
            		}
			LDAPPrincipalImpl p = new LDAPPrincipalImpl(userDN, uid, fullName);
			p.setExtraAttributes(attribs);
			return p;
		} catch (NamingException ne) {
			throw getDirectoryXcpForNamingException(ne);
        	} finally {
			try {
				ctx.close();
			} catch (NamingException xcp) {
				xcp.printStackTrace();
			}
		}
	}

  private Vector getIndividuals(final DirContext ctx, final SearchFilter sf) throws NamingException {
	// The resulting set of individual Principals.
	Vector principals = new Vector();
	SearchControls ctls = new SearchControls();
	ctls.setSearchScope(_searchScope);
	HashSet<String> attribs = new HashSet<String>(_userNameAttribs);
	if (_displayUserAttr != null) {
		attribs.add(_displayUserAttr);
	}
	String[] attrIDs = attribs.toArray(new String[0]);
	ctls.setReturningAttributes(attrIDs);
	// Only entries that have _userAttr set are matched. The caller's criteria are ANDed in against
	// the user name attributes.
	String filterString = "(&(" + _userAttr + "=*)" + LDAPHelper.toRFC2254FilterString(sf, _userNameAttribs) + ")";
	ctls.setCountLimit(_maxResults);
	NamingEnumeration answer = ctx.search(_usersBaseDN, filterString, ctls);
	try {
	while (answer.hasMore()) {
		SearchResult result = (SearchResult)answer.next();
		String pName = result.getName() + "," + _usersBaseDN;
		Attributes attrs = result.getAttributes();
                Attribute userAttrib = attrs.get(_userAttr);
                String userId = "";
                if (userAttrib != null) {
                	userId = (String)userAttrib.get();
                }
                Attribute nameAttrib = attrs.get(_userNameAttr);
                String fullName = "";
                if (nameAttrib != null) {
                    fullName = (String)nameAttrib.get();
                }
                if (_displayUserAttr != null) {
                    Attribute displayUserAttr = attrs.get(_displayUserAttr);
                    if (displayUserAttr != null) {
                        userId = (String)displayUserAttr.get();
                    } else {
                        userId = "";
                    }
                }
		LDAPPrincipalImpl p = new LDAPPrincipalImpl(pName, userId, fullName);
		principals.add(p);
	}
	} catch (SizeLimitExceededException sleXcp) {
		// keep the partial results; the caller reports too many results
	}
	answer.close();
	return principals;
  }

  private Vector getGroups(final DirContext ctx, final SearchFilter sf) throws NamingException {
	// The resulting set of group Principals.
	final Vector groups = new Vector();

	// If the groupsBaseDN == null, then return an empty list.
	if (_groupsBaseDN == null) {
		return groups;
	}
	SearchControls ctls = new SearchControls();
	ctls.setSearchScope(_searchScope);

        // Returned objects must be requested, or getObject() is null and every entry is skipped.
        ctls.setReturningObjFlag(true);
	String[] attrIDs = (String[])_groupNameAttribs.toArray(new String[0]);
	ctls.setReturningAttributes(attrIDs);
	ctls.setCountLimit(_maxResults+1); // Check for TooManyResultsXcp.
	String filterString = "(&(" + _groupAttr + "=*)" + LDAPHelper.toRFC2254FilterString(sf, _groupNameAttribs) + ")";
	try {
		NamingEnumeration answer = ctx.search(_groupsBaseDN, filterString, ctls);
		while (answer.hasMore()) {
			SearchResult result = (SearchResult)answer.next();
			// Entries whose object is not a Group are silently dropped.
			if (result.getObject() != null && result.getObject() instanceof Group) {
				Attributes attrs = result.getAttributes();
				String userId = (String)attrs.get(_groupAttr).get();
				groups.add(new LDAPGroupImpl((Group)result.getObject(), userId));
			}
		}
		answer.close();
	} catch (SizeLimitExceededException sleXcp) {
		// keep the partial results; the caller reports too many results
	} catch (NameNotFoundException xcp) {
		System.out.println("LDAPUserDirectory.getGroups() : NameNotFoundException (this may occur if the LDAP directory has no groups), message: " + xcp.getMessage());
	}
	return groups;
	}

	// used for debugging
	private boolean _debug = false;

  	/**
  	 * Binding as "guest" with password "guest" is anonymous. Otherwise the first attempt binds
  	 * with the userId as given when it looks like a DN or plain binding has worked before. In all
  	 * other cases it binds with the DN from getUserDN. Authentication and invalid-name failures
  	 * fall through to one retry with the plain userId; every other NamingException ends the call.
  	 */
  	private DirContext bind(final String userId, String password)
		throws DirectoryXcp
  	{

		// The "guest"/"guest" credentials bind anonymously. Otherwise the
		// first bind uses the userId itself (if it is a DN or plain binding
		// has worked before) or the DN looked up by getUserDN(); a second
		// bind with the plain userId is tried as a fallback.

		String bindUserId = null;
		boolean isDN = false;  // Is the userID really a DN?
		if (userId != null && userId.equals("guest") && password != null && password.equals("guest")) {
			bindUserId = null;
			password = null;
		} else {
			int equalsIdx = userId.indexOf('=');
			// A userId counts as a DN when '=' is not first and a ',' follows at least two
			// characters later. For "uid=jo,dc=x", '=' is at 3 and ',' at 6, so it is a DN; "jo"
			// and "=a,b" are not.
			isDN = (equalsIdx > 0 && userId.indexOf(',') > equalsIdx + 1);
			if (_debug) { System.out.println("case 0: bindPlain? " + _bindPlain); }

			if (_bindPlain || isDN) {
			if (_debug) { System.out.println("case 1: bindPlain or isDN"); }
				// use the given userId directly as the bind userId
				bindUserId = userId;
			} else {
				// usual case: bind with the looked up user DN
				if (userId != null) {
					if (_debug) { System.out.println("case 2: getUserDN"); }
					bindUserId = getUserDN(userId); 
				}
			}
		}

		if (_debug) {
			System.out.println("trying first bind with " + bindUserId);
		}

		try {
			DirContext context = LDAPHelper.bind(_ldapUrl, bindUserId, 
												 								   password, 
												 								   _contextFactory,
												 								   _extraContext);
			// Only a bind with a user identity sets this flag, so anonymous binds leave the
			// plain-userId fallback available.
			if (bindUserId != null) {
				// bind succeeded, no fallback bind is needed in the future
				_bindSucceeded = true;
			}
			return context;

		} catch (AuthenticationException aXcp) {
			// Give the fallback bind attempt(s) a chance
			if (_debug) {
				aXcp.printStackTrace();
			}
		} catch (InvalidNameException inXcp) {
			// Give the fallback bind attempt(s) a chance
			if (_debug) {
				inXcp.printStackTrace();
			}
		} catch (AuthenticationNotSupportedException ansXcp) {
			// unrecoverable
			if (_debug) {
				ansXcp.printStackTrace();
			}
			throw new AccessDeniedXcp("anonymous bind is not allowed");
		} catch (OperationNotSupportedException onsXcp) {
			// unrecoverable
			if (_debug) {
				onsXcp.printStackTrace();
			}
			throw new AccessDeniedXcp("unauthenticated bind is not allowed");
		} catch (NoPermissionException npe) {
			// unrecoverable
			if (_debug) {
				npe.printStackTrace();
			}
			throw new AccessDeniedXcp("no permission");
		} catch (NamingException nXcp) {
            			// unrecoverable
			if (_debug) {
				nXcp.printStackTrace();
			}
            		throw new DirectoryXcp(getMessageForNamingException(nXcp));
        	}

        // fall back to binding with the plain userId, unless a bind has
        // already succeeded before or the userId is a DN
		if (bindUserId != null && !_bindSucceeded && !isDN) {

			try {
				if (_debug) {
					System.out.println("trying second bind with " + userId);
				}
				DirContext context = LDAPHelper.bind(_ldapUrl, userId, 
													 password,
													 _contextFactory,
												 	 _extraContext);

				// bind succeeded, bind with the plain userId from now on
				_bindPlain = true;
				_bindSucceeded = true;

				return context;

			} catch (NamingException nXcp) {
				// unrecoverable -- would be useless to try a third binding mode
				if (_debug) {
					nXcp.printStackTrace();
				}
			}
		}

        // Both attempts failing with authentication or invalid-name errors end here.
        throw new AccessDeniedXcp("invalid credentials");
  	}

	private boolean _lookupUserDNSucceeded = false;

	/**
	 * Returns the DN found by an anonymous subtree search under _usersBaseDN, or the built DN
	 * "<userAttr>=<escaped userId>,<usersBaseDN>" when the search finds nothing, fails, or is
	 * disabled. For "uid", "jo" and "ou=people,dc=x" that is "uid=jo,ou=people,dc=x".
	 */
	public String getUserDN(String userId) {
		String userDN = _userAttr + "=" + escapeDNValue(userId) + "," + _usersBaseDN;
		String searchBase = _usersBaseDN;

		if (_debug) { System.out.println("getUserDN: looking up? " + _lookupUserDN); }

		if (_lookupUserDN) {

			if (_debug) { System.out.println("getUserDN for " + userId); }

			DirContext ctx = null;
			try {
				ctx = LDAPHelper.bind(_ldapUrl, null, null, _contextFactory, _extraContext);

			// search for userDNs having _userAttr with value userId
				String filter = "(&(" + _userAttr + "=" + escapeFilterValue(userId) + "))";

				SearchControls sc = new SearchControls();
				sc.setReturningObjFlag(false);		
				// Subtree scope is used here whatever _searchScope is configured, so users below
				// nested branches are still found.
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

				NamingEnumeration result = ctx.search(searchBase, filter, sc);

				if (result.hasMore()) {
					SearchResult sr = (SearchResult)result.next();
					_lookupUserDNSucceeded = true;
					if (_debug) { System.out.println("getUserDN got result: " + sr.getName()); }
					// The search result name is relative to the search base, so the base is
					// appended. "uid=jo,ou=staff" becomes "uid=jo,ou=staff,ou=people,dc=x". Only
					// the first match is used.
					return sr.getName() + "," + searchBase;
				}
				if (_debug) { System.out.println("No results found"); }
			} catch (CommunicationException commXcp) {
				commXcp.printStackTrace();
			} catch (ServiceUnavailableException sue) {
				sue.printStackTrace();
			} catch (NamingException nXcp) {
				// Any other naming failure turns lookup off for the life of this object, unless a
				// lookup has already succeeded once.
				if (_lookupUserDNSucceeded) {
					System.err.println("LDAPUserDirectory: unable to lookup user DN with anonymous access, lookup is still enabled since successful before");
				} else {
					_lookupUserDN = false;
					System.err.println("LDAPUserDirectory: unable to lookup user DN with anonymous access, lookup is now disabled");
					nXcp.printStackTrace();
				}
			} finally {
				if (ctx != null) {
					try {
						ctx.close();
					} catch (NamingException xcp) {
						xcp.printStackTrace();
					}
				}
			}
		}
		if (_debug) { System.out.println("getUserDN: returning default"); }
		return userDN;
	}

	// Escapes the characters that have a special meaning in an RDN attribute value.
	private static String escapeDNValue(String value) {
		// Rdn.escapeValue escapes DN-special characters, so "Smith, J" becomes "Smith\, J" and
		// cannot split the DN.
		return (value == null) ? null : Rdn.escapeValue(value);
	}

	// Escapes the characters that have a special meaning in an LDAP search filter value.
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private boolean _lookupUserDN = true;

  	private String _ldapUrl;
  	private String _usersBaseDN;
 	private String _groupsBaseDN;
  	private int _searchScope;
	private String _userAttr;
	private String _groupAttr;

	public static String getMessageForNamingException(NamingException nXcp) {
        	// The message is the whole generic stack trace text, not only the exception message.
        	return GenericXcp.getGenericStackTrace(nXcp);
  	}

	/**
	 * The LDAP attribute (defaults to "cn") to use for the user's name.
	 */
  	private String _userNameAttr = "cn";

	/**
	 * The LDAP attribute (defaults to "cn") to use for the group's name.
	 */
  	private String _groupNameAttr = "cn";

  	private LDAPSearchFilterInfo _searchFilterInfo;

	// bind with the plain userId without first looking up the user DN;
	// set once a fallback bind with the plain userId has succeeded
	private boolean _bindPlain = false;

	// set once a bind with a user identity has succeeded
	private boolean _bindSucceeded = false;

	// The LDAP attributes which contain user name info.
  	private HashSet _userNameAttribs;

	// The LDAP attributes which contain group name info.
  	private HashSet _groupNameAttribs;

  	private InitialContextFactory _contextFactory = null;

	// The maximum number of results to return in the enumeration.
  	private int _maxResults = 500;

}
