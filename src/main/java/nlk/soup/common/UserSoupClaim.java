package nlk.soup.common;

import nlk.base.ExtVector;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * The UserSoupClaim object represents an actual claim that users can
 * request to be published.
 */
public class UserSoupClaim extends SoupClaim
{
	/**
	 * These fields are transient; their state survives storage only through the hashtable written
	 * by updateHashtable().
	 */
	private transient ExtVector _propositions;
	private transient int _numInstancesInCmap;
	private transient boolean _isClaimPublished;	
	private transient PublishedSoupClaim _publishedClaim;
	
	private static final String PROPOSITIONS_KEY = "proposition";
	private static final String NUM_INSTANCES_IN_CMAP_KEY = "num_instances_in_cmap";
	private static final String IS_CLAIM_PUBLISHED_KEY = "is_claim_published";
	private static final String PUBLISHED_CLAIM_KEY = "published_claim";

	/**
	 * Matches the four fields written in updateHashtable(); change both together.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 4;	
	private static final long serialVersionUID = -6226603754909888162L;
		
	/**
	 * Creates a new UserSoupClaim object with the specified SoupProposition and
	 * sequence number.
	 * 
	 * @param prop The SoupProposition representing this SoupClaim.
	 * @param sequenceNumber The sequence number to use for this SoupClaim.
	 */
	public UserSoupClaim(SoupProposition prop, int sequenceNumber)
	{
		// The sequence number and field count go to the SoupClaim base before the null check runs.
		super(sequenceNumber, TRANSIENT_VARIABLE_COUNT);
		
		if (prop == null)
			throw new NullPointerException("prop");
			
		// The list always starts with exactly one proposition, the one given here.
		_propositions = new ExtVector();
		_propositions.addElement(prop);
		_isClaimPublished = false;
	}
	
	
	/**
	 * Adds the specified proposition to the end of the list of SoupPropositions
	 * maintained by this claim.
	 * <p>
	 *     The internally maintained list of SoupPropositions is unordered and
	 *     addProposition() adds the new SoupProposition to the end of the list.
	 * </p>
	 * @param prop The SoupProposition to be added to this SoupClaim.
	 */
 	public void addProposition(SoupProposition prop)
 	{
 		// Duplicates are skipped, so adding a proposition already in the list does nothing.
 		if (_propositions.contains(prop) == false)
 			_propositions.addElement(prop);
 	}

	
	/**
	 * Removes the specified SoupProposition from this SoupClaim.
	 * @param prop The SoupProposition to remove from this SoupClaim.
	 */	
	public void removeProposition(SoupProposition prop)
 	{
 		// Removing the only proposition leaves the list empty, and getProposition() then throws.
 		_propositions.removeElement(prop);
 	} 	

 	
	/**
	 * Searches through the list of SoupPropositions for the SoupProposition
	 * specified. 
	 * @param prop The SoupProposition to search for in the propositions list.
	 * @return true If the specified SoupProposition is found, false otherwise. 
	 */	
 	public boolean containsProposition(SoupProposition prop)
 	{
 		return _propositions.contains(prop);
 	}
 	

 	/**
 	 * A UserSoupClaim can have multiple SoupProposition objects associated
 	 * with it.  Therefore this method returns whatever SoupProposition occurs
 	 * in the first element position of the propositions vector.
 	 * @return The first Proposition object found in the propositions Vector.
 	 */
 	public SoupProposition getProposition()

 	{
 		// Throws ArrayIndexOutOfBoundsException if every proposition has been removed.
 		return (SoupProposition)_propositions.elementAt(0);
 	}


	/**
	 * Retrieves the number of SoupPropositions objects currently maintained
	 * by this User SoupClaim.
	 * 
	 * @return The size of the vector containing the SoupPropositions.
	 */	
 	public int getNumPropositions()
	{
		return _propositions.size();
	}

	
	/**
	 * Retrieves the Vector of SoupPropositions maintained by this User SoupClaim.
	 * 
	 * @return The vector of SoupPropositions.
	 */
 	public ExtVector getPropositions()
	{
		// The live vector is returned; changes made by callers bypass the duplicate check in
		// addProposition().
		return _propositions;
	}


	/**
	 * Indicates whether this SoupClaim has been published or not.
	 * 
	 * @return A boolean indicating whether this SoupClaim has been published or not.
	 */
	public boolean isClaimPublished()
	{
		return _isClaimPublished;
	}
	
	
	/**
	 * Retrieves the PublishedSoupClaim associated with this SoupClaim.
	 * 
	 * @return The associated published claim.
	 */	
	public PublishedSoupClaim getPublishedClaim()
	{
		return _publishedClaim;
	}


	/**
	 * Sets the boolean value of _isClaimPublished to the value of the parameter
	 * isClaimPublished.
	 * 
	 * @param isClaimPublished Boolean indicating whether the specified SoupClaim is
	 * or isn't published.
	 */
	public void setIsClaimPublished(boolean isClaimPublished)
	{
		_isClaimPublished = isClaimPublished;
	}
		

	/**
	 * Sets the published claim associated with this SoupClaim object to
	 * the specified SoupClaim.
	 * 
	 * @param publishedClaim The SoupClaim to be set as the published claim
	 * associated with this SoupClaim object
	 */	
	public void setPublishedClaim(PublishedSoupClaim publishedClaim)
	{
		// This does not change the published flag; setIsClaimPublished() is a separate call.
		_publishedClaim = publishedClaim;	
	}
	

	/**
	 * @see nlk.base.BaseStorableObject#updateHashtable()
	 */
	public void updateHashtable()
	{
		super.updateHashtable();
		
		put(PROPOSITIONS_KEY, _propositions);
		// Stored as an Integer object, because updateTransients() casts it back to Integer.
		put(NUM_INSTANCES_IN_CMAP_KEY, Integer.valueOf(_numInstancesInCmap));
		put(IS_CLAIM_PUBLISHED_KEY, Boolean.valueOf(_isClaimPublished));
		// The published claim is written only when it is set, so get() then finds no entry and the
		// field reads back as null.
		if (_publishedClaim != null)
			put(PUBLISHED_CLAIM_KEY, _publishedClaim);
	}

	
	/**
	 * @see nlk.base.BaseStorableObject#updateTransients()
	 */
	public void updateTransients()
	throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
	{
		super.updateTransients();
		
		_propositions = (ExtVector)get(PROPOSITIONS_KEY);
		// Unboxing throws a NullPointerException if the stored table has no instance count entry.
		_numInstancesInCmap = ((Integer)get(NUM_INSTANCES_IN_CMAP_KEY)).intValue();
		_isClaimPublished = ((Boolean)get(IS_CLAIM_PUBLISHED_KEY)).booleanValue();
		_publishedClaim = (PublishedSoupClaim)get(PUBLISHED_CLAIM_KEY);
	}
}

// EOF UserSoupClaim.java
