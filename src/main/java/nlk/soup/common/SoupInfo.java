package nlk.soup.common;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.BaseStorableObject;
import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.exception.soup.SoupXcp;
import nlk.soup.utils.SoupFilter;

/**
 * Keeps two views of the same published claims in step: one keyed by canonical form, one keyed by
 * publishing cmap. Every method that adds or removes a publisher must update both tables, or
 * lookups by cmap will return claims that the main table no longer holds.
 */
public class SoupInfo extends BaseStorableObject
{
  /**  ExtHashtable of PublishedSoupClaim objects keyed by their claim's canonical form.  Note that claims with no publishers
          are not stored in this table.
   */

  private transient ExtHashtable _publishedSoupClaims;

  /**  ExtHashtable (keyed by cmap res id) of ExtHashtables that describe which cmap published what claims.  The latter ExtHashtables contain
             Strings that are the canonical forms of the claims published by the particular cmap along with pointers to their corresponding
             PublishedSoupClaim objects.
   */

  private transient ExtHashtable _claimsByCmapResId;

  /** Filter applied to this soup. */

  private transient SoupFilter _soupFilter;

  /**  Our group of soup clients may allow user's to participate in the soup using throw-away userids ("anonymous participation").
   */

  private transient boolean _allowAnonymousUserParticipation;

  /**  This flag limits whether users are allowed to unpublish (or withdraw - same thing)  propositions that they did not originally
          publish.
   */

  private transient boolean _allowUsersToUnpublishClaims;

  /**  Keeps track of how many claims we have published so far in this soup.  Incremented after each publishing of a claim.  The purpose is to
           insure that a unique sequence number is assigned to each published claim.
   */

  private transient int _claimCounter;

  private static final String PUBLISHED_SOUP_CLAIMS_KEY = "published_soup_claims";
  private static final String CLAIMS_BY_CMAP_RES_ID_KEY = "claims_by_cmap_soup_id";
  private static final String SOUP_FILTER_KEY = "soup_filter";
  private static final String ALLOW_ANONYMOUS_USER_PARTICIPATION_KEY = "allow_anonymous_user_participation";
  private static final String ALLOW_USERS_TO_UNPUBLISH_CLAIMS_KEY = "allow_users_to_unpublish_claims";
  private static final String CLAIM_COUNTER_KEY = "claim_counter";

  /**
   * Must equal the number of fields written in updateHashtable; it is handed to the base class
   * when the object is built.
   */
  private static final int TRANSIENT_VARIABLE_COUNT = 6;

  private static final long serialVersionUID = 8930098933632563059L;

  public SoupInfo (SoupFilter soupFilter,
                   boolean allowAnonymousUserParticipation,
                   boolean allowUsersToUnpublishClaims)
  {
    // The count is given to the base class before any field is set.
    super(TRANSIENT_VARIABLE_COUNT);

    if (soupFilter == null)
    {
      throw new NullPointerException("soupFilter");
    }

    _soupFilter = soupFilter;

    _allowAnonymousUserParticipation = allowAnonymousUserParticipation;

    _allowUsersToUnpublishClaims = allowUsersToUnpublishClaims;

    _publishedSoupClaims = new ExtHashtable();
    _claimsByCmapResId = new ExtHashtable();
    _claimCounter = 0;
  }

  /**  Resets the contents of the SoupInfo object from a list of PublishedSoupClaim objects.  The claims are inserted into their
           hashtables, and the claim counter is set past the highest sequence number found in the PublishedSoupClaim objects.
   */

