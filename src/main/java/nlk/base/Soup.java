/*
 * Holds the membership and claim state of one soup. Userids that are invited but have not joined
 * sit in two unregistered lists. Users who have joined are kept in a table keyed by canonical
 * userid. A SoupInfo holds the published claims and discussion threads, and an append-only list
 * records every modification. Most mutating calls first check the caller: the placeholder owner
 * skips most checks, and other users must be registered with a matching password and have joined
 * the cmap. The call then delegates to SoupInfo and appends a SoupModificationHistory entry, so
 * clients can catch up from an index. A user moves from an unregistered list into the registered
 * table on the first joinCmap and leaves it after withdrawing their last cmap. All fields are
 * transient and are copied to and from the inherited table by updateHashtable and
 * updateTransients.
 */
package nlk.base;

import java.security.InvalidParameterException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.exception.soup.SoupXcp;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.SoupClientInfo;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupModificationHistory;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;
import nlk.soup.common.SoupUserPublicInfo;
import nlk.soup.common.SoupUserRegistrationInfo;
import nlk.soup.utils.SoupFilter;
import nlk.soup.utils.SoupUtils;

public class Soup extends Resource
{
	/**
	 * Both member lists are stored in canonical form so that later lookups, which canonicalize
	 * first, match them. A null list leaves its list empty. The start time of -1 lets
	 * getActualDaysUntilSoupExpires fill it in lazily. No history entries are recorded for the
	 * initial members.
	 */
	public Soup (SoupFilter soupFilter, int daysUntilSoupExpires, ExtVector permanentMembers, 
		ExtVector visitingContributors, boolean allowNonMembersToJoin, boolean allowAnonymousUserParticipation,
		boolean allowUsersToUnpublishClaims, boolean retainWithdrawnCmapsClaims)
	{
		super(TRANSIENT_VARIABLE_COUNT);

		_daysUntilSoupExpires = daysUntilSoupExpires;
		_soupExpirationCalculationTime = -1;

		_unregisteredPermanentMembers = new ExtVector();
		_unregisteredVisitingContributors = new ExtVector();

		if (permanentMembers != null)
		{
			for (int i = 0; i < permanentMembers.size(); i++)
			{
				String useridCanonicalForm = SoupUtils.toCanonicalForm((String)permanentMembers.elementAt(i));
				_unregisteredPermanentMembers.addElement(useridCanonicalForm);
			}
		}
	
		if (visitingContributors != null)
		{
			for (int i = 0; i < visitingContributors.size(); i++)
			{
				String useridCanonicalForm = SoupUtils.toCanonicalForm((String)visitingContributors.elementAt(i));
				_unregisteredVisitingContributors.addElement(useridCanonicalForm);
			}
		}

		_soupInfo = new SoupInfo(soupFilter, allowAnonymousUserParticipation, allowUsersToUnpublishClaims);
		_allowNonMembersToJoin = allowNonMembersToJoin;
		_retainWithdrawnCmapsClaims = retainWithdrawnCmapsClaims;

		_soupModificationHistory = new ExtVector(); 

		_registeredUsers = new ExtHashtable();

		//Create soup owner user
		_soupOwner = new SoupUser(SOUP_OWNER_PUBLIC_INFO, (new ObjectId()).toString());
		// The owner gets its own cmap resource id because joinCmap and addUser both reject the
		// owner's userid, so the owner never has a registration record from which joined cmaps
		// could be read; getClaimsByUserId uses this id instead.
		_soupOwnerCmapResId = new ObjectId();
	}
	
	/**
	 * Only a rename entry is appended; the name is not kept in any field here, so clients learn of
	 * it from the history.
	 */
	public void addSoupRenameToHistory(String name)
	{
		if (name == null)
			throw new NullPointerException("name");

		SoupModificationHistory history = new SoupModificationHistory();
		history.setRenameSoupHistory(name);
		_soupModificationHistory.addElement(history);
	}
	
	/**
	 * The filter is replaced in SoupInfo before the entry is recorded, so a client replaying
	 * history from an earlier index ends up with the new filter.
	 */
	public void changeSoupFilter(SoupFilter filter)
	{
		if (filter == null)
			throw new NullPointerException("filter");

		_soupInfo.setSoupFilter(filter);
		SoupModificationHistory history = new SoupModificationHistory();
		history.setChangeSoupFilterTypeHistory(filter);
		_soupModificationHistory.addElement(history);
	}

	/**
	 * Registers the user on first contact and then joins them to the cmap. The returned client
	 * info is built after the join; a join appends no history entry, so its index equals the
	 * history size before the call.
	 */
	public synchronized SoupClientInfo joinCmap(SoupUser user, ObjectId cmapResId) throws SoupXcp
	{
		if (user == null)
			throw new NullPointerException("user");
		if (cmapResId == null)
			throw new NullPointerException("cmapResId");

		// The canonical form is both the _registeredUsers key and the form stored in the
		// unregistered lists; the owner check compares it case-insensitively with the owner's raw
		// userid.
		String useridCanonicalForm = SoupUtils.toCanonicalForm(user.getPublicInfo().getUserid());

		//Does user already exist in soup?
		SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
		// A null result also covers a registered userid whose password does not match. That case
		// then falls through to the "userid already taken" check and fails with USERID_ALREADY_REGISTERED.
		if (suri == null)
		{
			//Is the userid already taken by another registered user or by the soup owner?
			if (_registeredUsers.containsKey(useridCanonicalForm) || _soupOwner.getPublicInfo().getUserid().equalsIgnoreCase(useridCanonicalForm))
				throw new SoupXcp(SoupXcp.USERID_ALREADY_REGISTERED, user);

			//Are they an unregistered permanent member?
			if (_unregisteredPermanentMembers.contains(useridCanonicalForm))
			{
				// The userid is taken off the unregistered list before registering, so it lives in
				// only one of the three collections; addUser relies on that when it checks for
				// duplicates.
				_unregisteredPermanentMembers.removeElement(useridCanonicalForm);
				suri = registerUser(user, true);
			}
			else if (_unregisteredVisitingContributors.contains(useridCanonicalForm))
			{
				_unregisteredVisitingContributors.removeElement(useridCanonicalForm);
				// An invited visiting contributor is registered with the permanent flag false.
				suri = registerUser(user, false);
			}
			else
			{
				//Is user a non-permanent member and does the soup allow non-memebers to join?
				if (!_allowNonMembersToJoin)
					throw new SoupXcp(SoupXcp.VISITING_CONTRIBUTORS_NOT_ALLOWED_TO_JOIN_SOUP, user);

				// Userids on neither list join as non-permanent users, and only while
				// _allowNonMembersToJoin is true.
				suri = registerUser(user, false);
			}
		}

		// This runs both for a newly registered user and for one already registered with a
		// matching password.
		suri.joinCmap(cmapResId);

		//Get soup client info (which will include this latest update)
		return getSoupClientInfo();
	}

