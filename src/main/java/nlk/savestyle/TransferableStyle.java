/*
 * Packages a vector of view entries as drag-and-drop data for the style lists. It advertises a
 * server-id flavor, the view-nodes flavor and the folder-entries flavor, but accepts and returns
 * data only for the folder-entries flavor, handing back the vector it was given.
 */
package nlk.savestyle;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.folderBrowser.TransferableViewNodes;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.ViewEntry;

/**
* Transferable carrying style sheet view entries for drag and drop.
*/
public class TransferableStyle implements Transferable
{
  public final static DataFlavor TVN_FLAVOR =  new DataFlavor(TransferableViewNodes.class, "TransViewNodes");
  private DataFlavor SERVER_ID_FLAVOR = null;
  protected DataFlavor[] flavor;


  private Vector _resources;

  public TransferableStyle(Vector resources)
  {
    _resources = resources;

    // An empty vector leaves the flavor array null, so getTransferDataFlavors returns null;
    // dropJList only builds this with entries.
    if (_resources.size() > 0)
    {
      // The first entry's server id becomes the server flavor's human-presentable name.
      ObjectId serverId = ((ViewEntry)_resources.get(0)).getResourceInfo().getCachedServerId();
      SERVER_ID_FLAVOR = new DataFlavor(ObjectId.class, serverId.toString());
      flavor = new DataFlavor[]
      {
        SERVER_ID_FLAVOR,
        TVN_FLAVOR,
        FolderEntry.FOLDER_ENTRIES_FLAVOR
      };
    }
  }
  public boolean isDataFlavorSupported(DataFlavor df)
  {
    // DataFlavor.equals ignores the human-presentable name, so that name is compared as well
    // before the flavor counts as supported.
    if  (df.equals(FolderEntry.FOLDER_ENTRIES_FLAVOR))
    return df.getHumanPresentableName().equals(FolderEntry.FOLDER_ENTRIES_FLAVOR.getHumanPresentableName());

    return false;
  }
  /**
   * Returns the same vector passed to the constructor for the folder-entries flavor; any other
   * flavor throws.
   */
  public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException
  {
    if  (df.equals(FolderEntry.FOLDER_ENTRIES_FLAVOR))
    return _resources;

    throw new UnsupportedFlavorException(df);
  }
  public DataFlavor[] getTransferDataFlavors()
  {
    return flavor;
  }
  public void lostOwnership(Clipboard clipboard, Transferable contents)
  {
  }
}
