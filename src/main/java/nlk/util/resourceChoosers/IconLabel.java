package nlk.util.resourceChoosers;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * An icon button paired with the label that names it, for a row of navigation buttons laid out
 * by PanelIconLabel.
 */
public class IconLabel
{
    /**
     * Holds the given button and label as they are; neither is checked for null.
     */
    public IconLabel(JButton button, JLabel label)
    {
        _button = button;
        _label = label;
    }

    public JButton getButton()
    {
        return _button;
    }

    public JLabel getLabel()
    {
        return _label;
    }

    private JButton _button;
    private JLabel _label;
}
