/*
 * A view entry for one server's home folder, labelled with the given text and shown with the
 * home-folder icon from IconMapper.
 */
package nlk.util.resourceChoosers;

import nlk.base.ObjectId;
import nlk.util.IconMapper;

public class HomeFolderEntry extends ViewEntry {

  public HomeFolderEntry( ObjectId serverId, ObjectId folderId, String label ) {
    _serverId = serverId;
    _folderId = folderId;

    _name = label;
    _icon = IconMapper.getHomeFolderIcon();
  }

  /**
   * Reporting true makes FolderEntryComparator place these entries before directories and other
   * view entries.
   */
  public boolean isHomeFolder() { return( true ); };

  public ObjectId _serverId;
  public ObjectId _folderId;
}
