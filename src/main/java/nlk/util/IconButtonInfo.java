package nlk.util;

import javax.swing.ImageIcon;

/**
 * One choice of an IconPickerButton: the icon shown on the button when it is chosen, the icon and
 * text of its entry in the popup, its tool tip, and the value it stands for (compared through
 * toString).
 */
public class IconButtonInfo
{
    /**
     * The fields are set directly after construction and all start null.
     */
    public IconButtonInfo()
    {
    }

    /** Shown on the button while this choice is selected. */
    public ImageIcon buttonIcon;

    /** Shown in the popup; when null the popup uses buttonIcon. */
    public ImageIcon popupIcon;

    /** The text of the popup entry. */
    public String text;

    /** The tool tip of the button while this choice is selected, and of its popup entry. */
    public String toolTip;

    /** The value this choice stands for. */
    public Object value;
}
