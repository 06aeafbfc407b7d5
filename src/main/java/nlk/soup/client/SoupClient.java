package nlk.soup.client;

import java.util.Enumeration;
import java.util.Vector;

import nlk.base.BaseStorableObject;
import nlk.base.Connection;
import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupLocationInfo;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;
import nlk.soup.common.UserSoupClaim;

/**
 * Maps an instance of a SOUP user to a CMapPublicResource.
 * This class contains all client information for a particular soup.
 * There may be multiple SoupClient objects per SOUP, but they must
 * be associated with different resource nodes (they may belong to the
 * same user).  Note that arguments passed into the constructor or
 * setters may be changed and so should not be reused.  They should be
 * copied if you still want a reference to the old arguments.
 */
public class SoupClient extends BaseStorableObject {
    /** CMapPublicResource: SOUP instance id. */
    private transient ObjectId _cmapResId;
    /** Server location information for SOUP instance. */
    private transient SoupLocationInfo _soupLocationInfo;
    /** Local client information about SOUP instance. */
    private transient SoupInfo _soupInfo;
    /** USer information for SOUP instance. */
    private transient SoupUser _soupUser;
    /** Maps SOUP proposition (as a canonical form string) to claims information. */
    private transient ExtHashtable _userSoupClaims;
    /** Index into soup modification history xml file. */
    private transient int _soupModificationHistoryIndex;
    /** Counter used to generate an unique sequence number for user soup claims. */
    private transient int _propositionCounter;
    /** Did client connect to soup? */
    private transient boolean _connectedToSoup;
    /** Did user disconnect from soup? */
    private transient boolean _userDisconnectedFromSoup;
    /** Should a dialog be displayed asking the user whether he/she would like to publish soup claims before exiting? */
    private transient boolean _showPublishConfirmationDialog;
    /** Should a dialog be displayed asking the user whether he/she would like to unpublish soup claims before disconnecting? */
    private transient boolean _showUnpublishConfirmationDialog;

    // Ids for hashtable storage.
    /** Used to store _cmapResId */
    private static final String CMAP_RES_ID_KEY = "cmap_res_id";
    /** Used to store _soupLocationInfo */
    private static final String SOUP_LOCATION_INFO_KEY = "soup_location";
    /** Used to store _soupInfo */
    private static final String SOUP_INFO_KEY = "soup_info";
    /** Used to store _soupUser */
    private static final String SOUP_USER_KEY = "soup_user";
    /** Used to store _userSoupClaims */
    private static final String USER_SOUP_CLAIMS_KEY = "user_soup_claims";
    /** Used to store _soupModificationHistoryIndex */
    private static final String SOUP_MODIFICATION_HISTORY_INDEX_KEY = "soup_modification_history_index_key";
    /** Used to store _propositionCounter */
    private static final String PROPOSITION_COUNTER_KEY = "proposition_counter_key";
    /** Used to store _connectedToSoup */
    private static final String CONNECTED_TO_SOUP_KEY = "connected_to_soup";
    /** Used to store _userDisconnectedFromSoup. */
    private static final String USER_DISCONNECTED_FROM_SOUP_KEY = "user_disconnected_from_soup";
    /** Used to store _showPublishConfirmationDialog. */
    private static final String SHOW_PUBLISH_CONFIRMATION_DIALOG_KEY = "show_publish_confirmation_dialog";
    /** Used to store _showUnpublishConfirmationDialog. */
    private static final String SHOW_UNPUBLISH_CONFIRMATION_DIALOG_KEY = "show_unpublish_confirmation_dialog";
    /** Number of transient variables defined in this class. */
    private static final int TRANSIENT_VARIABLE_COUNT = 11;
    /** Serialized version id. */
    private static final long serialVersionUID = 839546060691128268L;

