package nlk.soup.service;

import edu.cyverix.exception.GenericXcp;
import edu.cyverix.io.CommHelper;
import edu.cyverix.server.Service;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.Soup;
import nlk.event.serviceRequest.ServiceRequestEvt;
import nlk.event.soup.SoupServiceEvt;
import nlk.event.soup.SoupServiceRepEvt;
import nlk.exception.soup.SoupXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.resio.ServiceRequest;
import nlk.soup.common.SoupClientInfo;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupModification;
import nlk.soup.common.SoupModificationConfirmation;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;
import nlk.soup.utils.SoupFilter;

/**
 * This service plays host to the CmapSoup application.  It handles requests
 * to modify the soups, which it retrieves from a <CODE>SoupCache</CODE>.
 *  
 * <P><B>NOTE:</B>This class is intended to be started <B>before</B> anyone attempts to
 *			retrieve soups.  The <CODE>SoupCache</CODE> must be initialized.
 */
public class SoupService extends Service 
{
	public static final String SOUP_SERVICE_NAME = "Soup";
    
    private boolean _isServiceRunning = false;
    private PrivServer _server;
	private SoupCache _soupCache;

    
	@Override
	public boolean initService() 
    {
        // Always uses the shared PrivServer, and reports running only once the cache and its save
        // timer are started.
        runService(PrivServer.getPrivServer());
		return _isServiceRunning;
    }

    @Override
    public void restartService() 
    {
	}
    
	/**
	 * This must run before any request. The cache created here is the one requests read and the
	 * one stopService stops.
	 */
	public void runService(PrivServer privServer) 
    {
        _server = privServer;
		_soupCache = new SoupCache(_server);
		_soupCache.startSaveSoupsTimer();
        
		_isServiceRunning = true;
	}

    /**
     * After this returns, requests are answered with SOUP_SERVICE_NOT_RUNNING.
     */
    public boolean stopService() 
    {
		// stop all soup timer tasks
		_soupCache.stopSaveSoupsTimer();
        
		_isServiceRunning = false;
		return true;
    }
    @Override
    public boolean okToStopService() 
    {
    	// Stopping is never refused, because stopService always returns true.
    	return stopService();
    }

	/**
	 * Does nothing; requests to this service are handled by
	 * <CODE>requestToService</CODE>.
	 * 
	 * @see edu.cyverix.server.Service#handleRequest
	 */
	@Override
	public void handleRequest(CommHelper helper, boolean isLocal) 
    {
	}

