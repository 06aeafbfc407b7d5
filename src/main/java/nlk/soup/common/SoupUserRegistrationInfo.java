package nlk.soup.common;

import nlk.base.BaseStorableObject;
import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Maintains registration information for a SoupUser.
 */
public class SoupUserRegistrationInfo extends BaseStorableObject
{
	/**
	 * These fields are transient; their state is kept only through the hashtable written by
	 * updateHashtable().
	 */
	private transient SoupUser _user;
	private transient ExtHashtable _joinedCmaps;
	private transient boolean _isPermanentMember;
	
	private static final String USER_KEY = "user";
	private static final String JOINED_CMAPS_KEY = "joined_cmaps";
	private static final String IS_PERMANENT_MEMBER_KEY = "is_permanent_member";

	/**
	 * Matches the three fields stored in updateHashtable(); change both together.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 3;
	private static final long serialVersionUID = -5015529923784850119L;


	/**
	 * Creates a new SoupUserRegistrationInfo object for a SoupUser using the specified 
	 * given permanent or visiting status. The boolean value of isPermanentMember is set
	 * to the value of the parameter isPermanentMember.
	 * 
	 * @param user A SoupUser whose registration information is desired.
	 * @param isPermanentMember Boolean indicating whether the specified SoupUser has 
	 *                          permanent or visiting status.
	 */
	public SoupUserRegistrationInfo(SoupUser user, boolean isPermanentMember)
	{
		super(TRANSIENT_VARIABLE_COUNT);
		
		// A registration must always have a user; getSoupUser() never returns null for an object
		// built here.
		if (user == null)
			throw new NullPointerException("user");
			
		_user = user;
		_isPermanentMember = isPermanentMember;
		// Starts with an empty cmap table, so hasJoinedCmaps() is false until joinCmap() is
		// called.
		_joinedCmaps = new ExtHashtable();
	}

	
	/**
	 * Retrieves the SoupUser associated with this SoupUserRegistrationInfo object.
	 * 
	 * @return The SoupUser associated with this SoupUserRegistrationInfo object.
	 */		
	public SoupUser getSoupUser()
	{
		return _user;
	}

	
	/**
	 * Retrieves a list of ObjectIds for the cmaps joined by this SoupUser.  
	 * The list is maintained as an ExtHashtable where the keys and values are 
	 * the Cmaps' ObjectIds.
	 * 
	 * @return An ExtHashtable containing the ObjectIds of all the cmaps joined
	 *         by this SoupUser.
	 */
	public ExtHashtable getJoinedCmaps()
	{
		// The live table is returned, so callers that change it change this registration directly.
		return _joinedCmaps;
	}
	
	
	/**
	 * Indicates whether this SoupUser has permanent or visiting status.  A true 
	 * returned value indicates permanent status; false indicates visiting status.
	 * 
	 * @return A true returned value indicates permanent status; false indicates 
	 *         visiting status.
	 */
	public boolean isPermanentMember()
	{
		return _isPermanentMember;
	}


	/**
	 * Changes this SoupUserRegistrationInfo permanence status.
	 * If isPermanentMember is set true then this user's status is permanent.
	 * If isPermanentMember is set false then this user's status is visiting.
	 * 
	 * @param isPermanentMember The new (boolean) permanence status.
	 */
	public void setIsPermanentMember(boolean isPermanentMember)
	{
		_isPermanentMember = isPermanentMember;
	}
	
	
	/**
	 * This method adds the specified cmap ObjectId to the list of cmaps 
	 * joined by this SoupUser.
	 * 
	 * @param cmapResId The ObjectId of a cmap
	 */
	public void joinCmap(ObjectId cmapResId)
	{
		if (cmapResId == null)
			throw new NullPointerException("cmapResId");
			
		// Each ObjectId is both key and value, so joining the same cmap twice leaves one entry.
		_joinedCmaps.put(cmapResId, cmapResId);
		return;
	}
	
	
	/**
	 * This method removes the specified cmap ObjectId from the list 
	 * of cmaps joined by this SoupUser.
	 * 
	 * @param cmapResId The ObjectId of a cmap
	 */
	public void withdrawCmap(ObjectId cmapResId)
	{
		if (cmapResId == null)
			throw new NullPointerException("cmapResId");
			
		// Withdrawing a cmap that was never joined leaves the table unchanged.
		_joinedCmaps.remove(cmapResId);
		return;
	}
	
	
	/**
	 * Indicates whether the specified cmap ObjectId is in the list of
	 * cmaps joined by this SoupUser.
	 * 
	 * @param cmapResId The ObjectId of a cmap
	 * @return true if the specified cmap ObjectId is in the list of cmaps
	 *         joined by this SoupUser.
	 */
	public boolean isCmapJoined(ObjectId cmapResId)
	{
		// contains() checks the values of the table; since every key equals its value, this gives
		// the same answer as a key lookup.
		if (_joinedCmaps.contains(cmapResId) == true)
		{
			return true;
		}
		
		return false;
	}	
	
	
	/**
	 * This method returns true if this user has joined some cmaps, and false otherwise.
	 * 
	 * @return boolean indicating whether this user has joined some cmaps, and false otherwise.
	 */		
	public boolean hasJoinedCmaps()
	{
		if (_joinedCmaps.size() > 0)
		{
			return true;
		}
			
		return false;
	}		
	
	
	/**
	 * @see nlk.base.BaseStorableObject#updateHashtable()
	 */	
	public void updateHashtable()
	{
		// The base class entries go in first, then the user, cmap table and status flag.
		super.updateHashtable();
		
		put(USER_KEY, _user);
		put(JOINED_CMAPS_KEY, _joinedCmaps);
		// Stored as a Boolean object, because updateTransients() casts it back to Boolean.
		put(IS_PERMANENT_MEMBER_KEY, Boolean.valueOf(_isPermanentMember));
	}
		

	/**
	 * @see nlk.base.BaseStorableObject#updateTransients()
	 */	
	public void updateTransients()
	throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		super.updateTransients();
		
		_user = (SoupUser)get(USER_KEY);
		_joinedCmaps = (ExtHashtable)get(JOINED_CMAPS_KEY);
		// Unboxing throws a NullPointerException if the stored table has no permanent member
		// entry.
		_isPermanentMember = ((Boolean)get(IS_PERMANENT_MEMBER_KEY)).booleanValue();
	}
}

// EOF SoupUserRegistrationInfo.java
