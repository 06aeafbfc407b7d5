package nlk.indexer;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

/**
 * A panel showing one of its components at a time, each added under a name.
 */
public class CardPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private final CardLayout _layout = new CardLayout();

    public CardPanel() {
        // showCard works through _layout, so it only works while _layout stays this panel's
        // layout.
        setLayout(_layout);
    }

    /** Adds c as the card called name. */
    public Component add(Component c, String name) {
        // The name is the key CardLayout files the card under. showCard must use the same string.
        super.add(c, name);
        return c;
    }

    /** Shows the card called name. */
    public void showCard(String name) {
        _layout.show(this, name);
    }
}
