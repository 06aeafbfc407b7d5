/*
 * Handles drag and drop for a folder browser tree whose subclasses supply the selection and the
 * node under a point. Dragging packs the selected folder, resource and place nodes into a
 * TransferableViewNodes tagged with their server. getDefaultDropAction uses the offered flavors
 * and the destination's server to decide whether a drop is allowed and whether it may move.
 * handleDrop then accepts the drop and turns the data into module events, queuing most of them as
 * ParentRIRunnables that a separate thread runs once the target folder's ResourceInfo is known.
 * Every drop also posts an FBDroppedObjectEvt for the destination.
 */
package nlk.folderBrowser;

import core.util.SysUtils;

import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.tree.TreeModel;

import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.cmap.CMapDroppedStyleEvt;
import nlk.event.folderBrowser.CopyViewNodesEvt;
import nlk.event.folderBrowser.FBDroppedObjectEvt;
import nlk.event.importResource.AddResourcesEvt;
import nlk.event.importResource.AddURLEvt;
import nlk.event.resourceManager.SaveResourceEvt;
import nlk.placeManager.PlaceManagerMod;
import nlk.styleSheets.TransferableSS;
import nlk.util.DnDListener;
import nlk.util.DragListener;
import nlk.util.DropSelection;
import nlk.util.IconMapper;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.resourceChoosers.FileSystemEntry;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.LinkEntry;

public abstract class FBDnDListener extends DnDListener
{
  //abstract methods

  public abstract Vector getSelectedViewNodes ();
  /**
   * Returns the node under the given view coordinates, or null when there is none; callers then
   * fall back to the tree root.
   */
  public abstract ViewNode getViewNodeAtPoint (int x, int y);

  //public methods

  public FBDnDListener (TreeModel model, JComponent comp, FBHelper fbHelper)
  {
    super (comp);
    _treeModel = model;
    _fbHelper = fbHelper;
  }

  /**
   * Keeps only folder, resource and place nodes. The server id comes from the first folder or
   * resource node met: for a place node followed by a folder, the folder's server is used, because
   * place nodes never set it. Returning null when nothing qualifies gives no payload.
   */
  public Transferable createTransferable ()
  {
    Vector selNodes = getSelectedViewNodes ();

    System.out.println ("got "+selNodes.size()+" selected nodes");

    if (selNodes.isEmpty ())
    {
      return null;
    }

    Vector viewNodes = new Vector ();

    ObjectId serverId = null;
    for (int i = 0; i < selNodes.size (); i++)
    {
      ViewNode vn = (ViewNode) selNodes.elementAt (i);

      if (vn != null && (vn instanceof FolderNode || vn instanceof ResourceNode || vn instanceof PlaceNode))
      {
        System.out.println ("Adding viewnodes: "+vn._label);
        viewNodes.addElement (vn);
        if (serverId == null)
        {
          if (vn instanceof FolderNode)
            serverId = ((FolderNode)vn).getResourceInfo ().getCachedServerId ();
          else if (vn instanceof ResourceNode)
            serverId = ((ResourceNode)vn).getResourceInfo ().getCachedServerId ();
        }
      }
    }

    if (viewNodes.size () > 0)
    {
      boolean isLocal = false;
      // The payload is marked local when its server is the local store's; if only place nodes were
      // kept, serverId stays null and the payload is not local.
      if (serverId != null)
        isLocal = serverId.equals (_fbHelper.getLocalInfo ().getCachedServerId ());
      return new TransferableViewNodes
        (serverId, viewNodes, _fbHelper, isLocal,
         _treeModel instanceof FolderBrowserMod.MyPlacesTreeModel);
    }
    else
    {
      return null;
    }
  }

