package nlk.util.resourceChoosers;

import core.util.I18N;

import javax.swing.Icon;
import javax.swing.UIManager;

/**
 * One of the fixed starting points of the resource choosers, by type:
 * 0 the desktop, 1 My Cmaps, 2 My Places, 3 All Places, 4 the cloud folder.
 */
public class TopEntry
    implements FolderEntry
{
    public static final int DESKTOP = 0;
    public static final int MY_CMAPS = 1;
    public static final int MY_PLACES = 2;
    public static final int ALL_PLACES = 3;
    public static final int CLOUD_FOLDER = 4;

    /**
     * @throws IllegalArgumentException when type is not one of 0..4
     */
    public TopEntry(int type)
    {
        // The type indexes NAME_KEYS and ICON_KEYS. Both arrays must keep one entry per type, in
        // the order of the constants.
        if ( type < DESKTOP || type > CLOUD_FOLDER ) {
            throw new IllegalArgumentException("type == " + type + " must be between 0 and 4 inclusive.");
        }
        _type = type;
    }

    public int getType()
    {
        return _type;
    }

    public String getName()
    {
        return _i18N.getString(NAME_KEYS[_type]);
    }

    /**
     * The look and feel's icon for the kind of place the entry stands for.
     */
    public Icon getIcon()
    {
        // UIManager.getIcon returns null when the look and feel has no icon under the key.
        return UIManager.getIcon(ICON_KEYS[_type]);
    }

    @Override
    public String toString()
    {
        return getName();
    }

    private static final String[] NAME_KEYS = {
        "desktop", "myCmaps", "myPlaces", "allPlaces", "cloudFolder"
    };

    private static final String[] ICON_KEYS = {
        "FileView.computerIcon", "FileView.directoryIcon", "FileView.hardDriveIcon",
        "FileView.hardDriveIcon", "FileView.directoryIcon"
    };

    private static I18N _i18N = new I18N("nlk.util.resourceChoosers.encodings.TopEntry");

    private int _type;
}
