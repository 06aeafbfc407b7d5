/*
 * Connects one concept map to a shared soup. It keeps the SoupClient's user claims in step with
 * edits to the map, sends publish, unpublish, delete, switch and discussion-thread requests to the
 * soup service through the module, and passes each change on to every registered
 * SoupClientDisplay. Most service requests follow one pattern. If the map's current resource id
 * differs from the client's, the copied map is joined first. Then a SoupModification is wrapped in
 * a SoupServiceEvt addressed by location, user and map id, sent and waited on, and any exception
 * carried in the confirmation is rethrown. Two timers drive the background work: one polls the
 * modification history through GetSoupModificationHistoryTask, which calls back into the handle
 * methods here, and the other retries connectToSoup after a disconnect the user did not ask for.
 */
package nlk.soup.client;

import core.base.CoreWnd;
import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JOptionPane;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.ExtHashtable;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmap.CMapWnd;
import nlk.event.soup.SoupServiceEvt;
import nlk.event.soup.SoupServiceRepEvt;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.soup.SoupXcp;
import nlk.soup.client.gui.SoupClientDisplay;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.SoupClientInfo;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupLocationInfo;
import nlk.soup.common.SoupModification;
import nlk.soup.common.SoupModificationConfirmation;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUserPublicInfo;
import nlk.soup.common.UserSoupClaim;
import nlk.soup.utils.GetSoupModificationHistoryTask;
import nlk.soup.utils.GetSoupModificationHistoryTaskHandler;
import nlk.soup.utils.SoupFilter;
import nlk.soup.utils.SoupUtils;

/**
 * Implements the callback interface of the history polling task, so the task's results arrive
 * through the handle methods below, on the timer's thread.
 */
public class SoupClientHandler implements GetSoupModificationHistoryTaskHandler{
    private I18N _i18n;
    private SoupClientMod _module;
    private CMapWnd _cmapWnd;
    private ConceptMap _cmap;
    private SoupClient _client;
    /**
     * Registered displays. Every local claim change is fanned out to each of them, and
     * registration and removal go through the Vector's synchronized add and remove.
     */
    private Vector _clientDisplays;
    /**
     * A new Timer is made on each start of the history polling and cancelled on stop, because a
     * cancelled java.util.Timer cannot schedule again.
     */
    private Timer _getSoupHistoryModificationTimer;
    /**
     * Created only by disconnectFromSoup when the disconnect was not the user's choice; a
     * successful connectToSoup cancels it.
     */
    private Timer _checkSoupStatusTimer;
    /**
     * In milliseconds, used as both the first delay and the period of the reconnect retries.
     */
    public static final int CHECK_SOUP_STATUS_TIMER_PERIOD = 200000; // 200 secs
    
    /**
     * Keys of the table returned by registerSoupClientDisplay.
     */
    public static final String USER_SOUP_CLAIMS = "user_soup_claims";
    public static final String PUBLISHED_SOUP_CLAIMS = "published_soup_claims";
    
    /**
     * Rejects null arguments. The map window is not set here; it arrives later through setCmapWnd
     * and is used as the parent of the dialog in connectToSoup.
     */
    public SoupClientHandler(SoupClientMod module, 
                             ConceptMap cmap,
                             SoupClient client){
        if (module == null)
            throw new NullPointerException("module");
        if (cmap == null)
            throw new NullPointerException("cmap");
        if (client == null)
            throw new NullPointerException("client");
        
        // Resource bundle for the user-facing messages shown by connectToSoup.
        _i18n = new I18N("nlk.soup.client.encodings.SoupClientHandler");
        _module = module;
        _cmap = cmap;
        _client = client;
        _clientDisplays = new Vector();
    }
    
    /**
     * Asks the service to publish the claim's proposition. The claim is marked published only
     * after the confirmation carries no exception, so a failed publish leaves the claim
     * unpublished locally.
     */
    public void publishClaim(UserSoupClaim claim) throws GenericXcp{
        if (claim == null)
            throw new NullPointerException("claim");
        
        // When the map now open has a different resource id from the one the client was registered
        // with, joinCopiedCmap runs before the event is built, because the event reads
        // _client.getCmapResId().
        ResourceInfo ri = _cmap.getResourceInfoRef();
        if (!_client.getCmapResId().equals(ri.getResourceId()))
            _module.joinCopiedCmap(this, ri.getResourceId());
        
        SoupLocationInfo locationInfo = _client.getSoupLocationInfo();
                
        SoupModification sm = new SoupModification();
        sm.setPublishClaimModification(claim.getProposition());
        SoupServiceEvt evt = 
            new SoupServiceEvt(new SoupServiceRepEvt(_module), _module, 
                               locationInfo.getServerId(), 
                               locationInfo.getSoupResId(), 
                               _client.getSoupUser(),
                               _client.getCmapResId(), sm, null);
        
        // The call blocks until the service replies. Errors raised by the service come back inside
        // the confirmation instead of being thrown, so they are rethrown here.
        SoupServiceRepEvt repEvt = _module.sendRequestToService(evt, this);
        SoupModificationConfirmation smc = 
            repEvt.getDefaultModificationConfirmation();
        if (smc._exception != null)
            throw smc._exception;
        
        claim.setIsClaimPublished(true);
        // The published list is refreshed as well as the user list, because
        // filterPublishedSoupClaims filters against the user claims.
        refreshSoupClientDisplaysSoupClaims();
        markCmapModified();
    }
    
