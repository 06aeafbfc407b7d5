package nlk.util.resourceChoosers;

import java.awt.datatransfer.DataFlavor;

import javax.swing.Icon;

/**
 * An entry shown by the open, save and add dialogs and the folder browser: a local file or
 * folder (FileSystemEntry), a resource, folder or place on a server (ViewEntry), a link
 * (LinkEntry) or one of the fixed top entries (TopEntry).
 */
public interface FolderEntry
{
    /**
     * The flavor under which dragged entries are handed over: a java.util.Vector of the
     * FolderEntry objects (or the view nodes) being dragged, within this program.
     */
    public static final DataFlavor FOLDER_ENTRIES_FLAVOR =
        new DataFlavor("application/x-nlk-folder-entries; class=java.util.Vector", "Folder Entries");

    /** The name shown for the entry. */
    public String getName();

    /** The icon shown for the entry. */
    public Icon getIcon();
}
