package nlk.base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Vector;

import nlk.acl.PrincipalImpl;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/** <code>ProjectAuthenticator</code> is an object that represents
 * a container for account names and passwords that are used for 
 * application log in.
 * <p>
 * The basic functionality includes:
 * 	<ul><li>verifying users and passwords (getValidPrincipals, getValidPrincipal)
 *  <li>getting account/password pairs (through the methods provided by 
 *      <code>AccountsPasswords</code>).</ul>
 *
 * @see nlk.base.AccountsPasswords
 * 
 */

public class ProjectAuthenticator extends BaseStorableObject
{
    /**
     * Keeps the caller's object itself, so changes made to it later are visible here.
     */
    public ProjectAuthenticator( AccountsPasswords accountsPasswords )
    {
        super(TRANSIENT_VARIABLE_COUNT);
        
	String funcname = "ProjectAuthenticator<init>:: ";

	if( accountsPasswords == null )
	{
		throw new NullPointerException("accountsPasswords");
	}

	_accountsPasswords = accountsPasswords;
    }


    /**
     * Returns a vector of principals for the users whose
     * usr/pwd pairs are valid.
     * 
     * @param users A vector of users, each a vector of user name and password
     *              (or a "user|password" String)
     * @return A Vector of valid principals.
     * 
     */
    public Vector getValidPrincipals( Vector users )
    {
	if( users == null )
	{
	    throw new NullPointerException("users");
	}

	Vector result = new Vector();

        // Each element becomes a (name, password) pair. A String without '|' is kept as it is and
        // then fails the Vector cast below. A pair with fewer than two elements fails at
        // elementAt.
        Enumeration en = pairsOf(users).elements();

        // For each user. doublecheck to make sure its valid.
        // convert to all lower case.
        while( en.hasMoreElements() )
        {
            Vector v = (Vector)en.nextElement();

            String usr = (String)(v.elementAt(0));
            // Only the name is lower-cased, so accounts must be stored in lower case to be found.
            // The password is compared exactly.
            usr = usr.toLowerCase();
            String pwd = (String)(v.elementAt(1));
      
            // First index it to see if its legit
            String password = _accountsPasswords.getPassword(usr);
	    
	    // Unknown users and wrong passwords are skipped silently, so an empty result means no pair
	    // matched.
	    if( password != null )
		{
		    if( passwordMatches(password, pwd) )
			{
			    result.addElement( new PrincipalImpl(usr) );
			}
		}
        }
        return result;
    }
 
    /** Get the principal for a username if the password matches.
     *  
     * @param usr username
     * @param pwd password
     * @return <code>PrincipalImpl</code>, or <code>null</code> if not valid
     *
     */
    public PrincipalImpl getValidPrincipal(String usr, String pwd )
    {       
        PrincipalImpl prin=null;
        // The name is looked up exactly as given, without the lower-casing that getValidPrincipals
        // applies.
        if(_accountsPasswords.containsKey(usr))
        {
            if(passwordMatches(_accountsPasswords.getPassword(usr), pwd))
            {
                prin=new PrincipalImpl(usr);
               
            }  
        }
         return prin;
    }

    /**
     * The users as (user name, password) Vectors: a "user|password" String, the form the ACL
     * service (CmapACLService) sends, is split at its first '|'; a Vector is kept as it is.
     */
    private static Vector pairsOf(Vector users)
    {
        Vector pairs = new Vector(users.size());
        for (int i = 0; i < users.size(); i++)
        {
            Object user = users.elementAt(i);
            // Splits at the first '|' only, so a password may contain '|' but a name may not. For
            // example, "ann|a|b" gives name "ann" and password "a|b".
            if (user instanceof String && ((String) user).indexOf('|') >= 0)
            {
                String s = (String) user;
                Vector pair = new Vector(2);
                pair.addElement(s.substring(0, s.indexOf('|')));
                pair.addElement(s.substring(s.indexOf('|') + 1));
                user = pair;
            }
            pairs.addElement(user);
        }
        return pairs;
    }

    private static boolean passwordMatches(String stored, String supplied)
    {
        // A missing stored or supplied password never matches.
        if( stored == null || supplied == null )
        {
            return false;
        }
        // MessageDigest.isEqual compares the bytes without stopping at the first difference.
        return MessageDigest.isEqual(stored.getBytes(StandardCharsets.UTF_8),
                                     supplied.getBytes(StandardCharsets.UTF_8));
    }
   
     /** 
     * Get the list of app accounts and passwords.
     * 
     * @return the hashtable of accounts and passwords.
     * 
     */

    public AccountsPasswords getAccountsPasswords()
    {
	return _accountsPasswords;
    }

	/** 
	 * Update transient structures for 
	 * <code>ProjectAuthenticator</code>.
	 *
	 * @throws IncompatibleVersionXcp
	 * @throws EssentialFieldMissingXcp
	 * @throws VersionMismatchXcp
	 *
	 */
	@Override
	public void updateTransients()
	    throws  nlk.exception.IncompatibleVersionXcp,
		    nlk.exception.EssentialFieldMissingXcp,
	            nlk.exception.VersionMismatchXcp
	{

		super.updateTransients();

		boolean versionMismatch = false;
		
		try
		{
			_accountsPasswords = (AccountsPasswords)get(AUTHORIZATION_INFO_KEY);

			if (_accountsPasswords == null) {
			    // An authenticator loaded without accounts cannot verify anyone, so loading fails.
			    throw new EssentialFieldMissingXcp(AUTHORIZATION_INFO_KEY);
			}	
		}
              
		catch(ClassCastException cce)
		{
            throw new IncompatibleVersionXcp();
		}

		if (versionMismatch)
				throw new VersionMismatchXcp();		
	}

   @Override
   public void updateHashtable()
    {
	super.updateHashtable();
	
	put(AUTHORIZATION_INFO_KEY, _accountsPasswords);
    }

    private transient AccountsPasswords _accountsPasswords;

    /**
     * The same key string that Project uses for its older account table.
     */
    private static final String AUTHORIZATION_INFO_KEY = "_authorizatonInfo";
    
    private static final int TRANSIENT_VARIABLE_COUNT = 1;
    private static final long serialVersionUID = 3994328266783565463L;
}