    /**
     * Follows the same request pattern as publishClaim, but is synchronized so it does not
     * interleave with the other synchronized claim edits here.
     */
    public synchronized void unpublishClaim(UserSoupClaim claim) throws GenericXcp{
        if (claim == null)
            throw new NullPointerException("claim");
        
        ResourceInfo ri = _cmap.getResourceInfoRef();
        if (!_client.getCmapResId().equals(ri.getResourceId()))
            _module.joinCopiedCmap(this, ri.getResourceId());
        
        SoupLocationInfo locationInfo = _client.getSoupLocationInfo();
                
        SoupModification sm = new SoupModification();
        sm.setUnpublishClaimModification(claim.getProposition());
        SoupServiceEvt evt = new SoupServiceEvt(new SoupServiceRepEvt(_module),
                                                _module, 
                                                locationInfo.getServerId(),
                                                locationInfo.getSoupResId(),
                                                _client.getSoupUser(),
                                                _client.getCmapResId(), sm,
                                                null);
        
        SoupServiceRepEvt repEvt = _module.sendRequestToService(evt, this);
        SoupModificationConfirmation smc = 
            repEvt.getDefaultModificationConfirmation();
        if (smc._exception != null)
            throw smc._exception;
        
        claim.setIsClaimPublished(false);
        
        /*
        If the deleted claim has a discussion thread 
        (it may have been published before), we have to 
        remove that thread from the client's cmap.
        */
        
        // We remove any possible thread from the GUI and we refresh the Soup.
        restartGetSoupModificationHistoryTimer();
        markCmapModified();
        // The confirmation may name a discussion thread tied to the unpublished claim; when it
        // does, that thread is removed locally through SoupUtils.
        SoupDTInfo dtInfoToDelete = smc.getSoupDTInfoToDelete();
        if (dtInfoToDelete != null)
            SoupUtils.removeDiscussionThread(dtInfoToDelete, _module, 
                                             _module.getCore());
    }
    
    /**
     * When connected, a published claim is unpublished on the service first, and this is refused
     * with PUBLISHED_CLAIM_MAY_NOT_BE_DELETED if the soup forbids unpublishing. When disconnected,
     * the claim is only removed locally.
     */
    public void deleteClaim(UserSoupClaim claim) throws GenericXcp{
        if (claim == null)
            throw new NullPointerException("claim");
        
        SoupInfo info = _client.getSoupInfo();
        
        if (_client.isConnectedToSoup()){
            if (claim.isClaimPublished()){
                if (!info.allowUsersToUnpublishClaims())
                    throw new SoupXcp(SoupXcp.PUBLISHED_CLAIM_MAY_NOT_BE_DELETED);
                unpublishClaim(claim);
            }
        }
        
        // removeUserClaim sends its own delete request to the service when the client is
        // connected.
        removeUserClaim(claim.getProposition());
    }
    
    
    /**
     * Asks the service to make newProp the published proposition. No local state changes here;
     * handleDeletedProposition calls this when a published claim loses its first proposition.
     */
    public void switchPublishedProposition(SoupProposition newProp) 
                                                   throws GenericXcp{
        if (newProp == null)
            throw new NullPointerException("newProp");
        
        ResourceInfo ri = _cmap.getResourceInfoRef();
        if (!_client.getCmapResId().equals(ri.getResourceId()))
            _module.joinCopiedCmap(this, ri.getResourceId());
        
        SoupLocationInfo locationInfo = _client.getSoupLocationInfo();
        
        SoupModification sm = new SoupModification();
        sm.setSwitchPublishedPropositionModification(newProp);
        SoupServiceEvt evt = new SoupServiceEvt(new SoupServiceRepEvt(_module), 
                                                _module, 
                                                locationInfo.getServerId(),
                                                locationInfo.getSoupResId(),
                                                _client.getSoupUser(),
                                                _client.getCmapResId(), sm, 
                                                null);
        
        SoupServiceRepEvt repEvt = _module.sendRequestToService(evt, this);
        SoupModificationConfirmation smc = 
            repEvt.getDefaultModificationConfirmation();
        if (smc._exception != null)
            throw smc._exception;
    }
    
