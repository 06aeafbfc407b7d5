package nlk.soup.client.gui;

import java.util.Vector;

import javax.swing.DefaultListModel;

/**
 * Used to provide data for displaying SOUP claims in a list.
 */

public class SoupClaimsListModel extends DefaultListModel {
    /**
     * Create list.
     * @param claims Claims to show in the list.
     */
    public SoupClaimsListModel(Vector claims) {
        super();

        // A null vector throws NullPointerException; the elements are copied in order, so later
        // changes to the vector are not reflected.
        for (int i = 0; i < claims.size(); i++) {
            addElement(claims.elementAt(i));
        }
    }

    public void setSoupClaims(Vector claims) {
        // Clearing first fires a removal event, then each addElement fires its own add event.
        removeAllElements();
        for (int i = 0; i < claims.size(); i++) {
            addElement(claims.elementAt(i));
        }
    }
}