	/**
	 * This method handles requests sent to the service.  The request's parameter
	 * is expected to be a <CODE>SoupServiceEvt</CODE>; otherwise an error reply is returned.
	 * 
	 * The first thing the method will do, if it is currently possible, is
	 * retrieve the given soup from the <CODE>SoupCache</CODE>.
	 * 
	 * Then the method goes through the list of modifications, 
	 * and tries to handle the requests.  Depending upon the type of the request,
	 * it will be passed off to one of the modify soup functions, or it will
	 * be handled in this method.  Each modification gets a confirmation in the reply.
	 * 
	 * After any modification, with the exception of <CODE>rename_soup</CODE>,
	 * <CODE>modify_soup_description</CODE> and the retrieval requests,
	 * the soup is marked modified.  The soup is saved if the client in question
	 * belongs to the soup's owner.
	 */
	@Override
	public Serializable requestToService(Serializable serviceRequest, 
											boolean local) 
    {
		// A null request is a caller error and throws, unlike the other failures below, which come
		// back as error replies.
		if (serviceRequest == null)
			throw new NullPointerException("serviceRequest");
		// Requests that arrive before runService or after stopService get an error reply with no
		// owner module set.
		if (!_isServiceRunning)
		{
			return new SoupServiceRepEvt(null, new SoupXcp(SoupXcp.SOUP_SERVICE_NOT_RUNNING));
		}

		if (serviceRequest instanceof ServiceRequest) 
        {
			// block - retrieve request
			ServiceRequest sr = (ServiceRequest) serviceRequest;
			ServiceRequestEvt evt = (ServiceRequestEvt) sr.getServiceParam();
			// instanceof is also false for a null parameter, so a missing event gets this error
			// reply.
			if (!(evt instanceof SoupServiceEvt)) {
				return new SoupServiceRepEvt(null, new SoupXcp(SoupXcp.SERVICE_REQUEST_RECEIVED_NOT_SOUP_REQUEST));
			}
			SoupServiceEvt sre = (SoupServiceEvt) evt;
			
			// block - get parameters
			SoupServiceRepEvt sreResult = new SoupServiceRepEvt(sre.getOwnerModule());
			ObjectId soupResId = sre.getSoupResId();
			SoupUser user = sre.getSoupUser();	// user that made the request
			
			Soup soup = null;
			
			// check to see if the soup is accessible to the 
			// user.
			try
			{
				// If the soup is not accessible, the reply carries only this exception and no
				// modification in the batch runs.
				soup = checkSoupStatus(soupResId, user);
			}
			catch (SoupXcp e)
			{
				sreResult._exception = e;
				return sreResult;
			}
			// This is the default cmap for every cmap-related modification; some modifications may
			// carry their own.
			ObjectId cmapResId = sre.getCmapResId();
			
			ExtVector modifications = sre.getModifications();
			
			// handle each of the modifications
			for (int i = 0; i < modifications.size(); i++)
			{
				// the specific type of the request is in the modification
				SoupModification sm = (SoupModification) modifications.elementAt(i);
				String modificationType = sm.getServiceFunction();
				// create a confirmation blurb for the client
				SoupModificationConfirmation smc = new SoupModificationConfirmation(sm.getSequenceNumber());
				// The confirmation is added before the modification is handled, so each
				// modification gets exactly one, even when it throws.
				sreResult.addModificationConfirmation(smc);
				
				// handle each of the requests, depending upon their types.
				
				System.out.println("SoupService::requestToService: received " + modificationType + " request");
				try {
					// The owner check runs before dispatch, so a non-owner never reaches the
					// branch. The exception is stored in this modification's confirmation, and the
					// loop goes on with the next modification.
					if (isOwnerOnlyModification(modificationType) && !user.equals(soup.getSoupOwnerUser()))
					{
						throw new SoupXcp(new SecurityException("Only the soup owner may perform " + modificationType));
					}
					if (modificationType.equals("rename_soup"))
					{
						String soupName = sm.getSoupName();	// block - get remaining parameters
						
						renameSoup(soup, soupName);
						smc.setRenameSoupConfirmation();
					}
					else if (modificationType.equals("change_days_until_soup_expires"))
					{
						int daysUntilExpiration = sm.getDaysUntilSoupExpires();

						// Expiration is counted from the server's clock when the request is
						// handled, not from when the soup was created.
						soup.setSoupExpirationInfo(
														daysUntilExpiration, 
														System.currentTimeMillis());
					}					
					else if (modificationType.equals("modify_soup_description"))
					{
						String description = sm.getSoupDescription();
						
						modifySoupDescription(soup, description);
						smc.setModifySoupDescriptionConfirmation();
					}
					else if (modificationType.equals("change_filter_type"))
					{
						SoupFilter filter = sm.getSoupFilter();
						soup.changeSoupFilter(filter);
						smc.setChangeSoupFilterTypeConfirmation();
					}
					else if (modificationType.equals("join_cmap"))
					{
						SoupClientInfo clientInfo = soup.joinCmap(user, cmapResId);
	                        
						smc.setJoinCmapConfirmation(clientInfo);
					}
					else if (modificationType.equals("join_copied_cmap"))
					{
						ExtVector publishedUserClaims = sm.getPublishedUserClaims();
						
						soup.joinCopiedCmap(user, cmapResId, publishedUserClaims);
						
						smc.setJoinCopiedCmapConfirmation();
					}
					else if (modificationType.equals("withdraw_cmap"))
					{
						ExtVector dtInfosToDelete = soup.withdrawCmap(user, cmapResId);
						
						smc.setWithdrawCmapConfirmation(dtInfosToDelete);
					}
					else if (modificationType.equals("adjust_published_soup_claims"))
					{
						ExtVector publishedUserClaims = sm.getPublishedUserClaims();
						
						soup.adjustPublishedClaims(user, cmapResId, publishedUserClaims);
						
						smc.setAdjustPublishedClaimsConfirmation();
					}
					else if (modificationType.equals("publish_claim"))
					{
						SoupProposition claim = sm.getClaim();
						
						soup.publishClaim(claim, user, cmapResId);
						
						smc.setPublishClaimConfirmation();
					}
					else if (modificationType.equals("unpublish_claim"))
					{
						SoupProposition claim = sm.getClaim();
						
						ObjectId claimCmapResId = sm.getCmapResId();
						SoupDTInfo dtInfoToDelete;
						// A cmap id on the modification itself takes precedence over the request's
						// cmapResId.
						if (claimCmapResId != null)
						{
							dtInfoToDelete = soup.unpublishClaim(claim, user, claimCmapResId);	
						}
						else
						{
							dtInfoToDelete = soup.unpublishClaim(claim, user, cmapResId);
						}
						
						smc.setUnpublishClaimConfirmation(dtInfoToDelete);
					}
					else if (modificationType.equals("unpublish_cmaps_claims"))
					{
						// Same precedence as for unpublish_claim: the modification's cmap id wins
						// when present.
						ObjectId claimCmapResId = sm.getCmapResId();
						ExtVector dtInfosToDelete;
						if (claimCmapResId != null)
						{
							dtInfosToDelete = soup.unpublishCmapsClaims(claimCmapResId);	
						}
						else
						{
							dtInfosToDelete = soup.unpublishCmapsClaims(cmapResId);
						}
						
						smc.setUnpublishCmapsClaimsConfirmation(dtInfosToDelete);
					}
					else if (modificationType.equals("switch_published_proposition"))
					{
						SoupProposition claim = sm.getClaim();
						soup.switchPublishedProposition(claim, user, cmapResId);
						smc.setSwitchPublishedPropositionConfirmation();
					}
					else if (modificationType.equals("remove_claim"))
					{
						SoupProposition claim = sm.getClaim();
						SoupDTInfo dtInfoToDelete = soup.removeClaim(claim, user);
						smc.setRemoveClaimConfirmation(dtInfoToDelete);
					} 
					else if (modificationType.equals("delete_user_claim"))
					{
						SoupProposition claim = sm.getClaim();
						soup.deleteUserClaim(claim, user, cmapResId);
						smc.setDeleteUserClaimConfirmation();
					} 
					else if (modificationType.equals("add_discussion_thread"))
					{
						SoupDTInfo dtInfo = sm.getSoupDTInfo();
						SoupProposition claim = sm.getClaim();
						soup.addDiscussionThread(dtInfo, claim, user);
						smc.setAddDiscussionThreadConfirmation();
					} 
					else if (modificationType.equals("remove_discussion_thread"))
					{
						SoupProposition claim = sm.getClaim();
						SoupDTInfo dtInfoToDelete = soup.removeDiscussionThread(claim, user);
						smc.setRemoveDiscussionThreadConfirmation(dtInfoToDelete);
					} 
					else if (modificationType.equals("change_non_members_join_permission"))
					{
						boolean permission;
						permission = sm.getPermission();
						soup.changeNonMemberJoinPermission(permission);
						smc.setChangeNonMembersJoinPermissionConfirmation();
					} 
					else if (modificationType.equals("change_anonymous_participation_permission"))
					{
						boolean permission;
						permission = sm.getPermission();
						soup.changeAnonymousParticipationPermission(permission);
						smc.setChangeAnonymousParticipationPermissionConfirmation();
					} 
					else if (modificationType.equals("change_user_unpublish_claims_permission"))
					{
						boolean permission;
						permission = sm.getPermission();
						soup.changeUserUnpublishClaimsPermission(permission);
						smc.setChangeUserUnpublishClaimsPermissionConfirmation();
					} 
					else if (modificationType.equals("change_retain_withdrawn_cmaps_claims_flag"))
					{
						boolean permission;
						permission = sm.getPermission();
						soup.changeRetainWithdrawnCmapsClaimsPermission(permission);
						smc.setChangeRetainWithdrawnCmapsClaimsFlagConfirmation();
					} 
					else if (modificationType.equals("add_user"))
					{
						String userid = sm.getUserid();
						boolean isPermanentMember = sm.getIsPermanentMember();
						soup.addUser(userid, isPermanentMember);
						smc.setAddUserConfirmation();
					} 
					else if (modificationType.equals("remove_user"))
					{
						String userid = sm.getUserid();
						boolean isPermanentMember = sm.getIsPermanentMember();
						ExtVector dtInfosToRemove = soup.removeUser(userid, isPermanentMember);
						smc.setRemoveUserConfirmation(dtInfosToRemove);
					} 
					else if (modificationType.equals("change_user_type"))
					{
						String userid = sm.getUserid();
						boolean isUserPermanent = sm.getIsPermanentMember();
						soup.changeUserType(userid, isUserPermanent);
						smc.setChangeUserTypeConfirmation();
					} 
					else if (modificationType.equals("get_soup_modification_history"))
					{
						int index = sm.getSoupModificationHistoryIndex();
						Object history = soup.getSoupModificationHistory(index, user);
						// Any result that is neither type leaves the confirmation without history
						// and raises no error.
						if (history instanceof ExtVector)
						{
							smc.setGetModificationHistoryConfirmation((ExtVector)history);	
						}
						else if (history instanceof SoupClientInfo)
						{
							smc.setGetModificationHistoryConfirmation((SoupClientInfo)history);;
						}
					} 
					else if (modificationType.equals("get_soup_client_info"))
					{
						SoupClientInfo clientInfo = soup.getSoupClientInfo(user);
						smc.setGetSoupClientInfoConfirmation(clientInfo);
					} 
					else if (modificationType.equals("get_actual_days_until_soup_expires"))
					{
						int daysUntilExpiration = soup.getActualDaysUntilSoupExpires();
						smc.setGetActualDaysUntilSoupExpiresConfirmation(daysUntilExpiration);
					} 
					else if (modificationType.equals("check_soup_status"))
					{
						smc.setCheckSoupStatusConfirmation();
					} 
					else
					{
					// request passed in was unrecognized...
					throw new SoupXcp(SoupXcp.INVALID_REQUEST_MADE_TO_SOUP_SERVICE, modificationType);
					}
					
					
					// mark the soup as modified
					if (	!(	modificationType.equals("rename_soup") || 
							modificationType.equals("modify_soup_description") || 
							modificationType.equals("get_soup_modification_history") || 
							modificationType.equals("get_soup_client_info") || 
							modificationType.equals("get_actual_days_until_soup_expires")))
					{
						// This is reached only when the branch above did not throw, so a failed
						// modification never marks the soup.
						_soupCache.setSoupModified(soupResId);
					}
					
					System.out.println("SoupService::requestToService: successfully handled " + modificationType + " request");
				} 
				catch (Throwable e2) {
					// Any other throwable, runtime errors included, is wrapped in a SoupXcp. One
					// failing modification therefore never aborts the rest of the batch.
					Throwable t = e2;
					if (!(t instanceof GenericXcp))
						t = new SoupXcp(t);
					
					System.out.println("SoupService::requestToService: exception occurred while handling " + modificationType + " request");

					// block - fill exception info
					smc._exception = (GenericXcp) t;
					t.printStackTrace();
				}
				// only save the soup immediately if the client in question belongs
				// to the soup's owner
				if(user.equals(soup.getSoupOwnerUser()))
				{
					// This runs after every modification, failed ones included. An owner's batch
					// of n modifications triggers n saves.
					_soupCache.saveSoup(soupResId);
				}
			}
			// return a collection of all the confirmations,
			return sreResult;
		}
		// A parameter that is not a ServiceRequest gets a null reply rather than an error reply.
		return null;
	}
	