    /**
     * Creates a thread named after the proposition text and displays it (passing true), then
     * registers it with the service. The thread must exist first because the modification carries
     * its SoupDTInfo.
     */
    public void addDiscussionThread(PublishedSoupClaim claim, 
                                    CoreWnd wnd) throws GenericXcp{
        if (claim == null)
            throw new NullPointerException("claim");
        if (wnd == null)
            throw new NullPointerException("wnd");
        
        SoupDTInfo dtInfo = 
            SoupUtils.createNewDiscussionThread(
                claim.getProposition().toString(), _client.getSoupLocationInfo(), 
                _module, _module.getCore());
        
        SoupUtils.displayDiscussionThread(dtInfo, _module, _module.getCore(), 
                                          true);
        
        SoupLocationInfo locationInfo = _client.getSoupLocationInfo();
        
        SoupModification sm = new SoupModification();
        sm.setAddDiscussionThreadModification(dtInfo, claim.getProposition());
        SoupServiceEvt evt = 
            new SoupServiceEvt(new SoupServiceRepEvt(_module), _module, 
                               locationInfo.getServerId(), 
                               locationInfo.getSoupResId(), 
                               _client.getSoupUser(),
                               _client.getCmapResId(), sm, null);
        
        SoupServiceRepEvt repEvt = _module.sendRequestToService(evt, this);
        SoupModificationConfirmation smc = 
            repEvt.getDefaultModificationConfirmation();
        if (smc._exception != null)
            throw smc._exception;
        
        // The thread info is attached to the claim only after the service has confirmed the
        // request.
        claim.setTmpDTInfo(dtInfo);        
    }
    
    /**
     * Opens an existing thread, passing false where addDiscussionThread passes true for a thread
     * it has just created.
     */
    public void displayDiscussionThread(SoupDTInfo dtInfo){
        SoupUtils.displayDiscussionThread(dtInfo, _module, _module.getCore(), 
                                          false);
    }
    
    /**
     * Fetches the full client state from the service. Polling is stopped first so a history fetch
     * cannot run during the refresh.
     */
    public void refreshSoupClaims() throws GenericXcp{
        this.stopGetSoupModificationHistoryTimer();
        
        SoupLocationInfo locationInfo = _client.getSoupLocationInfo();
        
        SoupModification sm = new SoupModification();
        sm.setGetSoupClientInfoModification();
        SoupServiceEvt evt = 
            new SoupServiceEvt(new SoupServiceRepEvt(_module), _module, 
                               locationInfo.getServerId(), 
                               locationInfo.getSoupResId(), _client.getSoupUser(),
                               _client.getCmapResId(), sm, null);
        
        SoupServiceRepEvt repEvt = _module.sendRequestToService(evt, this);
        SoupModificationConfirmation smc = 
            repEvt.getDefaultModificationConfirmation();
        if (smc._exception != null)
            throw smc._exception;
        
        SoupClientInfo sci = smc.getSoupClientInfo();
        // A confirmation with no exception but also no client info is treated as an error.
        if (sci == null)
            throw new SoupXcp(SoupXcp.NULL_SOUP_CLIENT_INFO);
        // Reconciles the local claims with the fresh soup info before it replaces the old info.
        this.handleNewSoupInfo(sci.getSoupInfo());
        /* TODO: Why I am resetting his index?
         We may lose some modifications. */
        this.setSoupModificationHistoryIndex(
            sci.getSoupModificationHistoryIndex());
        
        // Waits 30000 ms before the first poll, since the full state was just fetched, then polls
        // every 30000 ms.
        this.startGetSoupModificationHistoryTimer(30000, 30000);
        
        this.refreshDisplay();
    }
    
    /* Update the list of user claims when a connection is added to cmap. 
       Refresh the lists of user  claims and soup claims. */
    public synchronized void handleCmapConnectionAdded(Connection con){
        
        // Pairs the new connection with each other connection that shares its middle node; each
        // such pair makes one proposition.
        Enumeration e = _cmap.getConnectionRefs();
        if (e == null){
            System.out.println("SoupClientHandler::handleCmapConnectionAdded: Cmap has null connection references list");
            return;
        }
        
        // If the new connection starts at a Concept it is the first half of a proposition, so its
        // partners start where it ends. Otherwise it is the second half, and its partners end
        // where it starts. Example: with con running from concept A to node L and c running from L
        // to B, the pair is (con, c). With con running from L to B and c from A to L, the pair is
        // (c, con).
        boolean conceptFirst = con.getFirstNodeRef() instanceof Concept;
        
        while (e.hasMoreElements()){
            Connection c = (Connection)e.nextElement();
            // The enumeration also holds the new connection itself, which must not be paired with
            // itself.
            if (c.equals(con)) continue;
            if (conceptFirst){
                if (con.getSecondNodeRef().equals(c.getFirstNodeRef())){
                    try{
                        SoupProposition p = new SoupProposition(con, c);
                        addUserSoupClaim(p);
                    } catch (InvalidParameterXcp ipx){
                        // A pair the constructor rejects is printed and skipped, and the scan
                        // continues.
                        ipx.printStackTrace();
                    }
                }
            } else{
                if (con.getFirstNodeRef().equals(c.getSecondNodeRef())){
                    try{
                        SoupProposition p = new SoupProposition(c, con);
                        addUserSoupClaim(p);
                    } catch (InvalidParameterXcp ipx){
                        ipx.printStackTrace();
                    }
                }
            }
        }
        
        // Both lists are refreshed once after all the additions, because the published list is
        // filtered against the user claims.
        refreshSoupClientDisplaysUserClaims();
        refreshSoupClientDisplaysSoupClaims();
    }
    