  public void setInfoFromXML (Vector publishedClaims, int claimCounter)
  {
    // Both tables are rebuilt from scratch, so any claims held before this call are dropped rather
    // than merged.
    _publishedSoupClaims = new ExtHashtable();
    _claimsByCmapResId = new ExtHashtable();

    // The counter starts from the stored value and is only raised, never lowered. With a stored
    // counter of 3 and a claim numbered 7, the result is 8, so the next claim published gets 8 and
    // does not reuse a number already loaded.
    int maxCounter = claimCounter;

    for (int i=0; i < publishedClaims.size(); i++)
    {
      PublishedSoupClaim claim = (PublishedSoupClaim) publishedClaims.get(i);

      // Claims without publishers are skipped entirely, so their sequence numbers do not raise the
      // counter either.
      if (claim.hasPublishers() == true)    // If the claim has no publishers, there is no need to update the claim tables and its counter.
      {
        SoupProposition proposition = claim.getProposition();

        maxCounter = Math.max(maxCounter, claim.getSequenceNumber() + 1);

        // Update the hashtable keyed by claim canonical forms.

        _publishedSoupClaims.put(proposition.toCanonicalForm(), claim);

        // Now deal with the hashtable keyed by cmap res ids.

        Vector publisherInfos = claim.getClaimPublishers();

        for (int j=0; j < publisherInfos.size(); j++)
        {
          PublishedSoupClaimPublisherInfo publisherInfo = (PublishedSoupClaimPublisherInfo) publisherInfos.get(j);

          // A cmap gets an inner table only when it has at least one claim with publishers, which
          // matches what publishClaim builds.
          ExtHashtable cmapResIdClaims = (ExtHashtable) _claimsByCmapResId.get(publisherInfo.getCmapResId());

          if (cmapResIdClaims == null)
          {
            cmapResIdClaims = new ExtHashtable();        // No claims recorded for this cmap yet.
            _claimsByCmapResId.put(publisherInfo.getCmapResId(), cmapResIdClaims);
          }

          // The same PublishedSoupClaim object goes in both tables, so later changes to it through
          // either table are seen through the other.
          cmapResIdClaims.put(proposition.toCanonicalForm(), claim);
        }
      }
    }

    // The counter is assigned directly rather than under the lock. This method is not
    // synchronized, unlike the methods that publish and unpublish.
    _claimCounter = maxCounter;
  }

  /**  Adds the specified claim/proposition to the list of published claims if it is already not there.  If it already exists, method simply
           adds the publisher to the claim.  This method should be called when either a new cmap joins the soup or an old cmap
           decides to publish a new claim that it did not publish before.
    <p>
    @param claim Claim that is being published.
    @param userInfo User description that is publishing the claim.
    @param cmapResId Object id for the resource that is publishing n this soup.
   */

  public synchronized void publishClaim (SoupProposition claim, SoupUserPublicInfo userInfo, ObjectId cmapResId)
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    if (userInfo == null)
    {
      throw new NullPointerException("userInfo");
    }

    if (cmapResId == null)
    {
      throw new NullPointerException("cmapResId");
    }

    // Determine if we already have a record of propositions in this canonical form.

    String claimCanonicalForm = claim.toCanonicalForm();

    // Claims are matched by canonical form, so two propositions with the same canonical form count
    // as one claim with several publishers.
    PublishedSoupClaim psc = (PublishedSoupClaim) _publishedSoupClaims.get(claimCanonicalForm);

    if (psc == null)     // No claim or soup proposition in this form has been published before.
    {
      // The post-increment hands out the current value and then advances the counter. A counter of
      // 0 gives the first claim number 0, and the counter becomes 1.
      psc = new PublishedSoupClaim(claim, userInfo, cmapResId, _claimCounter++);

      _publishedSoupClaims.put(claimCanonicalForm, psc);
    }
    else
    {
      // Indicate that one more cmap has published this claim.

      psc.addClaimPublisher(claim, userInfo, cmapResId);
    }

    // Update the cmaps claims mapping.

    ExtHashtable cmapResIdClaims = (ExtHashtable) _claimsByCmapResId.get(cmapResId);    // Look for claims associated with the particular cmap.

    if (cmapResIdClaims == null)    // Claim publisher cmap/resource is not already in the hashtable.
    {
      cmapResIdClaims = new ExtHashtable();
      _claimsByCmapResId.put(cmapResId, cmapResIdClaims);
    }

