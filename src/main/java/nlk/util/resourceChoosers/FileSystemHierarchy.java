/*
 * Turns local folders into arrays of FileSystemEntry objects for browsing. It lists a folder's
 * children, finds its parent, and assembles a desktop-like top level that depends on the operating
 * system. All entries are built through filesToEntries with the shared FileSystemView's system
 * icons, except the parent, whose icon comes from a lazily created chooser.
 */
package nlk.util.resourceChoosers;

import core.util.SysUtils;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

public class FileSystemHierarchy {

    public static FolderEntry[] getFolderContent ( FileSystemEntry folder ) {
        File   tempFolder    = folder.getFileRepresentation();
        // Passing true to getFiles enables file hiding, so hidden files are left out.
        File[] filesInFolder = _fsv.getFiles( tempFolder, true );
        return ( filesToEntries( filesInFolder ) );
    } // end of getFolderContent method


    public static FolderEntry getParentDir ( FileSystemEntry folder ) {
        File temp = _fsv.getParentDirectory ( folder.getFileRepresentation() );
        // The view returns null above a root, and this method passes that null on.
        if ( temp == null ) return null;

        // use a file chooser because it does the file icon mapping
        if ( _mfc == null ) {
            // The SysUtils call runs just before the one shared chooser is first built.
            SysUtils.HandlePossibleJFileChooserBug();
            _mfc  = new MyFileChooser ();
        }
        return new FileSystemEntry ( temp, _mfc.getFileIcon ( temp ) );
    } // end of getParentDir method

    /**
     * Returns one entry per file, in the same order and with an empty relative path.
     */
    public static FolderEntry[] filesToEntries ( File[] files ) {
        FolderEntry[] folderEntries = new FolderEntry [ files.length ];
        for ( int i = 0; i < files.length; i++ ) {
            File tempFile        = files[ i ];
            folderEntries[ i ] = new FileSystemEntry ( tempFile, _fsv.getSystemIcon ( tempFile ) );
        }
        return ( folderEntries );
    }

    /**
     * On Windows it lists the children of the first root. On Solaris, Linux and macOS it lists the
     * roots followed by the children of the default directory, so one root and five files give six
     * entries with the root first. Any other system gives an empty array.
     */
    public static FolderEntry[] getDesktopContent () {
        File[] roots = _fsv.getRoots();
        File[] desktopFiles;

        int userOS = SysUtils.currentOS ();
        switch ( userOS ) {
            case SysUtils.WIN_OS_NT_2K:
            case SysUtils.WIN_OS_9X:
                desktopFiles = _fsv.getFiles( roots[0], true );
                break;
            case SysUtils.SUN_OS:
            case SysUtils.LIN_OS:
            case SysUtils.MAC_OS_X:
                File defaultFolder = _fsv.getDefaultDirectory();
                /* [Default] Folder is sometimes Desktop and sometimes the personal documents folder */
                File[] defaultFolderFiles = _fsv.getFiles( defaultFolder, true );

                desktopFiles = new File[roots.length + defaultFolderFiles.length];
                int i;
                for ( i = 0; i < roots.length; i++ )
                    desktopFiles[i] = roots[i];
                for ( i = 0; i < defaultFolderFiles.length; i++ )
                    desktopFiles[i + roots.length] = defaultFolderFiles[i];
                break;
            default:
                desktopFiles = new File[0];
        } // end of switch
        return ( filesToEntries(desktopFiles) );
    } // end of getDesktopContent method

    private static FileSystemView _fsv = FileSystemView.getFileSystemView();
    private static MyFileChooser _mfc = null;

} // end of FileSystemHierarchy class definition