    /* Update the list of user soup claims in response to a
     connection deleted in the cmap. */
    public synchronized void handleCmapConnectionDeleted(Connection con){
        if (con == null) return;
        
        // The client finds every proposition that uses the connection; each is then removed as a
        // deletion.
        Vector claims = _client.getPropositionsContainingConnection(con);
        handleDeletedPropositions(claims);
    }
    
    /* Update list of user soup claims in response to a 
     node deleted in the cmap. */
    public synchronized void handleCmapNodeDeleted(Node node){
        if (node == null) return;
        
        Vector claims = _client.getPropositionsContainingNode(node);
        handleDeletedPropositions(claims);
    }
    
    /**
     * Processes each proposition in order and marks the map modified once at the end; an empty
     * Vector still marks it.
     */
    private void handleDeletedPropositions(Vector claims){
        if (claims == null)
            throw new NullPointerException("claims");
        
        for (int i = 0; i < claims.size(); i++){
            handleDeletedProposition((SoupProposition)claims.elementAt(i));
        }
        markCmapModified();
    }
    
    /**
     * Returns the claim removed as a whole. For a proposition that was the first of a claim which
     * survives, it returns that claim. In other cases, and on a service error, it returns null.
     */
    private UserSoupClaim handleDeletedProposition(SoupProposition sp){
        if (sp == null)
            throw new NullPointerException("sp");
        
        try{
            boolean firstProposition = false;
            // Checked before removal, since afterwards the proposition can no longer be matched as
            // first.
            if (_client.isFirstProposition(sp)){
                firstProposition = true;
            }
            // removeClaim returns a claim only when the whole claim was removed, and only then is
            // it dropped from each display.
            UserSoupClaim usc = _client.removeClaim(sp);
            if (usc != null){
                for (int j = 0; j < _clientDisplays.size(); j++){
                    SoupClientDisplay display = 
                        (SoupClientDisplay)_clientDisplays.elementAt(j);
                    display.removeUserSoupClaim(usc);
                }
            }else{ // true when sp is a secondary proposition within an usc
                // The claim survives but its first proposition has changed. If it is published,
                // the service is told to publish the claim's proposition as now reported, and the
                // displays only repaint.
                if (firstProposition && !_client.isFirstProposition(sp)){
                    usc = _client.getUserSoupClaim(sp);
                    if (usc.isClaimPublished()){
                        switchPublishedProposition(usc.getProposition());
                    }
                    repaintSoupClientDisplaysUserClaims();
                }
            }
            return usc;
        } catch (GenericXcp xcp){ xcp.printStackTrace(); }
        return null;
    }
    
    
    /* Update list of soup claims when the text of a node has been modified in
     the cmap. */
    public synchronized void handleCmapNodeTextModification(Node node, String newText){
        if(node == null) return;
        if (newText == null) return;
        
        // Relabels by removing each proposition that uses the node and adding back a clone
        // carrying the new text.
        Vector claims = _client.getPropositionsContainingNode(node);
        
        // When no proposition uses the node, nothing is removed and no display is refreshed.
        if (claims.size() == 0) return;
        
        SoupProposition originalProp;
        SoupProposition modifiedProp;
        UserSoupClaim originalClaim;
        
        for (int i = 0; i < claims.size(); i++){
            originalProp = (SoupProposition)claims.elementAt(i);
            originalClaim = handleDeletedProposition(originalProp);
            
            // We create a copy of the original proposition with the 
            // modified node
            try{
                modifiedProp = (SoupProposition)originalProp.clone();
                // Only the label of the node with this id changes in the clone; the original
                // proposition keeps its old text.
                modifiedProp.setNodeLabel(node.getId(), newText);
            } catch (CloneNotSupportedException cnse){
                /* When a concept text is erased, the proposition cannot 
                 be added again, but we have to update the id of the node */
                if (originalClaim.containsProposition(originalProp))
                    originalProp.setNodeIdToNewId(node.getId());
                cnse.printStackTrace();
                // On a clone failure the method returns at once, so the remaining propositions are
                // not processed and no refresh happens.
                return;
            }
            if (originalClaim != null){
                // Reuses the removed claim's sequence number, so the re-added claim keeps its
                // place; this overload rebuilds the whole user list in the displays.
                addUserSoupClaim(modifiedProp, originalClaim.getSequenceNumber());
            }else{
                addUserSoupClaim(modifiedProp);
                originalClaim = _client.getUserSoupClaim(originalProp);
                /* When a concept text is erased, the proposition cannot 
                 be added again, but we have to update the id of the node */
                if (originalClaim.containsProposition(originalProp))
                    originalProp.setNodeIdToNewId(node.getId());
            }
        }
        
        // The published list is refreshed once, after all propositions are handled.
        refreshSoupClientDisplaysSoupClaims();
        return;
    }
    
    
    /**
     * The client returns the new claim, or null when it adds none. Only a non-null claim is sent
     * to the displays, but the map is marked modified either way.
     */
    public synchronized UserSoupClaim addUserSoupClaim(SoupProposition prop){
        if (prop == null)
            throw new NullPointerException("prop");
        
        UserSoupClaim usc = _client.addClaim(prop);
        if (usc != null){
            for (int i = 0; i < _clientDisplays.size(); i++){
                ((SoupClientDisplay)_clientDisplays.elementAt(i)).addUserSoupClaim(usc);
            }
        }
        markCmapModified();
        return usc;
    }
    