	/**
	 * Unlike joinCmap, the user must already be registered. The method joins the cmap and then
	 * publishes each supplied claim under it in list order. An empty claim list only joins the
	 * cmap.
	 */
	public synchronized void joinCopiedCmap(SoupUser user,
	                                        ObjectId cmapResId, 
	                                        ExtVector publishedUserClaims) throws SoupXcp
	{
		if (user == null)
			throw new NullPointerException("user");
		if (cmapResId == null)
			throw new NullPointerException("cmapResId");
		if (publishedUserClaims == null)
			throw new NullPointerException("publishedUserClaims");

		//Does user already exist in soup?
		SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
		if (suri == null)
			throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);

		suri.joinCmap(cmapResId);

		//Add claims to soup
		SoupUserPublicInfo supi = user.getPublicInfo();
		// Each claim gets its own history entry, so a client replaying history sees them one by
		// one in the same order.
		for (int i = 0; i < publishedUserClaims.size(); i++)
		{
			SoupProposition claim = (SoupProposition)publishedUserClaims.elementAt(i);
			_soupInfo.publishClaim(claim, supi, cmapResId);
			SoupModificationHistory history = new SoupModificationHistory();
			history.setPublishClaimHistory(claim, supi, cmapResId);
			_soupModificationHistory.addElement(history);
		}
	}

	/**
	 * Permanent members are refused, and the cmap must be one the user has joined. The returned
	 * vector holds the discussion thread infos that SoupInfo reports for removal; it is empty when
	 * claims are retained.
	 */
	public synchronized ExtVector withdrawCmap(SoupUser user, ObjectId cmapResId) throws SoupXcp
	{
		if (user == null)
			throw new NullPointerException("user");
		if (cmapResId == null)
			throw new NullPointerException("cmapResId");

		//Does user already exist in soup?
		SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
		if (suri == null)
			throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);

		//Is user a permanent member of soup?
		if (suri.isPermanentMember())
			throw new SoupXcp(SoupXcp.PERMANENT_MEMBERS_MAY_NOT_WITHDRAW_CMAPS_FROM_SOUP, user);

		//Has user joined cmap?
		if (!suri.isCmapJoined(cmapResId))
			throw new SoupXcp(SoupXcp.CMAP_RES_ID_INVALID, cmapResId);

		// Starting with an empty vector means callers get an empty result rather than null when
		// claims are retained.
		ExtVector dtsToRemove = new ExtVector();

		//If soup is not retaining withdrawn cmaps claims, remove their own and any other users' claims to this cmap
		if (!_retainWithdrawnCmapsClaims)
		{
			// Claims are unpublished before the cmap leaves the user's joined set.
			// unpublishCmapsClaims appends its own entry, so one withdrawal can add up to two
			// history entries: unpublish and remove-user.
			dtsToRemove = unpublishCmapsClaims(cmapResId);
		}
	
		suri.withdrawCmap(cmapResId);
		
		//Does the user still have joined cmaps in this soup?
		if (!suri.hasJoinedCmaps())
		{
			//Remove user from registered users
			String useridCanonicalForm = SoupUtils.toCanonicalForm(user.getPublicInfo().getUserid());
			_registeredUsers.remove(useridCanonicalForm);

			SoupModificationHistory history = new SoupModificationHistory();
			// The permanent flag recorded here is always false, because permanent members were
			// rejected before this point.
			history.setRemoveUserHistory(user.getPublicInfo().getUserid(), suri.isPermanentMember());
			_soupModificationHistory.addElement(history);
		}

		return dtsToRemove;
	}
	
	//Brings the claims published for the cmap in line with the user's list:
	//publishes the user's claims that are missing and unpublishes the cmap's claims not in the list
	public synchronized void adjustPublishedClaims(SoupUser user, 
	                                               ObjectId cmapResId, 
	                                               ExtVector publishedUserClaims) throws SoupXcp
	{
		if (user == null)
			throw new NullPointerException("user");
		if (cmapResId == null)
			throw new NullPointerException("cmapResId");
		if (publishedUserClaims == null)
			throw new NullPointerException("publishedUserClaims");

		//Does user already exist in soup?
		SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
		if (suri == null)
			throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);

		//Has user joined cmap?
		if (!suri.isCmapJoined(cmapResId))
			throw new SoupXcp(SoupXcp.CMAP_RES_ID_INVALID, cmapResId);

		// get the propositions associated with the given CmapResId 
		ExtHashtable publishedSoupClaims = _soupInfo.getClaimsByCmapResId(cmapResId); //retrieve associated claims 

		// publish the user's propositions that are not yet published for this cmap
		SoupUserPublicInfo supi = user.getPublicInfo();
		// Membership is tested by canonical form against the cmap's claim table as read before
		// this loop. A null table means the cmap has no claims yet, so every user claim is
		// published.
		for (int i = 0; i < publishedUserClaims.size(); i++)
		{
			SoupProposition userProp = (SoupProposition)publishedUserClaims.elementAt(i);
			String claimCanonicalForm = userProp.toCanonicalForm();
			
			if (publishedSoupClaims == null || !publishedSoupClaims.containsKey(claimCanonicalForm))
					{
				//add new prop or prop that it was unpublished
				_soupInfo.publishClaim(userProp, supi, cmapResId);
				SoupModificationHistory history = new SoupModificationHistory();
				history.setPublishClaimHistory(userProp, supi, cmapResId);
				_soupModificationHistory.addElement(history);
			}
		}
		// then unpublish this cmaps props not in list 
		// prop in soup list not in users list

		if (publishedSoupClaims != null)
		{
			Enumeration soupClaims = publishedSoupClaims.elements();
			while( soupClaims.hasMoreElements())
			{
				PublishedSoupClaim soupClaim = (PublishedSoupClaim)soupClaims.nextElement(); 
				SoupProposition soupProp = soupClaim.getProposition();
				
				boolean contained =false;
				for (int i = 0; i < publishedUserClaims.size(); i++)
				{
					SoupProposition userClaim = (SoupProposition)publishedUserClaims.elementAt(i);
					if (soupProp.equals(userClaim ))
					{
						System.out.println("claim in list:" + soupProp);
						contained = true;
						break;
					}
				}
				
				if(!contained)
				{
					// unpublish the claim from the hashtable etc.
					_soupInfo.unpublishClaim(soupProp, cmapResId);
					SoupModificationHistory history = new SoupModificationHistory();
					history.setUnpublishClaimHistory(soupProp, cmapResId);
					_soupModificationHistory.addElement(history);
				}
			}
		}
	}

	/**
	 * The owner skips every check and may publish under any cmapResId, such as
	 * _soupOwnerCmapResId, without joining it. For other users the anonymity rule is checked
	 * before registration. So an unregistered anonymous user in a soup that forbids anonymity gets
	 * USERS_NOT_ALLOWED_TO_PUBLISH_CLAIMS_ANONYMOUSLY rather than USER_NOT_REGISTERED.
	 */
	public synchronized void publishClaim( SoupProposition claim, SoupUser user,
		ObjectId cmapResId) throws SoupXcp
	{
		if (claim == null)
			throw new NullPointerException("claim");
		if (user == null)
			throw new NullPointerException("user");
		if (cmapResId == null)
			throw new NullPointerException("cmapResId");

		if (!user.equals(_soupOwner))
		{
			System.out.println("user=" + user);
			//Are anonymous users allowed to participate?
			if (user.getPublicInfo().isAnonymousParticipationMode() &&
				!_soupInfo.allowAnonymousUserParticipation())
			{
				throw new SoupXcp(SoupXcp.USERS_NOT_ALLOWED_TO_PUBLISH_CLAIMS_ANONYMOUSLY, user);
			}

			//Does user already exist in the soup?
			SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
			if (suri == null)
				throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);

			//Has user joined cmap?
			if (!suri.isCmapJoined(cmapResId))
				throw new SoupXcp(SoupXcp.CMAP_RES_ID_INVALID, cmapResId);
		
		}

		// The history entry is appended only after SoupInfo.publishClaim returns normally, so an
		// exception there leaves the history unchanged.
		_soupInfo.publishClaim(claim, user.getPublicInfo(), cmapResId);
		SoupModificationHistory history = new SoupModificationHistory();
		history.setPublishClaimHistory(claim, user.getPublicInfo(), cmapResId);
		_soupModificationHistory.addElement(history);
	}

	/**
	 * The permission flag is checked before registration. When unpublishing is disabled, even
	 * registered users who joined the cmap get USERS_MAY_NOT_UNPUBLISH_CLAIMS, while the owner is
	 * exempt. The result is the thread info that SoupInfo hands back for removal.
	 */
	public synchronized SoupDTInfo unpublishClaim(SoupProposition claim, SoupUser user, 
		ObjectId cmapResId) throws SoupXcp
	{
		if (claim == null)
			throw new NullPointerException("claim");
		if (user == null)
			throw new NullPointerException("user");
		if (cmapResId == null)
			throw new NullPointerException("cmapResId");

		if (!user.equals(_soupOwner))
		{
			//Does this soup allow users to unpublish claims?
			if (!_soupInfo.allowUsersToUnpublishClaims())
				throw new SoupXcp(SoupXcp.USERS_MAY_NOT_UNPUBLISH_CLAIMS, user);

			//Does user already exist in the soup?
			SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
			if (suri == null)
				throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);

			//Has user joined cmap?
			if (!suri.isCmapJoined(cmapResId))
				throw new SoupXcp(SoupXcp.CMAP_RES_ID_INVALID, cmapResId);
		}

		SoupDTInfo dtInfoToRemove = _soupInfo.unpublishClaim(claim, cmapResId);
		SoupModificationHistory history = new SoupModificationHistory();
		history.setUnpublishClaimHistory(claim, cmapResId);
		_soupModificationHistory.addElement(history);
		
		return dtInfoToRemove;
	}

	/**
	 * No user is taken, so any permission checks are up to the caller; withdrawCmap and
	 * removeRegisteredUser call it after their own checks. A single history entry covers the whole
	 * cmap however many claims were unpublished.
	 */
	public synchronized ExtVector unpublishCmapsClaims(ObjectId cmapResId) throws SoupXcp
	{
		if (cmapResId == null)
			throw new NullPointerException("cmapResId");

		ExtVector dtsToRemove = _soupInfo.unpublishCmapsClaims(cmapResId);
		SoupModificationHistory history = new SoupModificationHistory();
		history.setUnpublishCmapsClaimsHistory(cmapResId);
		_soupModificationHistory.addElement(history);

		return dtsToRemove;
	}

	/**
	 * Unlike publishClaim there is no owner exemption: the caller must be registered and must have
	 * joined cmapResId.
	 */
	public synchronized void switchPublishedProposition(SoupProposition claim, SoupUser user,
		ObjectId cmapResId) throws SoupXcp
	{
		if (claim == null)
			throw new NullPointerException("claim");
		if (user == null)
			throw new NullPointerException("user");
		if (cmapResId == null)
			throw new NullPointerException("cmapResId");

		//Does user already exist in the soup?
		SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
		if (suri == null)
			throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);

		//Has user joined cmap?
		if (!suri.isCmapJoined(cmapResId))
			throw new SoupXcp(SoupXcp.CMAP_RES_ID_INVALID, cmapResId);

		_soupInfo.switchPublishedProposition(claim, cmapResId);
		SoupModificationHistory history = new SoupModificationHistory();
		history.setSwitchPublishedPropositionHistory(claim, cmapResId);
		_soupModificationHistory.addElement(history);
	}

	/**
	 * Only registration is checked here, not whether the user joined a cmap, because the claim is
	 * removed from SoupInfo as a whole rather than per cmap.
	 */
	public synchronized SoupDTInfo removeClaim(SoupProposition claim, SoupUser user) throws SoupXcp
	{
		if (claim == null)
			throw new NullPointerException("claim");
		if (user == null)
			throw new NullPointerException("user");

		if (!user.equals(_soupOwner))
		{
			//Does user already exist in the soup?
			SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
			if (suri == null)
				throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);
		}

		SoupDTInfo dtInfoToRemove = _soupInfo.removeClaim(claim);
		SoupModificationHistory history = new SoupModificationHistory();
		history.setRemoveClaimHistory(claim);
		_soupModificationHistory.addElement(history);

		return dtInfoToRemove;
	}

	/**
	 * After the registration check, which has no owner exemption, this only appends a
	 * delete-user-claim entry; nothing is called on SoupInfo.
	 */
	public synchronized void deleteUserClaim(SoupProposition claim, SoupUser user, 
		ObjectId cmapResId) throws SoupXcp
	{
		if (claim == null)
			throw new NullPointerException("claim");
		if (user == null)
			throw new NullPointerException("user");

		//Does user already exist in the soup?
		SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
		if (suri == null)
			throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);

		SoupModificationHistory history = new SoupModificationHistory();
		history.setDeleteUserClaimHistory(claim, cmapResId);
		_soupModificationHistory.addElement(history);
	}

	/**
	 * The owner or any registered user may attach the thread. SoupInfo links it to the claim, and
	 * the entry records both so clients can do the same.
	 */
	public synchronized void addDiscussionThread(SoupDTInfo dtInfo, SoupProposition claim, SoupUser user) throws SoupXcp
	{
		if (dtInfo == null)
			throw new NullPointerException("dtInfo");
		if (claim == null)
			throw new NullPointerException("claim");
		if (user == null)
			throw new NullPointerException("user");

		if (!user.equals(_soupOwner))
		{
			//Does user already exist in the soup?
			SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
			if (suri == null)
				throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);
		}

		_soupInfo.addDiscussionThread(dtInfo, claim);
		SoupModificationHistory history = new SoupModificationHistory();
		history.setAddDiscussionThreadHistory(dtInfo, claim);
		_soupModificationHistory.addElement(history);
	}

	/**
	 * Returns the thread info that SoupInfo removed, for the caller to dispose of; a history entry
	 * is appended after the removal.
	 */
	public synchronized SoupDTInfo removeDiscussionThread(SoupProposition claim, SoupUser user) throws SoupXcp
	{
		if (claim == null)
			throw new NullPointerException("claim");
		if (user == null)
			throw new NullPointerException("user");

		if (!user.equals(_soupOwner))
		{
			//Does user already exist in the soup?
			SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
			if (suri == null)
				throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);
		}

		SoupDTInfo dtInfoToRemove = _soupInfo.removeDiscussionThread(claim);
		SoupModificationHistory history = new SoupModificationHistory();
		history.setRemoveDiscussionThreadHistory(claim);
		_soupModificationHistory.addElement(history);

		return dtInfoToRemove;
	}

	/**
	 * Unlike changeAnonymousParticipationPermission, this appends no history entry, so clients
	 * replaying history do not see the change. It only affects later joinCmap calls.
	 */
	public void changeNonMemberJoinPermission(boolean permission)
	{
		this.setAllowNonMembersToJoin(permission);
	}

	/**
	 * The flag lives in SoupInfo, which clients receive through SoupClientInfo, and the change is
	 * also recorded in the history.
	 */
	public void changeAnonymousParticipationPermission(boolean permission)
	{
		//set properties
		_soupInfo.setAllowAnonymousUserParticipation(permission);

		//update history
		SoupModificationHistory smh = new SoupModificationHistory();
		smh.setChangeAnonymousParticipationPermission(permission);
		_soupModificationHistory.addElement(smh);
	}

	/**
	 * The change is recorded both in SoupInfo and in the history; unpublishClaim reads the flag on
	 * each call.
	 */
	public void changeUserUnpublishClaimsPermission(boolean permission)
	{
		//set properties
		_soupInfo.setAllowUsersToUnpublishClaims(permission);

		//update history
		SoupModificationHistory smh = new SoupModificationHistory();
		smh.setChangeUserUnpublishClaimsPermission(permission);
		_soupModificationHistory.addElement(smh);
	}

	/**
	 * No history entry is appended. The flag is read at the time of later withdrawCmap and
	 * removeUser calls and does not touch claims already kept or removed.
	 */
	public void changeRetainWithdrawnCmapsClaimsPermission(boolean permission)
	{
		this.setRetainWithdrawnCmapsClaims(permission);
	}

	/**
	 * A userid is rejected if its canonical form is already in either unregistered list, in the
	 * registered table, or matches the owner. The history entry records the userid as given, not
	 * its canonical form.
	 */
	public synchronized void addUser(String userid, boolean isPermanentMember) throws SoupXcp
	{
		if (userid == null)
			throw new NullPointerException("userid");

		String useridCanonicalForm = SoupUtils.toCanonicalForm(userid);

		//Does user already exist in the soup?
		if (_unregisteredPermanentMembers.contains(useridCanonicalForm) || 
			_unregisteredVisitingContributors.contains(useridCanonicalForm) ||
			_registeredUsers.containsKey(useridCanonicalForm) || 
			_soupOwner.getPublicInfo().getUserid().equalsIgnoreCase(useridCanonicalForm))
		{
			throw new SoupXcp(SoupXcp.USERID_ALREADY_REGISTERED);
		}

		if (isPermanentMember)
		{
			_unregisteredPermanentMembers.addElement(useridCanonicalForm);
		}
		else
		{
			_unregisteredVisitingContributors.addElement(useridCanonicalForm);
		}

		SoupModificationHistory history = new SoupModificationHistory();
		history.setAddUserHistory(userid, isPermanentMember);
		_soupModificationHistory.addElement(history);
	}

	/**
	 * The flag only chooses which unregistered list to try. A hit there returns null and appends
	 * no history entry. Otherwise the user must be registered: for example, removeUser(id, true)
	 * for an unregistered visiting contributor misses the permanent list and then throws
	 * USER_NOT_REGISTERED from removeRegisteredUser.
	 */
	public synchronized ExtVector removeUser(String userid, boolean isPermanentMember) throws SoupXcp
	{
		if (userid == null)
			throw new NullPointerException("userid");

		String useridCanonicalForm = SoupUtils.toCanonicalForm(userid);

		//Does user exist as an unregistered permanent member or as an unregistered visiting contributor?
		if (isPermanentMember)
		{
			if (_unregisteredPermanentMembers.removeElement(useridCanonicalForm))
			{
				//We can return here because there cannot be a registered user in the same call
				return null;
			}
		}
		else
		{
			if (_unregisteredVisitingContributors.removeElement(useridCanonicalForm))
			{
				//We can return here because there cannot be a registered user in the same call
				return null;
			}
		}

		//If they did not, they must be a registered user or an error will be thrown
		ExtVector dtInfosToRemove = removeRegisteredUser(userid);

		// This entry comes after any unpublish entries that removeRegisteredUser appended, one for
		// each joined cmap.
		SoupModificationHistory history = new SoupModificationHistory();
		history.setRemoveUserHistory(userid, isPermanentMember);
		_soupModificationHistory.addElement(history);

		return dtInfosToRemove;
	}

	/**
	 * A registered user just has the flag set. An unregistered userid moves between the two lists
	 * only when its type changes, and nothing happens if it is already of the requested type. No
	 * history entry is appended in any case.
	 */
	public synchronized void changeUserType(String userid, boolean isPermanentMember) throws SoupXcp
	{
		if (userid == null)
			throw new NullPointerException("userid");

		String useridCanonicalForm = SoupUtils.toCanonicalForm(userid);

		SoupUserRegistrationInfo suri = (SoupUserRegistrationInfo)_registeredUsers.get(useridCanonicalForm);
		if (suri != null)
		{
			//The user must be a registered user - change member/contributor type
			suri.setIsPermanentMember(isPermanentMember);
		}
		else
		{
			//Is the user an unregistered user?
			if (_unregisteredPermanentMembers.contains(useridCanonicalForm))
			{
				if (!isPermanentMember)
				{
					_unregisteredPermanentMembers.removeElement(useridCanonicalForm);
					_unregisteredVisitingContributors.addElement(useridCanonicalForm);
				}        
			}
			else if (_unregisteredVisitingContributors.contains(useridCanonicalForm))
			{
				if (isPermanentMember)
				{
					_unregisteredVisitingContributors.removeElement(useridCanonicalForm);
					_unregisteredPermanentMembers.addElement(useridCanonicalForm);
				}
			}
			else
			{
				//The user does not exist
				throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, userid);
			}
		}
	}

	/**
	 * put replaces any entry under the same canonical key, so callers check for collisions before
	 * calling; the flag is stored as the permanent-member flag.
	 */
	private synchronized SoupUserRegistrationInfo registerUser(SoupUser user, boolean isRequired)
	{
		String useridCanonicalForm = SoupUtils.toCanonicalForm(user.getPublicInfo().getUserid());

		SoupUserRegistrationInfo suri = new SoupUserRegistrationInfo(user, isRequired);
		_registeredUsers.put(useridCanonicalForm, suri);
		return suri;
	}

	/**
	* Retrieves user's registration info.
	*
	* @return Null if user is not registered or the password does not match, otherwise returns user registration info.
	*/
	private synchronized SoupUserRegistrationInfo getUserRegistrationInfo(SoupUser user)
	{
		String useridCanonicalForm = SoupUtils.toCanonicalForm(user.getPublicInfo().getUserid());
		SoupUserRegistrationInfo suri = (SoupUserRegistrationInfo)_registeredUsers.get(useridCanonicalForm);
		if (suri == null)
			return null;

		// The stored user's password is compared with the supplied one; this is the only
		// credential check for the methods here that take a SoupUser.
		String password = suri.getSoupUser().getPassword();
		if (!password.equals(user.getPassword()))
			return null;

		return suri;
	}

	/**
	 * The registration is removed first, and USER_NOT_REGISTERED is thrown if there was none. When
	 * claims are not retained, every joined cmap's claims are unpublished and all returned thread
	 * infos are concatenated; each cmap adds its own history entry.
	 */
	private ExtVector removeRegisteredUser(String userid) throws SoupXcp
	{
		if (userid == null)
			throw new NullPointerException("userid");

		String useridCanonicalForm = SoupUtils.toCanonicalForm(userid);

		//Remove user
		SoupUserRegistrationInfo suri = (SoupUserRegistrationInfo)_registeredUsers.remove(useridCanonicalForm);
		if (suri == null)
			throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED);

		//If soup is not retaining withdrawn cmaps claims, remove user's claims on all joined cmaps
		ExtVector dtInfosToRemove = new ExtVector();
		if (!_retainWithdrawnCmapsClaims)
		{
			Enumeration cmapKeys = suri.getJoinedCmaps().keys();
			while (cmapKeys.hasMoreElements())
			{
				// Joined-cmap keys are strings, so each is turned back into an ObjectId before
				// unpublishing.
				ObjectId cmapResId = new ObjectId((String)cmapKeys.nextElement());
				ExtVector dtInfos = unpublishCmapsClaims(cmapResId);

				//Append any thread infos
				for (int i = 0; i < dtInfos.size(); i++)
					dtInfosToRemove.addElement(dtInfos.elementAt(i));
			}
		}

		return dtInfosToRemove;
	}

	/**
	 * The owner and registered users may read the history. A copy of the entries from index to the
	 * end is returned.
	 */
	public synchronized Object getSoupModificationHistory(int index, SoupUser user) throws SoupXcp
	{
		if (user == null)
			throw new NullPointerException("user");

		if (!user.equals(_soupOwner))
		{

			SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
			if (suri == null)
				throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);
		}

		// Valid indexes run from 0 to size inclusive. With 5 entries, index 3 returns entries 3
		// and 4, and index 5 returns an empty vector. Index 6 or -1 prints a message and throws
		// the unchecked InvalidParameterException.
		if ((index >= 0) && (index <= _soupModificationHistory.size()))
		{
			ExtVector v = new ExtVector();
			for (int i = index; i < _soupModificationHistory.size(); i++)
			{
				v.addElement(_soupModificationHistory.elementAt(i));
			}
			return v;
		}
		else
			System.out.println("Soup::getSoupModificationHistory: invalid index size of " + index);
		throw new InvalidParameterException("index");
	}

	public synchronized int getSoupModificationHistorySize()
	{
		return _soupModificationHistory.size();
	}

	public synchronized SoupInfo getSoupInfo()
	{
		return _soupInfo;
	}

	/**
	 * Runs the credential check, then returns the same snapshot that joinCmap returns.
	 */
	public synchronized SoupClientInfo getSoupClientInfo(SoupUser user) throws SoupXcp
	{
		if (user == null)
			throw new NullPointerException("user");

		SoupUserRegistrationInfo suri = getUserRegistrationInfo(user);
		if (suri == null)
			throw new SoupXcp(SoupXcp.USER_NOT_REGISTERED, user);
		
		return getSoupClientInfo();
	}

	private SoupClientInfo getSoupClientInfo()
	{
		// The index is the history size when the snapshot is built, so passing it later to
		// getSoupModificationHistory returns only entries appended after the snapshot.
		int index = getSoupModificationHistorySize();
		return new SoupClientInfo(_soupInfo, index);
	}

	
	/**
	* Returns true when the soup has an expiration set, false otherwise.
	*/
	public synchronized boolean isSoupSetToExpire()
	{
		// Any value other than -1, including 0 or a negative number set through the setters,
		// counts as set to expire.
		if (_daysUntilSoupExpires != SOUP_DOES_NOT_EXPIRE)
			return true;
		else
			return false;
	}

	/**
	* Returns true if soup has expired, false otherwise.<br><br>
	*
	* To determine actual number of days left before soup will expire, call 
	* getActualDaysUntilSoupExpires().
	*/
	public synchronized boolean isSoupExpired()
	{
		if (_daysUntilSoupExpires == SOUP_DOES_NOT_EXPIRE)
			return false;

		// A result of 0 or below means expired. Because the day count is rounded up, a soup with
		// 0.2 days left still reports 1 and is not yet expired.
		int actualDaysUntilExpiration = getActualDaysUntilSoupExpires();
		if (actualDaysUntilExpiration <= SOUP_EXPIRED)
			return true;

		return false;
	}

	/**
	* Returns number of days when soup will expire.
	* Returns SOUP_EXPIRED or less when soup has expired and SOUP_DOES_NOT_EXPIRE
	* when soup never has an specified expiration date.
	*
	* Method implementation was generated using the following observations:
	*    1 second = 1000 ms
	*    1 minute = 60 seconds or 60 * 1000 ms
	*    1 hour = 60 minutes or 60 * 60 * 1000 ms
	*    1 day = 24 hours or 24 * 60 * 60 * 1000 ms
	*/
	public synchronized int getActualDaysUntilSoupExpires()
	{
		// A soup with no expiry returns -1, which is below SOUP_EXPIRED; callers must test
		// isSoupSetToExpire, or compare with SOUP_DOES_NOT_EXPIRE, before reading the result as a
		// count.
		if (_daysUntilSoupExpires == SOUP_DOES_NOT_EXPIRE)
			return SOUP_DOES_NOT_EXPIRE;

		// The start time is filled in lazily from when the resource was added, and once set it
		// stays; setSoupExpirationInfo can replace it with an explicit time.
		if (_soupExpirationCalculationTime < 0)
			_soupExpirationCalculationTime = this.getResourceInfoRef().getTimeResourceAddedRef().getTime();

		// int days times the long constant is computed in long, so large day counts do not
		// overflow int before the conversion to double.
		double timeUntilSoupExpires = _daysUntilSoupExpires * MS_PER_DAY;
		double expirationDate = _soupExpirationCalculationTime + timeUntilSoupExpires;
		double currentDate = (double)(System.currentTimeMillis());
		double msUntilSoupExpires = expirationDate - currentDate;
		Double doubleDaysUntilSoupExpires = new Double(msUntilSoupExpires/(double)MS_PER_DAY);
		// Rounding up counts partial days. Example: with 3 days set and the start at T, at T+1.5
		// days 1.5 days remain, giving 2. At T+3.2 days the value is -0.2, whose ceiling -0.0
		// becomes 0, meaning expired. At T+4.5 days the value is -1.5, giving -1.
		int actualDaysUntilSoupExpires = (Double.valueOf(Math.ceil(doubleDaysUntilSoupExpires.doubleValue()))).intValue();

		return actualDaysUntilSoupExpires;
	}

	public boolean isUserPermanentMember(String userid)
	{
		// The registered record is checked first, then the unregistered permanent list. A visiting
		// contributor and an unknown userid both return false.
		String useridCanonicalForm = SoupUtils.toCanonicalForm(userid);

		SoupUserRegistrationInfo suri = (SoupUserRegistrationInfo)_registeredUsers.get(useridCanonicalForm);
		if (suri != null)
		{
			return suri.isPermanentMember();
		}
		else
		{
			//Is the user an unregistered user?
			if (_unregisteredPermanentMembers.contains(useridCanonicalForm))
				return true;
		}

		return false;
	}

	/**
	* Retrieves registered users and their joined cmaps.
	* @return hashtable of hashtables, outer being user, inner being hashtable of joined cmaps
	*         indexed by cmap resource id's
	*/
	public Hashtable getRegisteredUsersJoinedCmapIds()
	{
		// The outer table is keyed by the userid from each user's public info, not by the
		// canonical key used in _registeredUsers. Each value is the table the registration info
		// returns for joined cmaps.
		Hashtable usersJoinedCmapIds = new Hashtable();
		
		Enumeration registeredUsersKeys = _registeredUsers.keys();
		while(registeredUsersKeys.hasMoreElements())
		{
			String registeredUserHashCode = (String)registeredUsersKeys.nextElement();
			SoupUserRegistrationInfo suri = (SoupUserRegistrationInfo)_registeredUsers.get(registeredUserHashCode);
			String userid = suri.getSoupUser().getPublicInfo().getUserid();
			ExtHashtable cmapIds = suri.getJoinedCmaps();
			usersJoinedCmapIds.put(userid,cmapIds);
		}
		return usersJoinedCmapIds;
	}

	/**
	* Retrieves all the registered users' userids of this soup.
	*/
	public Vector getRegisteredUserids()
	{
		// Order follows the hashtable's enumeration; only joined users are listed, not the
		// unregistered lists.
		Vector v = new Vector();
		
		Enumeration registeredUsersKeys = _registeredUsers.keys();
		while(registeredUsersKeys.hasMoreElements())
		{
			String registeredUserHashCode = (String)registeredUsersKeys.nextElement();
			SoupUserRegistrationInfo suri = (SoupUserRegistrationInfo)_registeredUsers.get(registeredUserHashCode);
			String userid = suri.getSoupUser().getPublicInfo().getUserid();
			v.addElement(userid);
		}

		return v;
	}

	/**
	* Retrieves all the permanent members of this soup.
	*/
	public Vector getPermanentMemberUserids()
	{
		// Registered permanent members come first, with the userid from their public info,
		// followed by unregistered ones in canonical form, so the two parts may be written
		// differently.
		Vector v = new Vector();

		Enumeration registeredUsersKeys = _registeredUsers.keys();
		while(registeredUsersKeys.hasMoreElements())
		{
			String registeredUserHashCode = (String)registeredUsersKeys.nextElement();
			SoupUserRegistrationInfo suri = (SoupUserRegistrationInfo)_registeredUsers.get(registeredUserHashCode);
			if (suri.isPermanentMember())
			{
				String userid = suri.getSoupUser().getPublicInfo().getUserid();
				v.addElement(userid);
			}
		}

		for (int i = 0; i < _unregisteredPermanentMembers.size(); i++)
		{
			v.addElement(_unregisteredPermanentMembers.elementAt(i));
		}

		return v;
	}

	/**
	* Retrieves all the visiting contributors of this soup.
	*/
	public Vector getVisitingContributorUserids()
	{
		// As with permanent members, registered contributors come first with public-info userids,
		// then unregistered ones in canonical form.
		Vector v = new Vector();

		Enumeration registeredUsersKeys = _registeredUsers.keys();
		while(registeredUsersKeys.hasMoreElements())
		{
			String registeredUserHashCode = (String)registeredUsersKeys.nextElement();
			SoupUserRegistrationInfo suri = (SoupUserRegistrationInfo)_registeredUsers.get(registeredUserHashCode);
			if (!suri.isPermanentMember())
			{
				String userid = suri.getSoupUser().getPublicInfo().getUserid();
				v.addElement(userid);
			}
		}

		for (int i = 0; i < _unregisteredVisitingContributors.size(); i++)
		{
			v.addElement(_unregisteredVisitingContributors.elementAt(i));
		}

		return v;
	}
	
	/**
	* Retrieves all the claims made by a particular userid,
	* keyed by the claims' canonical forms.
	*/
	public ExtHashtable getClaimsByUserId(String userid)
	{
		// The owner's claims are those under the owner's own cmap id, matched case-insensitively
		// against the owner userid. For other userids, the claim tables of every joined cmap are
		// merged.
		ExtHashtable claimsByUserId = new ExtHashtable();
		if(userid.equalsIgnoreCase(this._soupOwner.getPublicInfo().getUserid()))
		{
			ExtHashtable claimsByCmapResId = _soupInfo.getClaimsByCmapResId(this._soupOwnerCmapResId);
			// A cmap with no claim table gives an empty enumeration and adds nothing.
			Enumeration claimsByCmapResIdKeys = (claimsByCmapResId == null) ? new Hashtable().keys() : claimsByCmapResId.keys();
			while (claimsByCmapResIdKeys.hasMoreElements())
			{
				String key = (String)claimsByCmapResIdKeys.nextElement();
				Object claim = claimsByCmapResId.get(key);
				claimsByUserId.put(key,claim);
			}
		
			return claimsByUserId;
		}	
		String useridCanonicalForm = SoupUtils.toCanonicalForm(userid);

		SoupUserRegistrationInfo suri = (SoupUserRegistrationInfo)_registeredUsers.get(useridCanonicalForm);
		Enumeration joinedCmaps = suri.getJoinedCmaps().elements();
		while (joinedCmaps.hasMoreElements())
		{
			// Values of the joined-cmaps table are ObjectIds, while its keys are strings, as
			// removeRegisteredUser shows.
			ObjectId cmapResId = (ObjectId)joinedCmaps.nextElement();
			ExtHashtable claimsByCmapResId = _soupInfo.getClaimsByCmapResId(cmapResId);
			Enumeration claimsByCmapResIdKeys = (claimsByCmapResId == null) ? new Hashtable().keys() : claimsByCmapResId.keys();
			while (claimsByCmapResIdKeys.hasMoreElements())
			{
				String key = (String)claimsByCmapResIdKeys.nextElement();
				Object claim = claimsByCmapResId.get(key);
				// Keys are canonical claim forms, so a claim present under two joined cmaps
				// appears once, holding the value from the cmap enumerated last.
				claimsByUserId.put(key,claim);
			}
		}
		return claimsByUserId;
	}

	public boolean allowNonMembersToJoin()
	{
		return _allowNonMembersToJoin;
	}

	public boolean retainWithdrawnCmapsClaims()
	{
		return _retainWithdrawnCmapsClaims;
	}

	/**
	* Returns the placeholder user that owns the soup.
	*/
	public SoupUser getSoupOwnerUser()
	{
		return _soupOwner;
	}
	
	public ObjectId getSoupOwnerCmapResId()
	{
		return _soupOwnerCmapResId;
	}

	/**
	 * Replaces the whole SoupInfo, filters and permission flags included, without a history entry.
	 */
	public synchronized void setSoupInfo(SoupInfo soupInfo)
	{
		_soupInfo = soupInfo;
	}

	/**
	* Sets days until soup expires.  If 0, the soup immediately expires.
	*/
	public synchronized void setDaysUntilSoupExpires(int daysUntilSoupExpires)
	{
		// The days are counted from the existing start time, not from now. With 0, the remaining
		// time is start minus now, which is not positive once the start has passed, so the soup
		// counts as expired.
		_daysUntilSoupExpires = daysUntilSoupExpires;
	}

	/**
	* Sets days until soup expires, and the starting time (in ms) for the calculation.
	* The caller is responsible for providing a valid date and time.
	*/
	public synchronized void setSoupExpirationInfo(int daysUntilSoupExpires, long calculationTime)
	{
		// A negative calculationTime makes the next expiry query take the start time from the
		// resource's added time again.
		_daysUntilSoupExpires = daysUntilSoupExpires;
		_soupExpirationCalculationTime = calculationTime;
	}

	public synchronized void setAllowNonMembersToJoin(boolean allowNonMembersToJoin)
	{
		_allowNonMembersToJoin = allowNonMembersToJoin;
	}        

	public synchronized void setRetainWithdrawnCmapsClaims(boolean retainWithdrawnCmapsClaims)
	{
		_retainWithdrawnCmapsClaims = retainWithdrawnCmapsClaims;
	}

	/**
	* Prints out most of the state of the soup.
	*/
	public void printSoupState()
	{
		// Writes a snapshot to standard output for debugging and changes no state.
		System.out.println("START OF SOUP STATE");

		System.out.println("\tSoup Owner:");
		System.out.println("\t   Username: " + SOUP_OWNER_PUBLIC_INFO.getUsername());
		System.out.println("\t   Userid: " + SOUP_OWNER_PUBLIC_INFO.getUserid());
		
		System.out.println("\tSoupClaims:");
		Enumeration claimKeys = _soupInfo.getPublishedSoupClaims().keys();
		int ctr = 0;
		while(claimKeys.hasMoreElements())
		{
			String propHashCode = (String)claimKeys.nextElement();
			PublishedSoupClaim psc = (PublishedSoupClaim)_soupInfo.getPublishedSoupClaims().get(propHashCode);
			System.out.println("\t   Claim " + ctr++);
			System.out.println("\t       Proposition: " + psc.getProposition());
			System.out.println("\t       Owners: " + psc.convertClaimPublishersNamesToString(_soupInfo.allowAnonymousUserParticipation()));
		}	
		
		System.out.println("\tClaimsByCmapResId:");
		Enumeration cmapResIdKeys = _soupInfo.getClaimsByCmapResId().keys();
		while(cmapResIdKeys.hasMoreElements())
		{
			String cmapResIdHashCode = (String)cmapResIdKeys.nextElement();
			System.out.println("\t   CmapResId - " + cmapResIdHashCode + " :");
			
			System.out.print("\t       Claims:");
			ExtHashtable claims = (ExtHashtable)_soupInfo.getClaimsByCmapResId().get(cmapResIdHashCode);
			Enumeration claimsKeys = claims.keys();
			while (claimsKeys.hasMoreElements())
			{
				String claimCanonicalForm = (String)claimsKeys.nextElement();
				PublishedSoupClaim psc = (PublishedSoupClaim)claims.get(claimCanonicalForm);
				System.out.print(" \"" + psc.getProposition() + "\"");
			}
			System.out.println("");
		}
		
		System.out.print("\tRegistered Users:");
		Enumeration registeredUsersKeys = _registeredUsers.keys();
		while(registeredUsersKeys.hasMoreElements())
		{
			String userHashCode = (String)registeredUsersKeys.nextElement();
			SoupUserRegistrationInfo suri = (SoupUserRegistrationInfo)_registeredUsers.get(userHashCode);
			String userid = suri.getSoupUser().getPublicInfo().getUserid();
			System.out.print(" " + userid);
		}
		System.out.println("");
		
		System.out.print("\tRequired Userids:");
		Vector registeredUsers = getRegisteredUserids();
		for(int i = 0; i < registeredUsers.size(); i++)
		{
			System.out.print(" " + (String)registeredUsers.elementAt(i));
		}
		System.out.println("");

		System.out.print("\tUnregistered Permanent Member Userids:");
		for(int i = 0; i < _unregisteredPermanentMembers.size(); i++)
		{
			System.out.print(" " + (String)_unregisteredPermanentMembers.elementAt(i));
		}
		System.out.println("");

		System.out.print("\tUnregistered Visiting Contributor Userids:");
		for(int i = 0; i < _unregisteredVisitingContributors.size(); i++)
		{
			System.out.print(" " + (String)_unregisteredVisitingContributors.elementAt(i));
		}
		System.out.println("");

		System.out.print("\tPermanent Member Userids:");
		Vector permanentMembers = getPermanentMemberUserids();
		for(int i = 0; i < permanentMembers.size(); i++)
		{
			System.out.print(" " + (String)permanentMembers.elementAt(i));
		}
		System.out.println("");

		System.out.print("\tVisiting Contributor Userids:");
		Vector visitingContributors= getVisitingContributorUserids();
		for(int i = 0; i < visitingContributors.size(); i++)
		{
			System.out.print(" " + (String)visitingContributors.elementAt(i));
		}
		System.out.println("");
		
		System.out.println("\tSoup Modification History:");
		for(int i = 0; i < _soupModificationHistory.size(); i++)
		{
			System.out.println("\t   Element " + i + ": " + ((SoupModificationHistory)_soupModificationHistory.elementAt(i)).getServiceFunction());
		}
		
		System.out.println("\tDays until Soup Expires: " + _daysUntilSoupExpires);
		System.out.println("\tAllow non-members to join: " + _allowNonMembersToJoin);
		System.out.println("\tAllow anonymous user participation: " + _soupInfo.allowAnonymousUserParticipation());
		System.out.println("\tAllow users to unpublish claims: " + _soupInfo.allowUsersToUnpublishClaims());
		System.out.println("\tRetain withdrawn cmaps claims: " + _retainWithdrawnCmapsClaims);

		System.out.println("END OF SOUP STATE");
	}

	//Serialization code
	@Override
	public void updateHashtable()
	{
		// The superclass fills its own entries first, then each transient field is stored under
		// its key, with primitives boxed. Stored data is read back by these key strings, so their
		// values must not change even where they differ from the field names.
		super.updateHashtable();

		put(SOUP_INFO_KEY, _soupInfo);
		put(DAYS_UNTIL_SOUP_EXPIRES_KEY, new Integer(_daysUntilSoupExpires));
		put(SOUP_EXPIRATION_CALCULATION_TIME, new Long(_soupExpirationCalculationTime));
		put(SOUP_MODIFICATION_HISTORY_KEY, _soupModificationHistory);
		put(REGISTERED_USERS_KEY, _registeredUsers);

		put(UNREGISTERED_PERMANENT_MEMBERS_KEY, _unregisteredPermanentMembers);
		put(UNREGISTERED_VISITING_CONTRIBUTORS_KEY, _unregisteredVisitingContributors);
		put(ALLOW_NON_MEMBERS_TO_JOIN_KEY, new Boolean(_allowNonMembersToJoin));
		
		put(RETAIN_WITHDRAWN_CMAPS_CLAIMS_KEY, new Boolean(_retainWithdrawnCmapsClaims));

		put(SOUP_OWNER_KEY, _soupOwner);
		put(SOUP_OWNER_CMAP_RES_ID_KEY, _soupOwnerCmapResId);
	}
   
	@Override
	public void updateTransients() throws IncompatibleVersionXcp,
	                                      EssentialFieldMissingXcp,
	                                      VersionMismatchXcp
	{
		super.updateTransients();

		// The inverse of updateHashtable, run after the superclass has restored its part. If a key
		// is missing, get gives null and the unboxing lines then throw NullPointerException, so
		// every key written above must be present.
		_soupInfo = (SoupInfo)get(SOUP_INFO_KEY);
		_daysUntilSoupExpires = ((Integer)get(DAYS_UNTIL_SOUP_EXPIRES_KEY)).intValue();
		_soupExpirationCalculationTime = ((Long)get(SOUP_EXPIRATION_CALCULATION_TIME)).longValue();
		_soupModificationHistory = (ExtVector)get(SOUP_MODIFICATION_HISTORY_KEY);
		_registeredUsers = (ExtHashtable)get(REGISTERED_USERS_KEY);

		_unregisteredPermanentMembers = (ExtVector)get(UNREGISTERED_PERMANENT_MEMBERS_KEY);
		_unregisteredVisitingContributors = (ExtVector)get(UNREGISTERED_VISITING_CONTRIBUTORS_KEY);
		_allowNonMembersToJoin = ((Boolean)get(ALLOW_NON_MEMBERS_TO_JOIN_KEY)).booleanValue();

		_retainWithdrawnCmapsClaims = ((Boolean)get(RETAIN_WITHDRAWN_CMAPS_CLAIMS_KEY)).booleanValue();

		_soupOwner = (SoupUser)get(SOUP_OWNER_KEY);
		_soupOwnerCmapResId = (ObjectId)get(SOUP_OWNER_CMAP_RES_ID_KEY);
	}
	
	//Transient variables
	private transient SoupInfo _soupInfo;
	/**
	 * Number of days from the start time until expiry; SOUP_DOES_NOT_EXPIRE turns expiry off.
	 */
	private transient int _daysUntilSoupExpires;
	/**
	 * Start of the expiry count in milliseconds since the epoch; -1 means not yet taken from the
	 * resource's added time.
	 */
	private transient long _soupExpirationCalculationTime;
	/**
	 * SoupModificationHistory entries in the order applied. Entries are only appended, so
	 * positions stay stable and clients can use them as catch-up indexes.
	 */
	private transient ExtVector _soupModificationHistory;
	/**
	 * Maps each canonical userid to its SoupUserRegistrationInfo, which holds the user, the
	 * permanent flag and the joined cmaps.
	 */
	private transient ExtHashtable _registeredUsers;

	/**
	 * Canonical userids invited as permanent members who have not yet joined a cmap; joinCmap
	 * moves them into _registeredUsers.
	 */
	private transient ExtVector _unregisteredPermanentMembers;
	/**
	 * Canonical userids invited as visiting contributors who have not yet joined.
	 */
	private transient ExtVector _unregisteredVisitingContributors;
	/**
	 * Decides whether joinCmap accepts userids on neither unregistered list.
	 */
	private transient boolean _allowNonMembersToJoin;

	/**
	 * When false, withdrawing a cmap or removing a registered user also unpublishes the claims of
	 * the cmaps involved.
	 */
	private transient boolean _retainWithdrawnCmapsClaims;

	/**
	 * Placeholder user exempted from most checks; its password is a fresh ObjectId string made in
	 * the constructor.
	 */
	private transient SoupUser _soupOwner;
	private transient ObjectId _soupOwnerCmapResId;

	/**
	 * Shared by every Soup; the owner's userid comes from here, so addUser and joinCmap reject
	 * that userid.
	 */
	private static final SoupUserPublicInfo SOUP_OWNER_PUBLIC_INFO = new SoupUserPublicInfo("SoupOwner", "Soup Owner", "SoupOwner");

	//Serialization keys
	private static final String SOUP_INFO_KEY = "soup_info";
	private static final String DAYS_UNTIL_SOUP_EXPIRES_KEY = "days_until_soup_expiration";
	private static final String SOUP_EXPIRATION_CALCULATION_TIME = "soup_expiration_calculation_time";
	private static final String SOUP_MODIFICATION_HISTORY_KEY = "soup_modification_history";
	private static final String REGISTERED_USERS_KEY = "registered_users";

	private static final String UNREGISTERED_PERMANENT_MEMBERS_KEY = "unregistered_permanent_memebers";
	private static final String UNREGISTERED_VISITING_CONTRIBUTORS_KEY = "unregistered_visiting_contributors";
	private static final String ALLOW_NON_MEMBERS_TO_JOIN_KEY = "allow_visiting_contributors";

	private static final String RETAIN_WITHDRAWN_CMAPS_CLAIMS_KEY = "retain_withdrawn_cmaps_claims";

	private static final String SOUP_OWNER_KEY = "soup_owner";
	private static final String SOUP_OWNER_CMAP_RES_ID_KEY = "soup_owner_cmap_res_id";

	//Static final variables
	public static final int SOUP_DOES_NOT_EXPIRE = -1;
	/**
	 * A day count at or below this value means the soup has expired.
	 */
	public static final int SOUP_EXPIRED = 0;
	/**
	 * 86,400,000 ms per day; it is computed in int arithmetic, which fits, before being widened to
	 * long.
	 */
	public static final long MS_PER_DAY = 1000 * 60 * 60 * 24;

	/**
	 * Passed to the Resource constructor.
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 10;

	private static final long serialVersionUID = 7949687831432094677L;
}