	/**
	 * A simple helper method, used to retrieve the soup, and to determine
	 * whether the soup is accessible.  This is used inside
	 * the service request handling.
	 * 
	 * @param soupResId		the resId of the soup being requested
	 * @param user			the user making the request
	 * @return				the soup itself
	 * @throws SoupXcp		any exception
	 */
	private Soup checkSoupStatus(ObjectId soupResId, SoupUser user) throws SoupXcp
	{
		Soup soup;
		// Order matters: accessibility is checked first, then retrieval, then expiry. The owner
		// can still reach an expired soup; everyone else is refused.
		if (_soupCache.isSoupAccessible(soupResId))
		{
			soup = _soupCache.getSoup(soupResId);
			if (soup == null)
				throw new SoupXcp(19);
			if (!user.equals(soup.getSoupOwnerUser()) && soup.isSoupExpired())
			{
				throw new SoupXcp(13);
			}
		}
		else
		{
			throw new SoupXcp(33);
		}
		return soup;
	}

	/**
	 * Renames the given soup to the given name.
	 * 
	 * @param soup			the soup to change the name of
	 * @param soupName		the new soup name
	 * @throws SoupXcp
	 */
	private void renameSoup(Soup soup, String soupName) throws SoupXcp
	{
		if (soup == null)
			throw new NullPointerException("soup");
		if (soupName == null)
			throw new NullPointerException("soupName");
		
		try
		{
			ResourceInfo 	ri = soup.getResourceInfoRef();
			// Only the clone carries the new name to the server; the soup's own ResourceInfo
			// reference is not changed here.
			ResourceInfo 	riClone = (ResourceInfo)ri.clone();
			riClone.setResourceName(soupName);
			_server.setResourceInfo(null, 	riClone.getResourceId(),
					riClone);
			// The rename is recorded in history only after the server accepted the new resource
			// info.
			soup.addSoupRenameToHistory(soupName);
		}
		catch (Exception e)
		{
			// Every failure, whether from clone, server or history, is reported as
			// FAILED_TO_RENAME_SOUP with the cause attached.
			throw new SoupXcp(SoupXcp.FAILED_TO_RENAME_SOUP, e);
		}
	}

	/**
	 * Types missing from this list, such as expiration or filter changes, are open to any user who
	 * passed checkSoupStatus.
	 */
	private static boolean isOwnerOnlyModification(String modificationType)
	{
		return modificationType.equals("rename_soup") ||
				modificationType.equals("change_non_members_join_permission") ||
				modificationType.equals("change_anonymous_participation_permission") ||
				modificationType.equals("change_user_unpublish_claims_permission") ||
				modificationType.equals("change_retain_withdrawn_cmaps_claims_flag") ||
				modificationType.equals("add_user") ||
				modificationType.equals("remove_user") ||
				modificationType.equals("change_user_type");
	}

	private void modifySoupDescription(Soup soup, String description)
	{
		// Unlike renameSoup, this edits the soup's ResourceInfo in place and does not wrap
		// failures. Any exception reaches the catch in requestToService.
		soup.getResourceInfoRef().setResourceDescription(description);

	
		ProjectManager.syncResourceInfo(soup.getResourceInfoRef());
	}

	@Override
	public String getServiceName() {
		return SOUP_SERVICE_NAME;
	}

	@Override
	public Hashtable getAttributes() 
    {
		return null;
	}

	@Override
	public String getServiceType() 
	{
		return null;
	}
}