    /* Adds the claim keeping the given sequence number and refreshes the
       whole list of user claims in the displays. */
    public synchronized UserSoupClaim addUserSoupClaim(SoupProposition prop, int index){
        if (prop == null)
            throw new NullPointerException("prop");
        
        UserSoupClaim usc = _client.addClaim(prop);
        if (usc != null){
            usc.setSequenceNumber(index);
            for (int i = 0; i < _clientDisplays.size(); i++){
                ((SoupClientDisplay)_clientDisplays.elementAt(i)).refreshUserSoupClaims(_client.getUserSoupClaims());
            }
        }
        
        markCmapModified();
        return usc;
    }
    
    
    
    /**
     * Each addition updates the displays one claim at a time, and then both lists are refreshed in
     * full.
     */
    public void addUserSoupClaims(Vector claims){
        if (claims == null)
            throw new NullPointerException("claims");
        
        for (int i = 0; i < claims.size(); i++){
            SoupProposition prop = (SoupProposition)claims.elementAt(i);
            addUserSoupClaim(prop);
        }
        refreshSoupClientDisplaysUserClaims();
        refreshSoupClientDisplaysSoupClaims();
    }
    
    /**
     * Removes the claim locally and updates the displays first, then sends the delete to the
     * service only while connected.
     */
    public synchronized void removeUserClaim(SoupProposition prop) throws GenericXcp{
        if (prop == null)
            throw new NullPointerException("claim");
        
        UserSoupClaim usc = _client.removeClaim(prop);
        if (usc != null){
            for (int i = 0; i < _clientDisplays.size(); i++){
                ((SoupClientDisplay)_clientDisplays.elementAt(i)).removeUserSoupClaim(usc);
            }
            this.refreshSoupClientDisplaysSoupClaims();
        }else{
            // A null result means the proposition did not take a whole claim with it, so the user
            // list is only repainted.
            this.repaintSoupClientDisplaysUserClaims();
        }
        
        if (_client.isConnectedToSoup()){
            ResourceInfo ri = _cmap.getResourceInfoRef();
            if (!_client.getCmapResId().equals(ri.getResourceId()))
                _module.joinCopiedCmap(this, ri.getResourceId());
            
            SoupLocationInfo locationInfo = _client.getSoupLocationInfo();
            
            SoupModification sm = new SoupModification();
            sm.setDeleteUserClaimModification(prop);
            SoupServiceEvt evt = 
                new SoupServiceEvt(new SoupServiceRepEvt(_module), _module, 
                                   locationInfo.getServerId(), 
                                   locationInfo.getSoupResId(), _client.getSoupUser(),
                                   _client.getCmapResId(), sm, null);
            
            SoupServiceRepEvt repEvt = _module.sendRequestToService(evt, this);
            SoupModificationConfirmation smc = 
                repEvt.getDefaultModificationConfirmation();
            if (smc._exception != null)
                throw smc._exception;
        }
        markCmapModified();
    }
    