  public void handleDrop (DropTargetDropEvent e) throws Exception
  {
    Point p = e.getLocation ();
    // A drop outside any node targets the root, as getDefaultDropAction does.
    ViewNode destinationNode = getViewNodeAtPoint (p.x, p.y);
    if (destinationNode == null)
      destinationNode = (ViewNode)_treeModel.getRoot ();

    int dropAction = getDefaultDropAction (destinationNode, e.getDropAction (),
      e.getCurrentDataFlavorsAsList ());

    Thread execThread = null;
    if (dropAction != DnDConstants.ACTION_NONE)
    {
      e.acceptDrop (dropAction);
      boolean moveAction = (dropAction == DnDConstants.ACTION_MOVE);

      //just assume the user wants me to add things to the folder clicked on
      //this isn't the best thing do, since dropping on a project will always result
      //in things getting added to that project folder
      ViewNode newParent = destinationNode;

      // Items go into a folder: a resource target is replaced by its parent and a home folder by
      // its folder node peer, and the later ResourceInfo lookup uses that node.
      if (newParent instanceof ResourceNode)
        newParent = (ViewNode)newParent.getParent ();
      else if (newParent instanceof nlk.folderBrowser.HomeFolderNode)
        newParent = ((HomeFolderNode)newParent).getFolderNodePeer ();

      Transferable transfer = e.getTransferable ();

      Vector runnables = new Vector (); //of ParentRIRunnable

      _fbHelper.bringFBWndToFront ();

      //adding servers
      if (destinationNode == _treeModel.getRoot () &&
          _treeModel instanceof FolderBrowserMod.MyPlacesTreeModel &&
          transfer.isDataFlavorSupported (TransferableViewNodes.SERVER_INFOS_FLAVOR))
      {
        // Servers dropped on the My Places root are marked preferred in the place manager; this
        // runs in addition to the flavor branches below, not instead of them.
        List serverInfos = (List)transfer.getTransferData
          (TransferableViewNodes.SERVER_INFOS_FLAVOR);
        Iterator it = serverInfos.iterator ();
        while (it.hasNext ())
        {
          ServerInfo si = (ServerInfo)it.next ();
          PlaceManagerMod.getPlaceManager ().setPreferred (si.getServerId (), true);
        }
      }

      //copying FBNodes
      if (transfer.isDataFlavorSupported (TransferableViewNodes.TVN_FLAVOR))
      {
        // Nodes from this browser are copied or moved by one event posted at once, with no parent
        // ResourceInfo lookup. The move flag comes from the last action recorded by DragListener,
        // not from the accepted drop action.
        Vector nodeIds = (Vector)transfer.getTransferData (TransferableViewNodes.TVN_FLAVOR);
        moveAction = (DragListener.getLastAction () == DnDConstants.ACTION_MOVE);
        CopyViewNodesEvt cvne = new CopyViewNodesEvt
          (_fbHelper._folderBrowserMod, nodeIds, newParent.getId (), moveAction);
        _fbHelper._core.postModuleEvt (cvne);
      }
      else if (transfer.isDataFlavorSupported (DataFlavor.javaFileListFlavor))
      {
        // This branch and those below read their data now but defer posting to a runnable that
        // needs the parent's ResourceInfo.
        final List fileList = (List)transfer.getTransferData (DataFlavor.javaFileListFlavor);
        runnables.add (new ParentRIRunnable ()
        {
          public void run ()
          {
            Vector folderEntries = new Vector ();
            for (Iterator it = fileList.iterator (); it.hasNext (); )
            {
              File file = (File)it.next ();

              FileSystemEntry fse = new FileSystemEntry (file, IconMapper.getAssociatedIcon (MIMETypeFileInfoMapper.getMIMEType (file)));
              folderEntries.addElement (fse);
            }

            AddResourcesEvt are = new AddResourcesEvt
              (_fbHelper._folderBrowserMod, folderEntries, _parentRI.getCachedServerId (),
               _parentRI.getResourceId (), false, false, false, _fbHelper._folderBrowserWnd);

            try
            {
              _fbHelper._core.postModuleEvt (are);
            }
            catch (Exception xcp)
            {
              xcp.printStackTrace ();
            }
          }
        });
      }
      //styles dropped from cmaps
      else if (transfer.isDataFlavorSupported (TransferableSS.TSS_FLAVOR))
      {
        final Vector styles = (Vector)transfer.getTransferData
          (TransferableSS.TSS_FLAVOR);
        runnables.add (new ParentRIRunnable ()
        {
          public void run ()
          {
            CMapDroppedStyleEvt evt = new CMapDroppedStyleEvt
              (_fbHelper._folderBrowserMod, styles, _parentRI.getCachedServerId (),
               _parentRI.getResourceId ());

            try
            {
              _fbHelper._core.postModuleEvt (evt);
            }
            catch (Exception xcp)
            {
              xcp.printStackTrace ();
            }
          }
        });
      }
      else if (transfer.isDataFlavorSupported (nlk.util.resourceChoosers.FolderEntry.FOLDER_ENTRIES_FLAVOR))
      {
        // Each link entry becomes an alias SaveResourceEvt pointing at the linked resource, and
        // these are saved as one batch on their own thread. Each file-system entry is added as a
        // new resource, and any other entry is ignored.
        final Vector entries = (Vector)transfer.getTransferData (nlk.util.resourceChoosers.FolderEntry.FOLDER_ENTRIES_FLAVOR);
        runnables.add (new ParentRIRunnable ()
        {
          public void run ()
          {
            Vector saveResourceEvts = new Vector ();
            Vector fileEntries = new Vector ();

            for (Iterator it = entries.iterator (); it.hasNext (); )
            {
              FolderEntry entry = (FolderEntry)it.next ();
              if (entry instanceof LinkEntry)
              {
                LinkEntry linkEntry = (LinkEntry)entry;
                ResourceLink link = linkEntry.getResourceLink ();
                ResourceReference ref = link.getResourceReferenceRef ();

                SaveResourceEvt sre = _fbHelper.createAliasResourceSRE
                  (ref.getServerId (), ref.getProjectId (), ref.getResourceId (),
                   link.getCachedResourceName (), link.getCachedPathToResource (),
                   link.getCachedResourceMIMEType (), null, _parentRI.getCachedServerId (),
                   _parentRI.getResourceId (), link.getResourceName ());

                saveResourceEvts.addElement (sre);
              }
              else if  (entry instanceof FileSystemEntry)
                fileEntries.add (entry);
              //other entries, such as folders, are ignored
            }

            if (!saveResourceEvts.isEmpty ())
              new SaveShortcutsThread (saveResourceEvts).start ();

            if (!fileEntries.isEmpty ())
            {
              AddResourcesEvt are = new AddResourcesEvt
                (_fbHelper._folderBrowserMod, fileEntries, _parentRI.getCachedServerId (),
                 _parentRI.getResourceId (), false, false, false, _fbHelper._folderBrowserWnd);

              try
              {
                _fbHelper._core.postModuleEvt (are);
              }
              catch (Exception xcp)
              {
                xcp.printStackTrace ();
              }
            }
          }
        });
      }
      else
      {
        // As a last resort the data is read as a URL. If the URL yields files, they are imported
        // like a dropped file list; otherwise the URL itself is added with two empty string
        // arguments.
        final String url = SysUtils.getURLInTransferable (transfer);

        if (url != null)
        {
          List files = SysUtils.getFilesInURL (url);

          if (!files.isEmpty ())
          {
            final Vector filesF = new Vector (files);
            runnables.add (new ParentRIRunnable ()
            {
              public void run ()
              {
                Vector folderEntries = new Vector (filesF.size ());
                for (Iterator it = filesF.iterator (); it.hasNext (); )
                {
                  File file = (File)it.next ();

                  FileSystemEntry fse = new FileSystemEntry (file, IconMapper.getAssociatedIcon (MIMETypeFileInfoMapper.getMIMEType (file)));
                  folderEntries.addElement (fse);
                }

                AddResourcesEvt are = new AddResourcesEvt
                  (_fbHelper._folderBrowserMod, folderEntries, _parentRI.getCachedServerId (),
                   _parentRI.getResourceId (), false, false, false, _fbHelper._folderBrowserWnd);

                try
                {
                  _fbHelper._core.postModuleEvt (are);
                }
                catch (Exception xcp)
                {
                  xcp.printStackTrace ();
                }
              }
            });
          }
          else
          {
            runnables.add (new ParentRIRunnable ()
            {
              public void run ()
              {
                _fbHelper.bringFBWndToFront ();
                //we've got what we believe is a URL in the transferable
                AddURLEvt aue = new AddURLEvt (_fbHelper._folderBrowserMod,
                                               url, "", "", _parentRI.getCachedServerId (), _parentRI.getResourceId (),
                                               _fbHelper._folderBrowserWnd);

                try
                {
                  _fbHelper._core.postModuleEvt (aue);
                }
                catch (Exception xcp)
                {
                  xcp.printStackTrace ();
                }
              }
            });
          }
        }
      }

      // Runnables are only queued here; their thread starts after dropComplete.
      if (!runnables.isEmpty ())
        execThread = new ExecRunnablesThread (newParent, runnables);
    }

    //bookkeeping
    ResourceInfo destRI = null;
    // This part runs even when the drop was refused. A place node with PlaceInfo reports its root
    // folder's info; without one, its ServerInfo is reported instead.
    ServerInfo serverInfo = null;
    if (destinationNode instanceof ResourceNode)
      destRI = ((ResourceNode)destinationNode).getResourceInfo ();
    else if (destinationNode instanceof FolderNode)
      destRI = ((FolderNode)destinationNode).getResourceInfo ();
    else if (destinationNode instanceof PlaceNode)
    {
      PlaceInfo pi = ((PlaceNode)destinationNode).getPlaceInfo ();
      if (pi != null)
        destRI = pi.getRootFolderInfo ();
      else
        serverInfo = ((PlaceNode)destinationNode).getServerInfo ();
    }
    else
      destRI = (ResourceInfo)destinationNode.getUserObject ();

    FBDroppedObjectEvt evt;
    if (serverInfo == null)
      evt = new FBDroppedObjectEvt (_fbHelper._folderBrowserMod, e, destRI);
    else
      evt = new FBDroppedObjectEvt (_fbHelper._folderBrowserMod, e, serverInfo);
    _fbHelper._core.postModuleEvt (evt);

    // Completion is reported before the thread starts, so the drop callback returns without
    // waiting for the ResourceInfo lookup or event posting.
    e.dropComplete (true);
    if (execThread != null)
      execThread.start ();
  }

///////////  Inner Classes  ///////////

