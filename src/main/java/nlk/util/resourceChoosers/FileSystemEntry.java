/*
 * Wraps a local file with an icon and an optional relative path so it can be listed as a folder
 * entry. The display name is the system display name, and both the name and the path pass through
 * AccentComposer.composeAccents.
 */
package nlk.util.resourceChoosers;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

import nlk.util.AccentComposer;

public class FileSystemEntry implements FolderEntry {
    /**
     * Defaults the relative path to the empty string.
     */
    public FileSystemEntry ( File file, Icon icon ) { this ( file, icon, "" ); }
    public FileSystemEntry ( File file, Icon icon, String relPath ) {
        // One FileSystemView is created on first construction and shared by all entries.
        if ( _fsv == null ) _fsv = FileSystemView.getFileSystemView();
        _file    = file;
        _icon    = icon;
        _relPath = relPath;
        // The name is computed once here, while getPath recomputes its value on every call.
        _name    = AccentComposer.composeAccents ( _fsv.getSystemDisplayName( file ) );
    }
    public String getName         () { return _name;                      }
    public Icon   getIcon         () { return _icon;                      }
    public boolean isDir          () { return _file.isDirectory();        }
    public String getPath         () { return AccentComposer.composeAccents ( _file.getPath() ); }
    public File   getFileRepresentation     () { return _file;                      }
    public String    getRelativePath() { return _relPath;                    }

    /**
     * FolderEntryComparator sorts entries with this flag set ahead of directories and files.
     */
    public boolean _isRoot = false;
    private static FileSystemView _fsv;
    private String _name;
    private Icon _icon;
    private File   _file;
    private String    _relPath;
    public boolean _linkExternal;
}
