/*
 * Polls the soup service for changes to one soup and applies them on the client. Each run sends a
 * request carrying the handler's current history index. If the reply holds history entries, they
 * are replayed into the local SoupInfo and the handler's notification methods, and the index then
 * advances by the number of entries. If it holds none, the soup info and index are replaced from
 * the returned client info. The handler is the state shared between runs: it supplies the index,
 * makes the service call and receives every update, so each run starts from the index the previous
 * run stored.
 */
package nlk.soup.utils;

import edu.cyverix.exception.GenericXcp;

import java.util.TimerTask;

import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.event.soup.SoupServiceEvt;
import nlk.event.soup.SoupServiceRepEvt;
import nlk.exception.soup.SoupXcp;
import nlk.soup.common.SoupClientInfo;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupLocationInfo;
import nlk.soup.common.SoupModification;
import nlk.soup.common.SoupModificationConfirmation;
import nlk.soup.common.SoupModificationHistory;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;
import nlk.soup.common.SoupUserPublicInfo;

/**
 * A timer task responsible for periodically calling the soup service's
 * getSoupModificationHistory function to update soups managed by the
 * soup client handler that opened this task.
 */
public class GetSoupModificationHistoryTask extends TimerTask {

  /**
   * Constructor.
   *
   * @param info the soup info that is displayed
   * @param user the user for whom the soup is made
   * @param cmapResId the id of the cmap resource in the user's workspace from
   * 		which soup claims are linked (or will be linked)
   */
  public GetSoupModificationHistoryTask(
    GetSoupModificationHistoryTaskHandler handler,
    core.base.Module mod,
    SoupInfo info,
    SoupUser user, ObjectId cmapResId,
    SoupLocationInfo locationInfo) {
    // Every argument is required; a null one is rejected with a NullPointerException naming that
    // parameter before any field is set.
    if (handler == null) {
      throw new NullPointerException("handler");
    }
    if (mod == null) {
      throw new NullPointerException("mod");
    }
    if (info == null) {
      throw new NullPointerException("info");
    }
    if (user == null) {
      throw new NullPointerException("user");
    }
    if (cmapResId == null) {
      throw new NullPointerException("cmapResId");
    }
    if (locationInfo == null) {
      throw new NullPointerException("locationInfo");
    }
    _handler = handler;
    _mod = mod;
    _info = info;
    _user = user;
    _cmapResId = cmapResId;
    _locationInfo = locationInfo;
  }