    /**
     * Constructor.
     * @param cmapResId Reference to CMapPublicResource that soup may be found in.
     * @param soupLocationInfo Server information for this soup.
     * @param soupInfo Local information for this soup.
     * @param soupUser User information in this soup.
     * @param propositions Propositions authored by this user and associated with this soup.
     * @param soupModHistIndex Index into soup modification history file that lists claims published by user.
     */
    public SoupClient(ObjectId cmapResId, SoupLocationInfo soupLocationInfo, SoupInfo soupInfo,
        SoupUser soupUser, Vector propositions, int soupModHistIndex) {
        // The base class is told how many transient fields this class stores; keep
        // TRANSIENT_VARIABLE_COUNT equal to the eleven keys written in updateHashtable.
        super(TRANSIENT_VARIABLE_COUNT);
        // All four references are required here, so later getters never return null for them
        // unless a setter or updateTransients replaces them.
        if (soupInfo == null) {
            throw new NullPointerException("soupInfo");
        }
        if (soupUser == null) {
            throw new NullPointerException("soupUser");
        }
        if (soupLocationInfo == null) {
            throw new NullPointerException("soupLocationInfo");
        }
        if (cmapResId == null) {
            throw new NullPointerException("cmapResId");
        }
        
        _soupInfo = soupInfo;
        _soupUser = soupUser;
        _soupLocationInfo = soupLocationInfo;
        _cmapResId = cmapResId;
        // The claims table must exist before addClaims runs, since addClaim reads and writes it
        // directly.
        _userSoupClaims = new ExtHashtable();
        // Set before the claims are added, so they take sequence numbers 0, 1, 2 and so on and
        // the next new claim goes on from there.
        _propositionCounter = 0;
        // A null proposition list means the client starts with no claims; an empty list has the
        // same effect.
        if (propositions != null) {
            addClaims(propositions);
        }
        // Set after the claims are added, so this field holds exactly the caller's value.
        _soupModificationHistoryIndex = soupModHistIndex;
        // A new client starts as connected, with both confirmation dialogs enabled;
        // _userDisconnectedFromSoup keeps its default of false.
        _connectedToSoup = true;
        _showPublishConfirmationDialog = true;
        _showUnpublishConfirmationDialog = true;
    }

    /**
     * Adds socup claims.
     * @param propositions Propositions.
     */
    public synchronized void addClaims(Vector propositions) {
        // A null vector is rejected here, while the constructor skips the call when given null.
        if (propositions == null) {
            throw new NullPointerException("propositions");
        }
        
        // Each element must be a SoupProposition, or the cast throws ClassCastException. Any
        // claims added before that element remain in the table.
        for (int i = 0; i < propositions.size(); i++) {
            addClaim((SoupProposition)propositions.elementAt(i));
        }
    }

    /**
     * Adds a proposition to the soup.
     * @param sp Proposition to add.
     * @return Claim if a new claim was created; null if the claim already existed.
     */
    public synchronized UserSoupClaim addClaim(SoupProposition sp) {
        if (sp == null) {
            throw new NullPointerException("sp");
        }

        // Claims are keyed by canonical form, so propositions with the same canonical form share
        // one UserSoupClaim.
        String claimCanonicalForm = sp.toCanonicalForm();

        if (!_userSoupClaims.containsKey(claimCanonicalForm)) {
            // Claim is not a part of soup, so add it...
            UserSoupClaim usc = new UserSoupClaim(sp, _propositionCounter++);
            _userSoupClaims.put(claimCanonicalForm, usc);
            setModified();
            return usc;
        } else { // Claim already exists in soup so do not re-add it...
            UserSoupClaim usc = (UserSoupClaim)_userSoupClaims.get(claimCanonicalForm);
            // Still must add the proposition so that user is listed as claim owner...
            usc.addProposition(sp);
            // The client is marked modified even when no new claim was created, because the
            // existing claim's owners changed.
            setModified();
            return null;
        }
    }

    /**
     * Removes claim associated with the proposition.
     * @param sp Proposition of user claim to remove.
     * @return UserSoupClaim if the underlying claim has actually been removed (versus removing an authorship
     * of a soup claim).  Returns null otherwise. 
     */
    public synchronized UserSoupClaim removeClaim(SoupProposition sp) {
        if (sp == null) {
            throw new NullPointerException("sp");
        }

        String claimCanonicalForm = sp.toCanonicalForm();

        // If no claim has this canonical form, usc is null and the next line throws
        // NullPointerException.
        UserSoupClaim usc = (UserSoupClaim)_userSoupClaims.get(claimCanonicalForm);
        // With one or no propositions left, the whole claim is a candidate for removal. A
        // published claim is kept, nothing is marked modified, and null is returned.
        if (usc.getNumPropositions() <= 1) { // Only one proposition associated with soup claim, so can safely remove it from soup.
            if (usc.isClaimPublished()) { // Don't delete a published claim.
                return null;
            }
            _userSoupClaims.remove(claimCanonicalForm);
            setModified();
            return usc;
        } else { // More than one proposition associated with a soup claim so cannot remove, but may remove person as one of the claim authors...
            // Only this proposition is detached; the claim stays in the table under the same key.
            usc.removeProposition(sp);
            setModified();
            return null;
        }
    }