    /**
     * Sends a status check. On success it stops the retry timer, starts polling at once with a
     * 30000 ms period, marks the client connected, joins a copied map if needed, lets the module
     * adjust published claims, and tells each display. Every GenericXcp is caught here, so the
     * retry task sees no failure.
     */
    public void connectToSoup(){
        try{
            SoupLocationInfo locationInfo = _client.getSoupLocationInfo();
            
            SoupModification sm = new SoupModification();
            sm.setCheckSoupStatusModification();
            SoupServiceEvt evt = 
                new SoupServiceEvt(new SoupServiceRepEvt(_module), _module,
                                   locationInfo.getServerId(), 
                                   locationInfo.getSoupResId(), _client.getSoupUser(),
                                   _client.getCmapResId(), sm, null);
            
            SoupServiceRepEvt repEvt = _module.sendRequestToService(evt, this);
            SoupModificationConfirmation smc = 
                repEvt.getDefaultModificationConfirmation();
            
            if (smc._exception != null)
                throw smc._exception;
            
            // The retry timer is cancelled only after the status check succeeds, so failed
            // attempts keep retrying.
            this.stopCheckSoupStatusTimer();
            this.startGetSoupModificationHistoryTimer(30000);
            
            _client.setConnectedToSoup(true);
            ObjectId cmapObjectId = _cmap.getResourceInfoRef().getResourceId();
            if (!cmapObjectId.equals(_client.getCmapResId())){
                _module.joinCopiedCmap(this, cmapObjectId);
            }
            
            _module.adjustPublishedClaims(_client, this, 
                                          _client.getCmapResId());
            
            for (int i = 0; i < _clientDisplays.size(); i++){
                ((SoupClientDisplay)_clientDisplays.elementAt(i)).handleConnectToSoup();
            }
        } catch (GenericXcp xcp){
            if (xcp instanceof SoupXcp){
                System.out.println("SoupXcp:" + xcp.getErrMsg());
                SoupXcp sxcp = (SoupXcp)xcp;
                // These two codes mean the map or the user is no longer accepted by the soup: a
                // dialog is shown over the map window and the module removes this client. Other
                // errors are only printed.
                if (sxcp.getCode() == SoupXcp.CMAP_RES_ID_INVALID ||
                    sxcp.getCode() == SoupXcp.USER_NOT_REGISTERED){
                    JOptionPane.showMessageDialog(_cmapWnd.getContentPane(), 
                                                  _i18n.getString("withdrawnCmapErrorMessage"), 
                                                  _i18n.getString("withdrawnCmapErrorMessageTitle"),
                                                  JOptionPane.ERROR_MESSAGE);
                    _module.removeSoupClient(_cmapWnd, _cmap, this);
                }
            }
            xcp.printStackTrace();
        }
    }
    
    /**
     * Does nothing when already disconnected. Otherwise polling stops and each display is told.
     */
    public void disconnectFromSoup(boolean userDisconnectedFromSoup){
        if (!_client.isConnectedToSoup()) return;
        
        this.stopGetSoupModificationHistoryTimer();
        
        _client.setConnectedToSoup(false);
        _client.setUserDisconnectedFromSoup(userDisconnectedFromSoup);
        
        for (int i = 0; i < _clientDisplays.size(); i++){
            ((SoupClientDisplay)_clientDisplays.elementAt(i)).handleDisconnectedFromSoup();
        }
        
        // Only an involuntary disconnect schedules retries, every 200 seconds after a first
        // 200-second wait; a user-chosen disconnect stays down.
        if (!userDisconnectedFromSoup){
            _checkSoupStatusTimer = new Timer();
            _checkSoupStatusTimer.schedule(new CheckSoupStatusTimerTask(), 
                                           CHECK_SOUP_STATUS_TIMER_PERIOD,
                                           CHECK_SOUP_STATUS_TIMER_PERIOD);
        }
    }
    
    /**
     * Runs connectToSoup on the retry timer's thread until a success cancels the timer.
     */
    private class CheckSoupStatusTimerTask extends TimerTask{
        public void run(){
            try{
                connectToSoup();
            } catch (Exception e){
                /* Ignored: failures are expected while the soup is
                   unreachable and the task keeps retrying. */
            }
        }
    }
    
    public void stopCheckSoupStatusTimer(){
        if (_checkSoupStatusTimer != null)
            _checkSoupStatusTimer.cancel();
    }
    
    /**
     * Sets the map's transient MAP_MODIFIED entry to 1 when it is missing or holds another value;
     * the int is boxed to an Integer.
     */
    public void markCmapModified(){
        ResourceInfo ri = _cmap.getResourceInfoRef();
        Integer IMod = (Integer)ri.getTrans("MAP_MODIFIED");
        if (IMod == null || IMod.intValue() != 1){
            ri.putTrans("MAP_MODIFIED",1);
        }
    }
    
    /**
     * Adds the display and returns its starting data under the two key constants: the client's
     * user-claim table and the filtered published claims.
     */
    public Hashtable registerSoupClientDisplay(SoupClientDisplay clientDisplay){
        if (clientDisplay == null)
            throw new NullPointerException("clientDisplay");
        
        _clientDisplays.add(clientDisplay);
        Hashtable claims = new Hashtable();
        claims.put(USER_SOUP_CLAIMS, _client.getUserSoupClaims());
        claims.put(PUBLISHED_SOUP_CLAIMS, filterPublishedSoupClaims());
        return claims;
    }
    
    public void unregisterSoupClientDisplay(SoupClientDisplay clientDisplay){
        if (clientDisplay == null)
            throw new NullPointerException("clientDisplay");
        
        _clientDisplays.remove(clientDisplay);
    }
    
    /**
     * Redraws the user claims without handing over new data, unlike
     * refreshSoupClientDisplaysUserClaims.
     */
    private void repaintSoupClientDisplaysUserClaims(){
        for (int j = 0; j < _clientDisplays.size(); j++){
            SoupClientDisplay display = 
                (SoupClientDisplay)_clientDisplays.elementAt(j);
            display.repaintUserSoupClaims();
        }
    }
    