  public void run() {
    try {
      // The request is a modification whose only content set here is the index from which history
      // is wanted.
      SoupModification sm = new SoupModification();
      sm.setGetModificationHistoryModification(
        _handler.getSoupModificationHistoryIndex());
      SoupServiceEvt evt =
        new SoupServiceEvt(new SoupServiceRepEvt(_mod),
                           _mod,
                           _locationInfo.getServerId(),
                           _locationInfo.getSoupResId(),
                           _user,
                           _cmapResId,
                           sm, null);
      // The reply is the handler's return value, so this run waits for the service before applying
      // anything.
      SoupServiceRepEvt repEvt = _handler.sendRequestToService(evt);
      SoupModificationConfirmation smc =
        repEvt.getDefaultModificationConfirmation();
      // A failure reported inside the confirmation is rethrown so the catch below logs it.
      // Exceptions that are not GenericXcp leave run uncaught, which with java.util.Timer ends the
      // timer's thread and its later runs.
      if (smc._exception != null) {
        throw smc._exception;
      }
      ExtVector history = smc.getSoupModificationHistory();
      if (history != null) {
        // got soup modification history
        handleSoupModificationHistory(history);
      }
      else {
        // Without a history, the index is not advanced by a count but set to the value in the
        // returned client info, together with the new soup info.
        SoupClientInfo info = smc.getSoupClientInfo();
        if (info != null) {
          // update soup info
          _handler.handleNewSoupInfo(info.getSoupInfo());
          _handler.setSoupModificationHistoryIndex(
            info.getSoupModificationHistoryIndex());
        }
      }
    }
    catch (GenericXcp xcp) {
      System.out.println("SoupClientHandler::GetSoupModificationHistoryTask:run: Error retrieveing history");
      xcp.getErrMsg();
      xcp.printStackTrace();
    }
  }
  /**
   * Handles a vector of SoupModificationHistory objects returned from a
   * service call to getSoupModificationHistory.
   */
  private void handleSoupModificationHistory(ExtVector history) {
    // A null vector is rejected. An empty one returns at once, leaving the index unchanged and the
    // display not refreshed.
    if (history == null) {
      throw new NullPointerException("history");
    }
    if (history.size() <= 0) {
      return;
    }
    System.out.println("SoupClientHandler::handleSoupModificationHistory: " +
                       "handling soup modifications");
    // Entries are applied in order and matched by service function name, ignoring case. The names
    // are tested in two separate chains: filter and user changes, then claim, thread and
    // permission changes. A name in neither chain is skipped but still counted.
    for (int i = 0; i < history.size(); i++) {
      SoupModificationHistory historyElement =
        (SoupModificationHistory)history.elementAt(i);
      String serviceFunction = historyElement.getServiceFunction();
      try {
        if (serviceFunction.equalsIgnoreCase("rename_soup")) {
        }
        if (serviceFunction.equalsIgnoreCase("change_filter_type")) {
          SoupFilter filter = historyElement.getSoupFilter();
          // notify GUI handlers
          _handler.handleSoupFilterTypeChanged(filter);
        }
        else if (serviceFunction.equalsIgnoreCase("add_user")) {
          String userid = historyElement.getUserid();
          boolean isPermanentMember = historyElement.isUserPermanentMember();
          // notify GUI handlers
          _handler.handleUserAdded(userid, isPermanentMember);
        }
        else if (serviceFunction.equalsIgnoreCase("remove_user")) {
          String userid = historyElement.getUserid();
          // notify GUI handlers
          _handler.handleUserRemoved(userid);
        }

        // Claim changes update the local soup info before notifying the handler, so a handler
        // reading the info sees the change. Switching the published proposition and adding or
        // removing a discussion thread change only the info with no notification, while deleting a
        // user claim only notifies.
        if (serviceFunction.equalsIgnoreCase("publish_claim")) {
          SoupProposition claim = historyElement.getSoupProposition();
          SoupUserPublicInfo userInfo = historyElement.getSoupUserPublicInfo();
          ObjectId cmapResId = historyElement.getCmapResId();
          // update local soup info
          _info.publishClaim(claim, userInfo, cmapResId);
          // notify GUI handlers
          _handler.handleClaimPublished(claim, userInfo, cmapResId);
        }
        else if (serviceFunction.equalsIgnoreCase("unpublish_claim")) {
          SoupProposition claim = historyElement.getSoupProposition();
          ObjectId cmapResId = historyElement.getCmapResId();
          // update local soup info
          _info.unpublishClaim(claim, cmapResId);
          // notify GUI handlers
          _handler.handleClaimUnpublished(claim, cmapResId);
        }
        else if (serviceFunction.equalsIgnoreCase("unpublish_cmaps_claims")) {
          ObjectId cmapResId = historyElement.getCmapResId();
          // update local soup info
          _info.unpublishCmapsClaims(cmapResId);
          // notify GUI handlers
          _handler.handleCmapsClaimsUnpublished(cmapResId);
        }
        else if (serviceFunction.equalsIgnoreCase("switch_published_proposition")) {
          SoupProposition claim = historyElement.getSoupProposition();
          ObjectId cmapResId = historyElement.getCmapResId();
          // update local soup info
          _info.switchPublishedProposition(claim, cmapResId);
        }
        else if (serviceFunction.equalsIgnoreCase("remove_claim")) {
          SoupProposition claim = historyElement.getSoupProposition();
          // update local soup info
          _info.removeClaim(claim);
          // notify GUI handlers
          _handler.handleClaimRemoved(claim);
        }
        else if (serviceFunction.equalsIgnoreCase("delete_user_claim")) {
          SoupProposition claim = historyElement.getSoupProposition();
          ObjectId cmapResId = historyElement.getCmapResId();
          // notify GUI handlers
          _handler.handleUserClaimDeleted(claim, cmapResId);
        }
        else if (serviceFunction.equalsIgnoreCase("add_discussion_thread")) {
          SoupDTInfo dtInfo = historyElement.getSoupDTInfo();
          SoupProposition claim = historyElement.getSoupProposition();
          // update local soup info
          _info.addDiscussionThread(dtInfo, claim);
        }
        else if (serviceFunction.equalsIgnoreCase("remove_discussion_thread")) {
          SoupProposition claim = historyElement.getSoupProposition();
          // update local soup info
          _info.removeDiscussionThread(claim);
        }
        else if (serviceFunction.equalsIgnoreCase(
                   "change_anonymous_participation_permission")) {
          boolean permission = historyElement.getPermission();
          // notify GUI handlers
          _handler.handleAnonymousParticipationPermissionChanged(permission);
        }
        else if (serviceFunction.equalsIgnoreCase(
                   "change_user_unpublish_claims_permission")) {
          boolean permission = historyElement.getPermission();
          // notify GUI handlers
          _handler.handleUserUnpublishClaimsPermissionChanged(permission);
        }
      }
      catch (SoupXcp xcp) {
        // A SoupXcp from one entry is logged and the loop continues with the next entry.
        System.out.println("GetSoupModificationHistoryTask::handleSoupModificationHistory: "
                           + xcp.getErrMsg());
        xcp.printStackTrace();
      }
    }
    // The index grows by the whole vector size, counting failed and skipped entries, so none of
    // them is requested again; with index 10 and 3 entries the next run asks from 13. The display
    // is refreshed once for the whole batch.
    _handler.incrementSoupModificationHistoryIndex(history.size());
    _handler.refreshDisplay();
  }

  private GetSoupModificationHistoryTaskHandler _handler;

  private core.base.Module _mod;
  /**
   * Local soup state, changed in place by the replayed history.
   */
  private SoupInfo _info;
  private SoupUser _user;
  /**
   * The requesting user's cmap resource id, sent with every request; history entries carry their
   * own cmap ids.
   */
  private ObjectId _cmapResId;
  private SoupLocationInfo _locationInfo;
}