    /**
     * Gets UserSoupClaim associated with a proposition.
     * @param prop Proposition being queried.
     * @return UserSoupClaim associated with proposition.  Null if no such
     * proposition exists.
     */
    public UserSoupClaim getUserSoupClaim(SoupProposition prop) {
        if (prop == null) {
            throw new NullPointerException("prop");
        }

        String propCanonicalForm = prop.toCanonicalForm();
        // Returns null when no claim has this canonical form.
        return (UserSoupClaim)_userSoupClaims.get(propCanonicalForm);
    }

    /**
     * Looks through all user claims, and returns a list of propositions NOT of UserSoupClaims that
     * contain con.
     * @param con Connection being queried.
     * @return Propositions that contain con.
     */
    public Vector getPropositionsContainingConnection(Connection con) {
        if (con == null) {
            throw new NullPointerException("con");
        }

        // Every matching proposition of every claim is returned, so one claim can contribute
        // several entries. Order follows the hashtable's enumeration and is not stable.
        Vector claims = new Vector();
        Enumeration userClaims = _userSoupClaims.elements();
        while (userClaims.hasMoreElements()) {
            UserSoupClaim claim = (UserSoupClaim)userClaims.nextElement();
            ExtVector props = claim.getPropositions();
            for (int i=0; i<props.size(); i++) {
                SoupProposition prop = (SoupProposition)props.elementAt(i);
                if (prop.containsConnection(con)) {
                    claims.add(prop);
                }
            }
        }
        return claims;
    }

    /**
     * Looks through all user claims, and returns all proposition NOT of UserSoupClaims that
     * contain a node.
     * @param node Node being queried.
     * @return Propositions that contain node.
     */
    public Vector getPropositionsContainingNode(Node node) {
        if (node == null) {
            throw new NullPointerException("node");
        }

        // Same scan as getPropositionsContainingConnection, matched by node instead of connection.
        Vector claims = new Vector();
        Enumeration userClaims = _userSoupClaims.elements();
        while (userClaims.hasMoreElements()) {
            UserSoupClaim claim = (UserSoupClaim)userClaims.nextElement();
            ExtVector props = claim.getPropositions();
            for (int i=0; i<props.size(); i++) {
                SoupProposition prop = (SoupProposition)props.elementAt(i);
                if (prop.containsNode(node)) {
                    claims.add(prop);
                }
            }
        }
        return claims;
    }