  private class ExecRunnablesThread extends Thread
  {
    /**
     * Target node whose ResourceInfo is resolved on this thread.
     */
    private ViewNode _parent;
    private Vector _runnables; //of ParentRIRunnable

    public ExecRunnablesThread (ViewNode parent, Vector runnables)
    {
      _parent = parent;
      _runnables = runnables;
    }

    /**
     * Resolves the target's ResourceInfo, hands it to each runnable in queue order and runs them
     * one after another on this thread. If a place node's PlaceInfo can't be obtained, none of the
     * runnables run.
     */
    public void run ()
    {
      ResourceInfo parentRI = null;
      if (_parent instanceof FolderNode)
        parentRI = ((FolderNode)_parent)._resourceInfo;
      else if (_parent instanceof PlaceNode)
      {
        PlaceInfo pi = _fbHelper._folderBrowserMod.getPlaceInfoNoXcp
          ((PlaceNode)_parent, null);
        if (pi == null)
          return;
        parentRI = pi.getRootFolderInfo ();
      }
      else
        parentRI = (ResourceInfo)_parent.getUserObject ();
      for (Iterator it = _runnables.iterator (); it.hasNext (); )
      {
        ParentRIRunnable runnable = (ParentRIRunnable)it.next ();
        runnable._parentRI = parentRI;
        runnable.run ();
      }
    }
  }

