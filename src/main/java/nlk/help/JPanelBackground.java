package nlk.help;

import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel that tiles an image as its background.
 */
public class JPanelBackground extends JPanel {
    /**
     * Constructor
     *
     * @param imageIcon  image to use as background.
     */
    public JPanelBackground(ImageIcon imageIcon) {
        // paintComponent draws this icon at x 0 in a vertical column, so it must not be null once
        // the panel is painted.
        _icon = imageIcon;
    }

    /**
     * Override paint method for GUI
     */
    public void paintComponent(Graphics g) {
        //tile image to fill background
        for (int i = 0; i < getHeight(); i++)
            g.drawImage(_icon.getImage(), 0, i * _icon.getIconHeight(), this);

    }

    /**
     * image to be used as background.
     */
    private ImageIcon _icon = null;
}
