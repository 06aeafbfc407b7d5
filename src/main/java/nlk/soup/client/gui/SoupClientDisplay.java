package nlk.soup.client.gui;

import nlk.base.ExtHashtable;
import nlk.soup.common.UserSoupClaim;

/**
 * A view of a soup that a SoupClientHandler keeps up to date: the user's own claims ("My Claims"),
 * the claims published to the soup, and the connection state. Registered with
 * SoupClientHandler.registerSoupClientDisplay.
 */
public interface SoupClientDisplay {

    public void addUserSoupClaim(UserSoupClaim claim);

    /**
     * index is a position among the user's claims as shown.
     */
    public void insertUserSoupClaim(UserSoupClaim claim, int index);

    public void removeUserSoupClaim(UserSoupClaim claim);

    /** Redraws the user's claims after one of them changed in place. */
    public void repaintUserSoupClaims();

    /** Replaces the user's claims shown with the given ones. */
    public void refreshUserSoupClaims(ExtHashtable userSoupClaims);

    /** Replaces the published claims shown with the given ones. */
    public void refreshPublishedSoupClaims(ExtHashtable publishedSoupClaims);

    /**
     * permission is the soup's new setting for anonymous participation.
     */
    public void changeAnonymousParticipationPermission(boolean permission);

    /** The client has connected to the soup. */
    public void handleConnectToSoup();

    /** The client has lost or closed its connection to the soup. */
    public void handleDisconnectedFromSoup();
}