    private void refreshSoupClientDisplaysUserClaims(){
        for (int i = 0; i < _clientDisplays.size(); i++){
            SoupClientDisplay display = 
                (SoupClientDisplay)_clientDisplays.elementAt(i);
            display.refreshUserSoupClaims( _client.getUserSoupClaims());
        }
    }
    
    /**
     * The filtered table is computed once and the same table is handed to every display.
     */
    private void refreshSoupClientDisplaysSoupClaims(){
        ExtHashtable filteredClaims = filterPublishedSoupClaims();
        for (int i = 0; i < _clientDisplays.size(); i++){
            SoupClientDisplay display = (SoupClientDisplay)_clientDisplays.elementAt(i);
            display.refreshPublishedSoupClaims(filteredClaims);
        }
    }
    
    /**
     * Applies the soup's own filter to the published claims together with the user claims, so the
     * result depends on both.
     */
    private ExtHashtable filterPublishedSoupClaims(){
        ExtHashtable soupClaims = 
            _client.getSoupInfo().getPublishedSoupClaims();
        SoupFilter filter = _client.getSoupInfo().getSoupFilter();
        ExtHashtable filteredClaims = filter.filter(soupClaims, 
                                                    _client.getUserSoupClaims());
        return filteredClaims;
    }
    
    private void changeSoupClientDisplaysAnonymousParticipationPermission(boolean permission){
        for (int i = 0; i < _clientDisplays.size(); i++){
            ((SoupClientDisplay)_clientDisplays.elementAt(i)).changeAnonymousParticipationPermission(permission);
        }
    }
    
    /**
     * A delay of 0 makes the first history fetch run at once.
     */
    public void startGetSoupModificationHistoryTimer(int timerPeriod){
        startGetSoupModificationHistoryTimer(timerPeriod, 0);
    }
    
    /**
     * Each call makes a new Timer and a new task that receives the current soup info, user, map id
     * and location.
     */
    public void startGetSoupModificationHistoryTimer(int timerPeriod, int delay){
        _getSoupHistoryModificationTimer = new Timer();
        GetSoupModificationHistoryTask timerTask = 
            new GetSoupModificationHistoryTask(this, _module, _client.getSoupInfo(), 
                                               _client.getSoupUser(), 
                                               _client.getCmapResId(), 
                                               _client.getSoupLocationInfo());
        // Delay and period are in milliseconds, and java.util.Timer runs the task with a fixed
        // delay between runs.
        _getSoupHistoryModificationTimer.schedule(timerTask, delay, timerPeriod);
    }
    
    /**
     * Cancelling discards any scheduled runs, so restarting needs a new Timer.
     */
    public void stopGetSoupModificationHistoryTimer(){
        if (_getSoupHistoryModificationTimer != null)
            _getSoupHistoryModificationTimer.cancel();
    }
    
    public void restartGetSoupModificationHistoryTimer(){
        stopGetSoupModificationHistoryTimer();
        startGetSoupModificationHistoryTimer(30000);
    }
    
    /**
     * Lets callers holding only the handler reach the module, with this handler passed as the
     * requester.
     */
    public SoupServiceRepEvt sendRequestToService(SoupServiceEvt evt)
    throws GenericXcp{
        return _module.sendRequestToService(evt, this);
    }
    
    /* Methods for GetSoupModificationHistoryTask */
    public void handleSoupFilterTypeChanged(SoupFilter filter){
        // Only stores the filter; the displays are not refreshed here.
        _client.getSoupInfo().setSoupFilter(filter);
    }
    
    /**
     * Membership changes need no local action.
     */
    public void handleUserAdded(String userid,  boolean isPermanentMember){ }
    
    public void handleUserRemoved(String userid){ }
    
    public void handleClaimPublished(SoupProposition prop, 
                                     SoupUserPublicInfo supi, 
                                     ObjectId cmapResId){
        // Applies only to events about this map's resource id. The matching user claim is marked
        // published, and its published claim is linked from the current soup info if no link
        // exists yet.
        if (cmapResId.equals(_cmap.getResourceInfoRef().getResourceId())){
            UserSoupClaim usc = _client.getUserSoupClaim(prop);
            if (usc != null){
                if (!usc.isClaimPublished()){
                    usc.setIsClaimPublished(true);
                }
                if (usc.getPublishedClaim() == null){
                    usc.setPublishedClaim(_client.getSoupInfo().
                                          getPublishedSoupClaim(prop));
                }
            }
        }
    }
    
    public void handleClaimUnpublished(SoupProposition prop, 
                                       ObjectId cmapResId){
        // The reverse of handleClaimPublished: for this map only, a published claim is marked
        // unpublished and its link is cleared.
        if (cmapResId.equals(_cmap.getResourceInfoRef().getResourceId())){
            UserSoupClaim usc = _client.getUserSoupClaim(prop);
            if (usc != null){
                if (usc.isClaimPublished()){
                    usc.setIsClaimPublished(false);
                    usc.setPublishedClaim(null);
                }
            }
        }
    }
    
