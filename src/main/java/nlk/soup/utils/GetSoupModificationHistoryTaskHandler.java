package nlk.soup.utils;

import edu.cyverix.exception.GenericXcp;

import nlk.base.ObjectId;
import nlk.event.soup.SoupServiceEvt;
import nlk.event.soup.SoupServiceRepEvt;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUserPublicInfo;

/**
 * What a GetSoupModificationHistoryTask works on: it sends its request through the handler, and
 * hands each modification of the soup's history to the matching handle method, then moves the
 * handler's history index on and asks it to refresh its display.
 */
public interface GetSoupModificationHistoryTaskHandler {

    /** Index of the first modification not yet applied. */
    public int getSoupModificationHistoryIndex();

    public void setSoupModificationHistoryIndex(int value);

    /**
     * value is added to the index, after which getSoupModificationHistoryIndex names the first
     * modification still to apply.
     */
    public void incrementSoupModificationHistoryIndex(int value);

    public SoupServiceRepEvt sendRequestToService(SoupServiceEvt evt) throws GenericXcp;

    /** The whole soup info, sent when no history is available. */
    public void handleNewSoupInfo(SoupInfo info);

    public void handleSoupFilterTypeChanged(SoupFilter filter);

    public void handleUserAdded(String userid, boolean isPermanentMember);

    public void handleUserRemoved(String userid);

    public void handleClaimPublished(SoupProposition prop, SoupUserPublicInfo supi, ObjectId cmapResId);

    public void handleClaimUnpublished(SoupProposition prop, ObjectId cmapResId);

    public void handleCmapsClaimsUnpublished(ObjectId cmapResId);

    public void handleClaimRemoved(SoupProposition prop);

    public void handleUserClaimDeleted(SoupProposition prop, ObjectId cmapResId);

    public void handleAnonymousParticipationPermissionChanged(boolean permission);

    public void handleUserUnpublishClaimsPermissionChanged(boolean permission);

    /**
     * Called after the modifications are applied and the index has moved on.
     */
    public void refreshDisplay();
}
