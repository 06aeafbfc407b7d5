package nlk.soup.common;

import nlk.base.BaseStorableObject;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Maintains public information about a SoupUser.
 */
public class SoupUserPublicInfo extends BaseStorableObject
{
	
	/**
	 * These fields are transient, so their state survives storage only through the hashtable
	 * filled by updateHashtable() and read back by updateTransients().
	 */
	private transient String _userid;
	private transient String _username;
	private transient String _currentUserid;
	private transient boolean _anonymousParticipationMode;
	
	private static final String USERID_KEY = "userid";
	private static final String USERNAME_KEY = "username";
	private static final String CURRENT_USERID_KEY = "current_userid";
	private static final String ANONYMOUS_PARTICIPATION_MODE = "anonymous_participation_mode";

	/**
	 * Passed to the BaseStorableObject constructor and matches the four fields written in
	 * updateHashtable(); keep it in step when adding or removing a stored field.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 4;
	private static final long serialVersionUID = -8305928332867684291L;
		
	
	/**
	 * Creates a new SoupUserPublicInfo object
	 * 
	 * @param userid The unique identity of a SoupUser
	 * @param username The name of a SoupUser 
	 * @param currentUserid The current unique identity of a SoupUser (the unique identity can change over time)
	 */
	public SoupUserPublicInfo(String userid, String username, String currentUserid)
	{
		// The base class must be set up with the field count before any field is assigned.
		super(TRANSIENT_VARIABLE_COUNT);
		
		// All three ids are required, so equals() and the getters can rely on non-null strings.
		if (userid == null)
			throw new NullPointerException("userid");
			
		if (username == null)
			throw new NullPointerException("username");
			
		if (currentUserid == null)
			throw new NullPointerException("currentUserid");
		
		_userid = userid;
		_username = username;
		_currentUserid = currentUserid;
		// A new user always starts outside anonymous participation mode; only the setter changes
		// it.
		_anonymousParticipationMode = false;		
	}

	
	/**
	 * If the specified object is a SoupUserPublicInfo object, then the userid, username
	 * and current userid are compared, ignoring case.
	 * 
	 * @param obj The obejct to be compared for equality
	 * @return true if obj is a SoupUserPublicInfo with the same userid, username and current userid
	 */	
	public boolean equals(Object obj)
	{
		// The anonymous participation flag takes no part in equality, so two objects differing
		// only in that flag are equal.
		SoupUserPublicInfo info;
		
		if (obj instanceof SoupUserPublicInfo == false)
			return false;
			
		info = (SoupUserPublicInfo)obj;
		
		// The comparison ignores case, so "Alice" and "alice" count as the same userid; hashCode
		// follows this rule.
		if (info.getUserid().equalsIgnoreCase(_userid) == false)
			return false;
		
		if (info.getUsername().equalsIgnoreCase(_username) == false)
			return false;
			
		if (info.getCurrentUserid().equalsIgnoreCase(_currentUserid) == false)
			return false;
			
		return true;
	}

	
	/**
	 * Computes a hash code that agrees with equals(), ignoring case.
	 * 
	 * @return The hash code of this object
	 */
	public int hashCode()
	{
		int hash = caseInsensitiveHash(_userid);
		hash = 31 * hash + caseInsensitiveHash(_username);
		hash = 31 * hash + caseInsensitiveHash(_currentUserid);
		return hash;
	}

	
	private static int caseInsensitiveHash(String s)
	{
		if (s == null)
			return 0;
		int hash = 0;
		for (int i = 0; i < s.length(); i++)
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		return hash;
	}

	
	/**
	 * Retrieves the unique identity of this user
	 * 
	 * @return The unique identity of this user
	 */		
	public String getUserid()
	{
		return _userid;
	}

	
	/**
	 * Retrieves the name of this user
	 * 
	 * @return The name of this user
	 */		
	public String getUsername()
	{
		return _username;
	}
		
	
	/**
	 * Retrieves the current userid of this user
	 * 
	 * @return The current userid of this user
	 */		
	public String getCurrentUserid()
	{
		return _currentUserid;
	}
	
	
	/**
	 * Is this user participating in anonymous mode?
	 * 
	 * @return Boolean indicating if this user is participating in anonymous mode
	 */		
	public boolean isAnonymousParticipationMode()
	{
		return _anonymousParticipationMode;
	}
		
		
	/**
	 * Resets the current userid for this user
	 * 
	 * @param currentUserid The new current userid for this user
	 */		
	public void setCurrentUserid(String currentUserid)
	{
		// Keeps the non-null rule set up in the constructor, which equals() relies on.
		if (currentUserid == null)
			throw new NullPointerException("currentUserid");
			
		_currentUserid = currentUserid;	
	}
	
	
	/**
	 * Sets whether this user is participating in anonymous mode.
	 * 
	 * @param anonymousParticipationMode The boolean indicating if this user is participating in anonymous mode
	 */		
	public void setAnonymousParticipationMode(boolean anonymousParticipationMode)
	{
		_anonymousParticipationMode = anonymousParticipationMode;
	}		
	/**
	 * @see nlk.base.BaseStorableObject#updateHashtable()
	 */	
	public void updateHashtable()
	{
		// The base class entries are written first, then this class adds its own four keys.
		super.updateHashtable();
		
		put(USERID_KEY, _userid);
		put(USERNAME_KEY, _username);
		put(CURRENT_USERID_KEY, _currentUserid);
		// Stored as a Boolean object, because updateTransients() casts the value back to Boolean.
		put(ANONYMOUS_PARTICIPATION_MODE, Boolean.valueOf(_anonymousParticipationMode));
	}
		

	/**
	 * @see nlk.base.BaseStorableObject#updateTransients()
	 */	
	public void updateTransients()
	throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		// The base restore runs first and may throw the version or missing-field exceptions before
		// any field here is touched.
		super.updateTransients();
		
		_userid = (String)get(USERID_KEY);
		_username = (String)get(USERNAME_KEY);
		_currentUserid = (String)get(CURRENT_USERID_KEY);
		// Unboxing throws a NullPointerException if the stored table has no anonymous
		// participation entry.
		_anonymousParticipationMode = ((Boolean)get(ANONYMOUS_PARTICIPATION_MODE)).booleanValue();
	}		
}

// EOF SoupUserPublicInfo.java