    public void handleCmapsClaimsUnpublished(ObjectId cmapResId){
        // For this map, clears the published state of each claim that the soup info no longer
        // lists, or lists without this map as a publisher.
        if (cmapResId.equals(_cmap.getResourceInfoRef().getResourceId())){
            Enumeration userClaims = 
                _client.getUserSoupClaims().elements();
            while(userClaims.hasMoreElements()){
                UserSoupClaim usc = (UserSoupClaim)userClaims.nextElement();
                PublishedSoupClaim psc = 
                    _client.getSoupInfo().getPublishedSoupClaim(usc.getProposition());
                if (usc.isClaimPublished() && 
                    (psc == null || 
                     psc.getPublishedSoupClaimPublisherInfo(cmapResId) == null)){
                    usc.setIsClaimPublished(false);
                    usc.setPublishedClaim(null);
                }
            }
        }
    }
    
    public void handleClaimRemoved(SoupProposition prop){
        // Unlike the neighbouring handlers, this does not check the map id, so it applies
        // whichever map the event came from.
        UserSoupClaim usc = _client.getUserSoupClaim(prop);
        if (usc != null){
            if (usc.isClaimPublished()){
                usc.setIsClaimPublished(false);
                usc.setPublishedClaim(null);
            }
        }
    }
    
    public void handleUserClaimDeleted(SoupProposition prop, ObjectId cmapResId){
        if (cmapResId.equals(_cmap.getResourceInfoRef().getResourceId())){
            UserSoupClaim usc = _client.getUserSoupClaim(prop);
            if (usc != null){
                // Removes the claim from the client only; the displays are not updated here.
                _client.removeClaim(prop);
            }
        }
    }
    
    public void handleAnonymousParticipationPermissionChanged(boolean permission){
        // Stores the permission and passes it on to each display.
        _client.getSoupInfo().setAllowAnonymousUserParticipation(permission);
        changeSoupClientDisplaysAnonymousParticipationPermission(permission);
    }
    
    public void handleUserUnpublishClaimsPermissionChanged(boolean permission){
        _client.getSoupInfo().setAllowUsersToUnpublishClaims(permission);
    }
    
    /**
     * The history index lives in the client; the polling task reads, increments and resets it
     * through these three methods.
     */
    public int getSoupModificationHistoryIndex(){
        return _client.getSoupModificationHistoryIndex();
    }
    
    public void incrementSoupModificationHistoryIndex(int value){
        _client.incrementSoupModificationHistoryIndex(value);
    }
    
    public void setSoupModificationHistoryIndex(int value){
        _client.setSoupModificationHistoryIndex(value);
    }
    
    /**
     * Reconciles every user claim with the published claims in the new info, then stores the info.
     * Example: a claim marked published but missing from the info becomes unpublished. A claim not
     * marked published, whose published entry lists this map as a publisher, becomes published.
     */
    public void handleNewSoupInfo(SoupInfo info){
        if (info == null)
            throw new NullPointerException("info");
        
        Enumeration userClaimsKeys = _client.getUserSoupClaims().keys();
        String key; UserSoupClaim usc; PublishedSoupClaim psc;
        ExtHashtable soupClaims = info.getPublishedSoupClaims();
        
        while(userClaimsKeys.hasMoreElements()){
            // The same canonical key is used to look up both the user-claim table and the
            // published-claim table.
            key = SoupUtils.
                toCanonicalForm((String)userClaimsKeys.nextElement());
            usc = (UserSoupClaim)_client.getUserSoupClaims().get(key);
            psc = (PublishedSoupClaim)soupClaims.get(key);
            if (usc.isClaimPublished()){
                if (psc == null){
                    usc.setIsClaimPublished(false);
                    usc.setPublishedClaim(null);
                }else{
                    usc.setPublishedClaim(psc);
                }
            }else if (!usc.isClaimPublished() && psc != null){
                ObjectId cmapResId = 
                    _cmap.getResourceInfoRef().getResourceId();
                if (psc.getPublishedSoupClaimPublisherInfo(cmapResId) != null){
                    usc.setIsClaimPublished(true);
                    usc.setPublishedClaim(psc);
                }
            }
        }
        // The info is stored last, so filterPublishedSoupClaims sees the new info only after the
        // claims have been reconciled.
        _client.setSoupInfo(info);
    }
    
    /**
     * Refreshes both lists in every display from the client's current state.
     */
    public void refreshDisplay(){
        refreshSoupClientDisplaysUserClaims();
        refreshSoupClientDisplaysSoupClaims();
    }
    
    public SoupClientMod getModule(){
        return _module;
    }
    
    public SoupClient getSoupClient(){
        return _client;
    }
    
    /**
     * The window is used as the parent of the error dialog in connectToSoup.
     */
    public void setCmapWnd(CMapWnd cmapWnd){
        _cmapWnd = cmapWnd;
    }
}