    // Putting the same key again for a cmap that already published this claim simply overwrites
    // the entry with the same object.
    cmapResIdClaims.put(claimCanonicalForm, psc);
  }

  /**  Unpublishes the specified claim for the specified cmap.  Returns null unless the claim is left with no publishers and has a discussion
           thread.  In such a case, it is up to the soup owner to check to see whether the dt selected for return actually exists (as a dt).
           Throws an exception if the claim to be unpublished does not exist.
    <p>
    @param claim Claim to unpublish.
    @param cmapResId Organization which was publishing the specified claim.
    @return If no discussion thread has to be removed, null is returned; otherwise a pointer to the discussion thread to remove is returned.
   */

  public synchronized SoupDTInfo unpublishClaim (SoupProposition claim, ObjectId cmapResId) throws SoupXcp
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    if (cmapResId == null)
    {
      throw new NullPointerException("cmapResId");
    }

    // getPublishedSoupClaim returns null rather than throwing, so the null check below is what
    // turns a missing claim into SoupXcp(11).
    PublishedSoupClaim psc = getPublishedSoupClaim(claim);    // Retrieve the claim using the claim's canonical form.  Throws exception
                                                              // if none found because if exception was not thrown, would get null pointer.
    if (psc == null)
    {
      System.out.println("SoupInfo::unpublishClaim: Error - claim does not exist");
      throw new SoupXcp(SoupXcp.CLAIM_NOT_FOUND);    // Claim being unpublished is not here.
    }

    // Remove the publisher from the claim's entry, and if there are no other cmap/resources that call this claim published, remove this entire
    // object from the main table.

    psc.removeClaimPublisher(cmapResId);

    SoupDTInfo dtInfoToRemove = null;
    String claimCanonicalForm = claim.toCanonicalForm();

    if (!psc.hasPublishers())    // We need to remove this entry from the main claims table.
    {
      _publishedSoupClaims.remove(claimCanonicalForm);    // Get rid of this entry since no cmap publishes it.

      if (psc.hasDTInfo())    // Discussion thread was created for this claim.
      {
        dtInfoToRemove = psc.getDTInfo();
      }
    }

    // This assumes the cmap has an entry. A cmap that never published any claim gets null here,
    // and the remove call after it would throw NullPointerException. The inner table is left in
    // place even when it becomes empty.
    ExtHashtable cmapResIdClaims = (ExtHashtable) _claimsByCmapResId.get(cmapResId);    // Look for entry describing what claims were published
                                                                        // by this cmap.
    cmapResIdClaims.remove(claimCanonicalForm);                         // Just remove it.

    // A non-null value is returned only when this was the last publisher and a discussion thread
    // was attached.
    return dtInfoToRemove;
  }

  /**  Unpublishes all claims that were published by the specified cmap.  Warning: one should know what he/she is doing when calling this
           method because we may remove discussion threads of each claim that is unpublished, as long as no other cmaps publish each of those
           claims.  This method will not throw an exception if the specified cmap did not have any claims published
           with us.  It will continue as if nothing was unpublished.
    <p>
    @param cmapResId Organization that wants to unpublish all of its claims.
    @return A list of discussion threads that may have to be removed as well because their claims were not published by anyone else.
   */

  public synchronized ExtVector unpublishCmapsClaims (ObjectId cmapResId) throws SoupXcp
  {
    if (cmapResId == null)
    {
      throw new NullPointerException("cmapResId");
    }

    ExtHashtable cmapResIdClaims = (ExtHashtable) _claimsByCmapResId.get(cmapResId);

    ExtVector dtsToRemove = new ExtVector();

    // A cmap with no entry is not an error; the caller gets an empty vector back.
    if (cmapResIdClaims == null)    // Organization was not publishing anything with us at the time.
    {
      return dtsToRemove;    // Just return empty vector.
    }

    // Remove each entry from the main claims table for those claims that no one else claims.

    Enumeration e = cmapResIdClaims.keys();

    // The inner table is only read while its keys are enumerated. The whole entry is dropped after
    // the loop, so nothing is removed from the table being enumerated.
    while (e.hasMoreElements())    // Go through each claim originally published by the cmap, and remove the cmap reference from the
                                   // appropriate PublishedSoupClaim object.
    {
      String claimCanonicalForm = (String) e.nextElement();

      PublishedSoupClaim psc = (PublishedSoupClaim) cmapResIdClaims.get(claimCanonicalForm);

      if (psc == null)
      {
        // The inner table stores PublishedSoupClaim values directly, so a null here means the two
        // tables have drifted apart.
        throw new SoupXcp(SoupXcp.CLAIM_NOT_FOUND);    // Claim being unpublished is not here? Never should happen
      }

      psc.removeClaimPublisher(cmapResId);

      if (!psc.hasPublishers())
      {
        _publishedSoupClaims.remove(claimCanonicalForm);    // Get rid of this entry since no cmap publishes it.

        if (psc.hasDTInfo())
        {
          dtsToRemove.addElement(psc.getDTInfo());
        }
      }
    }

    // The cmap's entry is removed only after every claim has been handled. If the SoupXcp above is
    // thrown, the claims already processed have lost this publisher, but the entry is still
    // present.
    _claimsByCmapResId.remove(cmapResId);

    return dtsToRemove;
  }

  /**  Used by update logic to track down claims published by organizations that change their claims.  The routine really switches "its old self"
           with "its new claim incarnation."
    <p>
    @param claim New claim that the cmap is to publish now.
    @param cmapResId Organization that is changing its claim.
   */

  public synchronized void switchPublishedProposition (SoupProposition claim, ObjectId cmapResId) throws SoupXcp
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    if (cmapResId == null)
    {
      throw new NullPointerException("cmapResId");
    }

    PublishedSoupClaim psc = getPublishedSoupClaim(claim);    // Retrieve the claim using the claim's canonical form.  Throws exception
                                                              // if none found because if exception was not thrown, would get null pointer.
    if (psc == null)
    {
      // The message names unpublishClaim even though the call comes from
      // switchPublishedProposition.
      System.out.println("SoupInfo::unpublishClaim: Error - claim does not exist");
      throw new SoupXcp(SoupXcp.CLAIM_NOT_FOUND);    // Claim being unpublished is not here.
    }

    // Only the claim object changes. Both tables stay keyed by the old canonical form, so the new
    // proposition must share that canonical form, or later lookups will miss.
    psc.switchPublishersProposition(claim, cmapResId);    // Just let the PublishedSoupClaim object handle the switch.
  }

  /**  Removes the specified claim from the published claims.  This means the following information is deleted: the main entry keyed by the
           claim's canonical form in the _publishedSoupClaims table, and every claim entry in the _claimsByCmapResId table.  The claim's
           discussion thread is not removed here; its info is returned to the caller.
    <p>
    @param claim Claim to be removed.
    @return Pointer to the discussion thread info that was associated with the claim.
   */

  public synchronized SoupDTInfo removeClaim (SoupProposition claim) throws SoupXcp
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    PublishedSoupClaim psc = getPublishedSoupClaim(claim);    // Retrieve the claim using the claim's canonical form.  Throws exception
                                                              // if none found because if exception was not thrown, would get null pointer.
    if (psc == null)
    {
      // The message names unpublishClaim even though the call comes from removeClaim.
      System.out.println("SoupInfo::unpublishClaim: Error - claim does not exist");
      throw new SoupXcp(SoupXcp.CLAIM_NOT_FOUND);    // Claim being removed is not here.
    }

    String claimCanonicalForm = claim.toCanonicalForm();

    // Remove all claim entries in the _claimsByCmapResId table.

    Vector claimPublishers = psc.getClaimPublishers();

    // Each publisher's inner table is expected to exist; a missing one throws NullPointerException
    // partway through, leaving the earlier publishers' entries already removed.
    for (int i=0; i < claimPublishers.size(); i++)
    {
      PublishedSoupClaimPublisherInfo info = (PublishedSoupClaimPublisherInfo) claimPublishers.elementAt(i);

      // Inner tables are left in place even when they become empty.
      ExtHashtable cmapResIdClaims = (ExtHashtable) _claimsByCmapResId.get(info.getCmapResId());
      cmapResIdClaims.remove(claimCanonicalForm);
    }

    // Remove the entry from the _publishedSoupClaims hashtable;

    _publishedSoupClaims.remove(claimCanonicalForm);

    // Return the discussion thread info if there is one.

    if (psc.hasDTInfo())
    {
      return psc.getDTInfo();
    }
    else
    {
      return null;
    }
  }

  /**  Adds the discussion thread info to the published claim specified in the second argument.  Throws exception if the specified claim is
           not published by us; in that case, the user must publish the claim before proceeding.  Any existing dt info is replaced.
    <p>
    @param dtInfo Simple record that describes the newly-created discussion thread.
    @param claim Claim describing the discussion thread.
   */

  public synchronized void addDiscussionThread (SoupDTInfo dtInfo, SoupProposition claim) throws SoupXcp
  {
    if (dtInfo == null)
    {
      throw new NullPointerException("dtInfo");
    }

    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    PublishedSoupClaim psc = getPublishedSoupClaim(claim);               // Retrieve the claim using the claim's canonical form.

    if (psc == null)
    {
      // A discussion thread can only be attached to a claim that currently has an entry, meaning
      // at least one publisher.
      throw new SoupXcp(SoupXcp.CLAIM_NOT_FOUND);                  // Argh, claim does not exist; the user will have to publish it first.
    }

    psc.setDTInfo(dtInfo);
  }

  /**  Removes the discussion thread info from the published claim specified in the argument.  If the claim does not have a discussion
           thread associated with it, it just gets ignored.  In any case, the old discussion thread reference is returned.
    <p>
    @param claim Claim describing the discussion thread.
    @return Reference to the old discussion thread that is now orphaned.
   */

  public synchronized SoupDTInfo removeDiscussionThread (SoupProposition claim) throws SoupXcp
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    PublishedSoupClaim psc = getPublishedSoupClaim(claim);                // Retrieve the claim using the claim's canonical form.

    if (psc == null)
    {
      throw new SoupXcp(SoupXcp.CLAIM_NOT_FOUND);                    // Argh, claim does not exist; the user will have to publish it first.
    }

    SoupDTInfo dtInfoToRemove = psc.getDTInfo();                          // Get the old discussion thread info.

    // Both the thread info and the temporary thread info are cleared, so neither remains attached
    // to the claim afterward.
    psc.setDTInfo(null);                                                  // Just reset DTInfo to null.  This indicates to the soup access that the discussion thread is not separate.
    psc.setTmpDTInfo(null);                                               // The tmp_dt_info object may still be there, so clear it as well.

    return dtInfoToRemove;
  }

  /**  Returns the specified claim's discussion thread, if it exists.
    <p>
    @param claim Claim whose discussion thread is to be returned.
    @return Discussion thread info.
   */

  public synchronized SoupDTInfo getDiscussionThread (SoupProposition claim) throws SoupXcp
  {
    if (claim == null)
    {
      throw new NullPointerException("claim");
    }

    PublishedSoupClaim psc = getPublishedSoupClaim(claim);               // Retrieve the claim using the claim's canonical form.

    if (psc == null)
    {
      throw new SoupXcp(SoupXcp.CLAIM_NOT_FOUND);                  // Argh, claim does not exist; the user will have to publish it first.

    }

    return psc.getDTInfo();                                              // Will return null if no discussion thread exists.
  }

  /**
   * The live table is returned, not a copy. Callers that change it bypass this object's lock and
   * the link to the per-cmap table.
   */
  public synchronized ExtHashtable getPublishedSoupClaims ()
  {
    return _publishedSoupClaims;
  }

  /**  Will return the specified published claim.  If claim cannot be found, null is returned.  Object is retrieved using the specified claim's
           canonical form.
    <p>
    @param claim Claim whose published claim is to be returned.  Note that it is likely that the returned "claim" will have a different value
           for its verification string.
   */

  public synchronized PublishedSoupClaim getPublishedSoupClaim (SoupProposition claim)
  {
    // A null claim throws NullPointerException here; unlike the other methods, there is no
    // explicit check.
    String claimCanonicalForm = claim.toCanonicalForm();

    return (PublishedSoupClaim) _publishedSoupClaims.get(claimCanonicalForm);
  }

  /**
   * The live table is returned, not a copy; the same care applies as for getPublishedSoupClaims.
   */
  public synchronized ExtHashtable getClaimsByCmapResId ()
  {
    return _claimsByCmapResId;
  }

  public synchronized ExtHashtable getClaimsByCmapResId (ObjectId cmapResId)
  {
    return (ExtHashtable) _claimsByCmapResId.get(cmapResId);    // May return null if cmap does not exist.
  }

  /**
   * This read is not synchronized, so a caller may see a value that is not up to date while
   * another thread is publishing.
   */
  public int getClaimCounter ()
  {
    return _claimCounter;
  }

  public synchronized SoupFilter getSoupFilter ()
  {
    return _soupFilter;
  }

  public synchronized boolean allowAnonymousUserParticipation ()
  {
    return _allowAnonymousUserParticipation;
  }

  public synchronized boolean allowUsersToUnpublishClaims ()
  {
    return _allowUsersToUnpublishClaims;
  }

  public synchronized void setSoupFilter (SoupFilter filter)
  {
    if (filter == null)
    {
      throw new NullPointerException("filter");
    }

    _soupFilter = filter;
  }

  public synchronized void setAllowAnonymousUserParticipation (boolean allowAnonymousUserParticipation)
  {
    _allowAnonymousUserParticipation = allowAnonymousUserParticipation;
  }

  public synchronized void setAllowUsersToUnpublishClaims (boolean allowUsersToUnpublishClaims)
  {
    _allowUsersToUnpublishClaims = allowUsersToUnpublishClaims;
  }

  // ============================================================
  // The following methods are for reading/writing to XMLObjects.
  // ============================================================

  /**  Must be called previous to serialization by high-level function (preferably - not automatically within writeObject()).
   *   Call writeObject() of overriding class after calling updateHashtable in this class.
   */

  @Override
  public void updateHashtable ()
  {
    // The base class fills its entries first; the keys here must not collide with the base class
    // keys.
    super.updateHashtable();

    put(PUBLISHED_SOUP_CLAIMS_KEY,       _publishedSoupClaims);
    put(CLAIMS_BY_CMAP_RES_ID_KEY,       _claimsByCmapResId);
    put(SOUP_FILTER_KEY,                 _soupFilter);
    // Booleans and the int are boxed because the hashtable holds only objects; updateTransients
    // unboxes them again.
    put(ALLOW_ANONYMOUS_USER_PARTICIPATION_KEY, Boolean.valueOf(_allowAnonymousUserParticipation));
    put(ALLOW_USERS_TO_UNPUBLISH_CLAIMS_KEY, Boolean.valueOf(_allowUsersToUnpublishClaims));
    put(CLAIM_COUNTER_KEY,               Integer.valueOf(_claimCounter));
  }

  /**  This method is only called externally by getTransients() of derived class.  It
   *   reads and updates transients of this class following base class' initialization of its transients.
   */

  @Override
  public void updateTransients () throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp
  {
    // The base class restores its state first. The casts here will throw if the stored entries
    // have a different type, and the unboxing will throw if an entry is missing.
    super.updateTransients();

    _publishedSoupClaims           = (ExtHashtable) get(PUBLISHED_SOUP_CLAIMS_KEY);
    _claimsByCmapResId             = (ExtHashtable) get(CLAIMS_BY_CMAP_RES_ID_KEY);
    _soupFilter                    = (SoupFilter) get(SOUP_FILTER_KEY);
    _allowAnonymousUserParticipation = ((Boolean) get(ALLOW_ANONYMOUS_USER_PARTICIPATION_KEY)).booleanValue();
    _allowUsersToUnpublishClaims = ((Boolean) get(ALLOW_USERS_TO_UNPUBLISH_CLAIMS_KEY)).booleanValue();
    _claimCounter                  = ((Integer) get(CLAIM_COUNTER_KEY)).intValue();
  }
}