  private abstract class ParentRIRunnable implements Runnable
  {
    /**
     * Set by ExecRunnablesThread just before run is called; null until then.
     */
    public ResourceInfo _parentRI = null;
    public abstract void run ();
  }

  private class SaveShortcutsThread extends Thread
  {
    private Vector _saveResourceEvts;

    public SaveShortcutsThread (Vector saveResourceEvts)
    {
      _saveResourceEvts = saveResourceEvts;
    }

    /**
     * Hands the whole batch to the helper, apart from the AddResourcesEvt posting done by the
     * caller.
     */
    public void run ()
    {
      _fbHelper.saveShortcuts (_saveResourceEvts);
    }
  }

///////////  Overrides  ///////////

  /**
   * The validity of a drop depends on the type of data being dragged (the
   * DataFlavors of the Transferable) and where it is dropped (the
   * destination node).
   *
   * If none of the flavors is a known one, DnDConstants.ACTION_NONE is
   * returned.
   *
   * For objects from a server, the serverId is carried in the human
   * presentable name of an ObjectId DataFlavor. If it matches the serverId
   * of the destination, moving is enabled and the user's action is returned.
   *
   * Plain text also returns the user's action; other known flavors result
   * in DnDConstants.ACTION_COPY.
   */
  public int getDefaultDropAction (DropSelection destination, int userAction, List flavors)
  {
    ViewNode destinationNode = (ViewNode)destination;

    if (destinationNode == null)
      destinationNode = (ViewNode)_treeModel.getRoot ();

    // Reset on every call so that a move allowed for an earlier destination or flavor list never
    // carries over.
    DragListener.setMoveEnabled (false);

    // A root without a user object accepts only server infos, and only in the My Places tree when
    // the drag doesn't also offer MY_PLACES_FLAVOR. A root that has a user object is treated like
    // any other node.
    if (!(destinationNode.isRoot () && destinationNode.getUserObject () == null)) //can't drop on roots
    {
      boolean knownFlavor = false;

      for (int i = 0; i < flavors.size (); i++)
      {
        DataFlavor flavor = (DataFlavor)flavors.get (i);
        if (flavor.equals (TransferableViewNodes.TVN_FLAVOR) ||
            flavor.equals (FolderEntry.FOLDER_ENTRIES_FLAVOR) ||
            flavor.equals (DataFlavor.javaFileListFlavor) ||
            flavor.getMimeType ().indexOf ("text/plain") > -1 ||
            flavor.equals (TransferableSS.TSS_FLAVOR))
        {
          knownFlavor = true;
          break;
        }
      }

      if (knownFlavor)
      {
        // The destination's server comes from its ResourceInfo, from a place's server if its
        // status is "up" (any other status refuses the drop), or from the local store for other
        // nodes.
        ObjectId serverId;

        if (destinationNode instanceof ResourceNode)
          serverId = ((ResourceNode)destinationNode).getResourceInfo ().getCachedServerId ();
        else if (destinationNode instanceof FolderNode)
          serverId = ((FolderNode)destinationNode).getResourceInfo ().getCachedServerId ();
        else if (destinationNode instanceof PlaceNode)
        {
          ServerInfo si = ((PlaceNode)destinationNode).getServerInfo ();
          if (si.getStatus ().equals ("up"))
            serverId = new ObjectId (si.getServerId ());
          else
            return DnDConstants.ACTION_NONE;
        }
        else
          serverId = _fbHelper.getLocalInfo ().getCachedServerId ();

        for (int i = 0; i < flavors.size (); i++)
        {
          DataFlavor flavor = (DataFlavor)flavors.get (i);
          // DataFlavor.equals compares MIME type and representation class but not the human
          // presentable name, so the first test matches any ObjectId flavor and the name test does
          // the server match. Items from server A dropped on a folder of A may move; dropped on
          // server B they fall through to the copy checks below.
          if (flavor.equals (new DataFlavor (ObjectId.class, serverId.toString ())) &&
              flavor.getHumanPresentableName ().equals (serverId.toString ()))
          {
            DragListener.setMoveEnabled (true);

            // On Mac OS X the action DragListener last recorded replaces the user action passed
            // in.
            if (SysUtils.currentOS () == SysUtils.MAC_OS_X)
              return DragListener.getLastAction ();
            else
              return userAction;
          }
        }

        for (int i = 0; i < flavors.size (); i++)
        {
          DataFlavor flavor = (DataFlavor)flavors.get (i);
          // Text drops keep the user's action; every other known flavor is forced to copy.
          if (flavor.getMimeType ().indexOf ("text/plain") > -1)
            return userAction;
        }

        return DnDConstants.ACTION_COPY;
      }
      else
        return DnDConstants.ACTION_NONE;
    }
    else
    {
      //we ARE on the root node, do we want to do something special?
      if (destinationNode.isRoot () &&
          _treeModel instanceof FolderBrowserMod.MyPlacesTreeModel &&
          flavors.contains (TransferableViewNodes.SERVER_INFOS_FLAVOR) &&
          !flavors.contains (TransferableViewNodes.MY_PLACES_FLAVOR))
         return DnDConstants.ACTION_COPY;
      return DnDConstants.ACTION_NONE;
    }
  }

///////////  Private Fields  ///////////

  private TreeModel _treeModel;
  private FBHelper _fbHelper;
}
