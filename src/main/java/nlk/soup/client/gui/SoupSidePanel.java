package nlk.soup.client.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * This class represents a panel which can be used in a side panel area.
 * It has a light blueish background color and a white content area.
 * Additionally, a minimum width is enforced so that the panel doesn't
 * disappear.  Components can then be added to show different information,
 * and these components will be automatically layed out vertically.
 */
public class SoupSidePanel extends JPanel {

    /**
     * Constructs the SoupSidePanel with a white content panel.
     */
    public SoupSidePanel() {
        // Set desired layout manager
        setLayout(new BorderLayout(10, 10));

        // Set background color
        setBackground(BACKGROUND_COLOR);

        // Set minimum size
        setMinimumSize(new Dimension(300, 0));

        // Create the content panel and set background color
        _componentPanel = new JPanel(new GridBagLayout());
        // The white content area sits on the bluish background, with the BorderLayout gaps leaving
        // a visible edge of it.
        _componentPanel.setBackground(Color.white);

        add(_componentPanel, BorderLayout.CENTER);
    }

    /**
     * Adds the specified component to the panel, which will automatically
     * be laid out below previously added components.
     *
     * @param component The component to add.
     */
    public void addComponent(JComponent component) {
        // The next grid row is the current child count, so each component goes directly below the
        // last one; this holds only while nothing is removed.
        int numComponents = _componentPanel.getComponents().length;
        _componentPanel.add(component, new GridBagConstraints(0, numComponents, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        // updateUI reapplies the look and feel, which also makes the new child appear.
        _componentPanel.updateUI();
    }

    // Panel all components get added to
    private JPanel _componentPanel;

    /**
     * The light bluish side panel background behind the white content area.
     */
    private static final java.awt.Color BACKGROUND_COLOR = new java.awt.Color(225, 231, 237);
}