    /**
     * Checks if a given proposition was the first association made to a soup claim.
     * @param sp Proposition being checked.
     * @return Whether sp is the first association made to a soup claim.
     */
    public boolean isFirstProposition(SoupProposition sp) {
        if (sp == null) {
            throw new NullPointerException("sp");
        }

        String claimCanonicalForm = sp.toCanonicalForm();
        // A proposition whose canonical form has no claim gives null here and a
        // NullPointerException on the next line.
        UserSoupClaim usc = (UserSoupClaim)_userSoupClaims.get(claimCanonicalForm);
        // The claim's own proposition is compared with equals, not by canonical form, so a
        // different proposition with the same canonical form returns false.
        if ((usc.getProposition()).equals(sp)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Navigate through claims and return ones that are published by this client.
     * Only the proposition for each claim is put into the vector (and NOT the
     * whole UserSoupClaim object).
     * @return Vector of propositions of the claims published by this user.
     */
    public ExtVector getPublishedUserClaims() {
        ExtVector publishedClaims = new ExtVector();
        Enumeration claims = _userSoupClaims.elements();
        while (claims.hasMoreElements()) {
            UserSoupClaim usc = (UserSoupClaim)claims.nextElement();
            if (usc.isClaimPublished()) {
                // Each published claim contributes only its own proposition, not any co-authors'
                // propositions.
                publishedClaims.addElement(usc.getProposition());
            }
        }
        return publishedClaims;
    }

    /**
     * Increments soup modification index count.
     * @param num Amount to increment history index.
     */
    public void incrementSoupModificationHistoryIndex(int num) {
        // The value is not checked; a negative num lowers the index.
        _soupModificationHistoryIndex += num;
    }

    /**
     * Gets CmapPublicResource id.
     * @return Id.
     */
    public ObjectId getCmapResId() {
        return _cmapResId;
    }

    public int getPropositionCounter() {
        return _propositionCounter;
    }

    /**
     * Used to restore the counter. Setting it below a value already used lets addClaim hand out
     * duplicate sequence numbers.
     */
    public void setPropositionCounter(int propositionCounter) {
        _propositionCounter = propositionCounter;
    }

    /**
     * Gets soup location information.
     * @return Location information
     */
    public SoupLocationInfo getSoupLocationInfo() {
        return _soupLocationInfo;
    }

    /**
     * Gets information about SOUP.
     * @return SOUP info.
     */
    public SoupInfo getSoupInfo() {
        return _soupInfo;
    }

    /**
     * Gets user information.
     * @return user information.
     */
    public SoupUser getSoupUser() {
        return _soupUser;
    }

    /**
     * Gets all user soup claims for this client.
     * @return User soup claims.
     */
    public ExtHashtable getUserSoupClaims() {
        // The live table is returned, so changes the caller makes to it bypass setModified.
        return _userSoupClaims;
    }

    /**
     * Gets index into soup history modification file.
     * @return Index into soup history modification file.
     */
    public int getSoupModificationHistoryIndex() {
        return _soupModificationHistoryIndex;
    }

    /**
     * Gets whether network connection to SOUP server is established.
     * @return Whether client is connected to SOUP server.
     */
    public boolean isConnectedToSoup() {
        return _connectedToSoup;
    }

    /**
     * Gets whether user disconnected from SOUP.
     * @return Whether client disconnected from SOUP.
     */
    public boolean didUserDisconnectFromSoup() {
        return _userDisconnectedFromSoup;
    }

    /**
     * Gets whether a dialog should be displayed asking the user whether he/she
     * would like to publish soup claims before exiting SOUP.
     * @return True if the dialog should be displayed; false otherwise.
     */
    public boolean showPublishConfirmationDialog() {
        return _showPublishConfirmationDialog;
    }

    /**
     * Gets whether a dialog should be displayed asking the user whether he/she
     * would like to unpublish soup claims before disconnecting from SOUP.
     * @return True if the dialog should be displayed; false otherwise.
     */
    public boolean showUnpublishConfirmationDialog() {
        return _showUnpublishConfirmationDialog;
    }

    /**
     * Sets CMapPublicResource id.
     * @param cmapResId CMapPublicResource id.
     */
    public void setCmapResId(ObjectId cmapResId) {
        if (cmapResId == null) {
            throw new NullPointerException("cmapResId");
        }
        _cmapResId = cmapResId;
    }

    /**
     * Sets _soupInfo
     * @param info SoupInfo.
     */
    public void setSoupInfo(SoupInfo info) {
        // Unlike the constructor and setCmapResId, null is accepted here.
        _soupInfo = info;
    }

    /**
     * Sets _userSoupClaims.
     * @param userSoupClaims New hashtable containing map of claims for given soup user.
     */
    public void setUserSoupClaims(ExtHashtable userSoupClaims) {
        if (userSoupClaims == null) {
            throw new NullPointerException("userSoupClaims");
        }
        // The table is replaced as given and the proposition counter is not changed to match its
        // contents.
        _userSoupClaims = userSoupClaims;
    }

    /**
     * Sets the soup modification hist index.
     * @param index New index value.
     */
    public void setSoupModificationHistoryIndex(int index) {
        _soupModificationHistoryIndex = index;
    }

    /**
     * Sets whether client is connected to SOUP server.
     * @param connectedToSoup Whether client is connected to SOUP server.
     */
    public void setConnectedToSoup(boolean connectedToSoup) {
        _connectedToSoup = connectedToSoup;
    }

    /**
     * Sets whether client disconnected from SOUP.
     * @param userDisconnectedFromSoup Whether client disconnected from SOUP.
     */
    public void setUserDisconnectedFromSoup(boolean userDisconnectedFromSoup) {
        _userDisconnectedFromSoup = userDisconnectedFromSoup;
    }

    /**
     * Sets whether a dialog should be displayed asking the user if he/she
     * would like to publish soup claims before exiting SOUP.
     * @param flag True if the dialog should be displayed; false if not.
     */
    public void setShowPublishConfirmationDialog(boolean flag) {
        _showPublishConfirmationDialog = flag;
    }

    /**
     * Sets whether a dialog should be displayed asking the user if he/she
     * would like to unpublish soup claims before disconnecting from SOUP.
     * @param flag True if the dialog should be displayed; false if not.
     */
    public void setShowUnpublishConfirmationDialog(boolean flag) {
        _showUnpublishConfirmationDialog = flag;
    }
    
    /**
     * Prints claims to stdout.
     */
    public void printClaims() {
        Enumeration userClaims = _userSoupClaims.elements();
        int counter = 1;
        System.out.println("CLAIMS:");
        while(userClaims.hasMoreElements()) {
            UserSoupClaim usc = (UserSoupClaim)userClaims.nextElement();
            System.out.println("Claim " + counter++ + ": " + usc.toString() + " num=" + usc.getNumPropositions() + " seqNum=" + usc.getSequenceNumber());
        }
    }

    /**
     * Every key written here must be read back in updateTransients, and the same keys must be used
     * in both places.
     */
    public void updateHashtable() {
        super.updateHashtable();
        put(CMAP_RES_ID_KEY, _cmapResId);
        put(SOUP_LOCATION_INFO_KEY, _soupLocationInfo);
        put(SOUP_INFO_KEY, _soupInfo);
        put(SOUP_USER_KEY, _soupUser);
        put(USER_SOUP_CLAIMS_KEY, _userSoupClaims);
        put(SOUP_MODIFICATION_HISTORY_INDEX_KEY, Integer.valueOf(_soupModificationHistoryIndex));
        put(PROPOSITION_COUNTER_KEY, Integer.valueOf(_propositionCounter));
        put(CONNECTED_TO_SOUP_KEY, Boolean.valueOf(_connectedToSoup));
        put(USER_DISCONNECTED_FROM_SOUP_KEY, Boolean.valueOf(_userDisconnectedFromSoup));
        put(SHOW_PUBLISH_CONFIRMATION_DIALOG_KEY, Boolean.valueOf(_showPublishConfirmationDialog));
        put(SHOW_UNPUBLISH_CONFIRMATION_DIALOG_KEY, Boolean.valueOf(_showUnpublishConfirmationDialog));
    }

    public void updateTransients() throws IncompatibleVersionXcp, EssentialFieldMissingXcp, VersionMismatchXcp {
        super.updateTransients();
        // Each unboxing below throws NullPointerException if its key is missing from the stored
        // table.
        _cmapResId = (ObjectId)get(CMAP_RES_ID_KEY);
        _soupLocationInfo = (SoupLocationInfo)get(SOUP_LOCATION_INFO_KEY);
        _soupInfo = (SoupInfo)get(SOUP_INFO_KEY);
        _soupUser = (SoupUser)get(SOUP_USER_KEY);
        _userSoupClaims = (ExtHashtable)get(USER_SOUP_CLAIMS_KEY);
        _soupModificationHistoryIndex = ((Integer)get(SOUP_MODIFICATION_HISTORY_INDEX_KEY)).intValue();
        _propositionCounter = ((Integer)get(PROPOSITION_COUNTER_KEY)).intValue();
        _connectedToSoup = ((Boolean)get(CONNECTED_TO_SOUP_KEY)).booleanValue();
        _userDisconnectedFromSoup = ((Boolean)get(USER_DISCONNECTED_FROM_SOUP_KEY)).booleanValue();
        _showPublishConfirmationDialog = ((Boolean)get(SHOW_PUBLISH_CONFIRMATION_DIALOG_KEY)).booleanValue();
        _showUnpublishConfirmationDialog = ((Boolean)get(SHOW_UNPUBLISH_CONFIRMATION_DIALOG_KEY)).booleanValue();
    }

}
