/*
 * Packages a selection of folder-browser tree nodes for drag-and-drop or clipboard transfer. The
 * constructor splits the nodes by kind: resource and folder nodes give a ViewEntry plus their id,
 * and place nodes give their ServerInfo. It then fixes the offered flavors from which of those
 * collections are non-empty and from the isLocal and myPlaces flags. getTransferData returns the
 * matching collection. The file list and URI list are built from the node ids through the FBHelper
 * the first time they are asked for, then cached.
 */
package nlk.folderBrowser;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.ViewEntry;

public class TransferableViewNodes extends Vector implements Transferable, ClipboardOwner
{

/*--------------------------------------------------------------------------------------------*/
	/**
	 *	@param serverId A ServerInfo has a serverId
	 *	@param viewNodes A collection of ViewNodes
	 */
	public TransferableViewNodes(ObjectId serverId, Vector viewNodes, FBHelper fbHelper, boolean isLocal, boolean myPlaces)
	{
		_fbHelper = fbHelper;
		_folderEntries = new Vector(viewNodes.size());
		_nodeIds = new Vector(viewNodes.size());
		_serverInfos = new Vector();
		for (int i = 0; i < viewNodes.size(); i++)
		{
			// Every element must be a ViewNode or this cast throws ClassCastException; a ViewNode
			// of any kind not tested below contributes nothing.
			ViewNode vn = (ViewNode)viewNodes.elementAt(i);
			ResourceInfo ri = null;

			if (vn instanceof ResourceNode)
			{
				ri = ((ResourceNode)vn)._resourceInfo;
			}
			else if (vn instanceof FolderNode)
			{
				ri = ((FolderNode)vn)._resourceInfo;
			}
			else if (vn instanceof PlaceNode)
			{
				_serverInfos.addElement(((PlaceNode)vn).getServerInfo());
			}

			// Only nodes with resource info add an entry and an id, and they add both together, so
			// _folderEntries and _nodeIds stay index-aligned.
			if (ri != null)
			{
				ViewEntry ve = new ViewEntry(ri);
				_folderEntries.addElement(ve);
				_nodeIds.addElement(vn.getId());
			}
		}

		flavorsV = new Vector();

		if (serverId != null)
		{
			// The flavor is per instance; its human-presentable name carries the server id string,
			// which isDataFlavorSupported later checks.
			SERVER_ID_FLAVOR = new DataFlavor(ObjectId.class, serverId.toString());
			flavorsV.addElement(SERVER_ID_FLAVOR);
		}

		if (!_nodeIds.isEmpty())
		{
			flavorsV.addElement(TVN_FLAVOR);
		}

		if (!_folderEntries.isEmpty())
		{
			flavorsV.addElement(FolderEntry.FOLDER_ENTRIES_FLAVOR);
		}

		// File flavors are offered only for local selections with at least one node id, because
		// getFileList resolves those ids to local files.
		if (isLocal && !_nodeIds.isEmpty())
		{
			flavorsV.addElement(DataFlavor.javaFileListFlavor);
			try
			{
				// The string constructor can throw ClassNotFoundException; if it does, the
				// file-list flavor is still offered without the URI-list one.
				flavorsV.addElement(new DataFlavor("text/uri-list;class=java.lang.String"));

			}
			catch (Exception xcp)
			{
				xcp.printStackTrace();
			}
		}

		if (!_serverInfos.isEmpty())
		{
			flavorsV.addElement(SERVER_INFOS_FLAVOR);
		}

		if (myPlaces)
		{
			flavorsV.addElement(MY_PLACES_FLAVOR);
		}

		// Copies the vector into the array that getTransferDataFlavors returns, keeping the order
		// in which flavors were added.
		flavors = new DataFlavor[flavorsV.size()];
		for (int i = 0; i < flavorsV.size(); i++)
		{
			flavors[i] = (DataFlavor)flavorsV.elementAt(i);
		}
	}

/*--------------------------------------------------------------------------------------------*/
	public boolean isDataFlavorSupported(DataFlavor df)
	{
		// DataFlavor.equals ignores the human-presentable name, so any server-id flavor would
		// match; comparing names makes one from a different server count as unsupported.
		if (SERVER_ID_FLAVOR != null  &&  df.equals(SERVER_ID_FLAVOR))
			return df.getHumanPresentableName().equals(SERVER_ID_FLAVOR.getHumanPresentableName());
		else
			return flavorsV.contains(df);
	}

/*-----------------------------------------------------------------------------------------*/
	 public Object getTransferData(DataFlavor df) throws UnsupportedFlavorException, IOException
	 {
	 	// This method does not consult flavorsV, so a flavor that was not offered can still return
	 	// its collection, possibly empty.
	 	if (df.equals(TVN_FLAVOR))
	 	{
		 	return _nodeIds;
		}
		else if (df.equals(DataFlavor.javaFileListFlavor))
		{
			if (_fileList == null)
			{
				_fileList = getFileList();
			}

			return _fileList;
		}
		else if (df.getMimeType().startsWith("text/uri-list"))
		{
			if (_uriListStr == null)
			{
				_uriListStr = getUriListStr();
			}

			return _uriListStr;
		}
		else if (df.equals(FolderEntry.FOLDER_ENTRIES_FLAVOR))
		{
	    	return _folderEntries;
	    }
	    else if (df.equals(SERVER_ID_FLAVOR))
	    {
    		// The server-id and my-places flavors carry no payload; the flavor's presence, and for
    		// the server id its name, is the whole message.
    		return null;
	    }
	    else if (df.equals(SERVER_INFOS_FLAVOR))
	    {
			return _serverInfos;
	    }
	    else if (df.equals(MY_PLACES_FLAVOR))
	    {
    		return null;
	    }
	    else
	    {
			System.out.println("Throwing unsupportedFlavorException for df with mimetype " + df.getMimeType());
	    	throw new UnsupportedFlavorException(df);
	    }
	 }

/*--------------------------------------------------------------------------------------------*/
	public DataFlavor[] getTransferDataFlavors()
	{
		// Returns the internal array itself, not a copy.
		return flavors;
	}

/*--------------------------------------------------------------------------------------------*/
    public static final DataFlavor TVN_FLAVOR  = new DataFlavor(TransferableViewNodes.class, "TransViewNodes");
    public static final DataFlavor SERVER_INFOS_FLAVOR = new DataFlavor(ServerInfo.class, "ServerInfosFlavor");
    public static final DataFlavor MY_PLACES_FLAVOR = new DataFlavor(FolderBrowserMod.MyPlacesTreeModel.class, "MyPlacesFlavor");
    private DataFlavor SERVER_ID_FLAVOR = null;

	protected DataFlavor[] flavors;
	private Vector _nodeIds;
	private Vector _fileList = null;
	private FBHelper _fbHelper;
	private Vector _folderEntries;
	private Vector _serverInfos;
	private Vector flavorsV;
	private String _uriListStr;

	/*--------------------------------------------------------------------------------------------*/
	 public void lostOwnership(Clipboard clipboard, Transferable contents) {}

/*--------------------------------------------------------------------------------------------*/
	private Vector getFileList()
	{
		Vector fileList = new Vector();

		for (int i = 0; i < _nodeIds.size(); i++)
    	{
    		try
    		{
    			// A lookup that throws is printed and skipped, so the list can be shorter than
    			// _nodeIds.
    			File file = _fbHelper.getFileRef((ObjectId)_nodeIds.elementAt(i), false);
    			fileList.addElement(file);
    		}
    		catch (Exception xcp)
    		{
    			xcp.printStackTrace();
    		}
    	}

    	return fileList;
    }

/*--------------------------------------------------------------------------------------------*/
    /**
    	Builds an RFC 2483 URI list from the local files of the nodes.
    */
    private String getUriListStr()
    {
    	// Fills the shared cache too, so a later javaFileListFlavor request reuses the same files.
    	if (_fileList == null)
    	{
	    	_fileList = getFileList();
    	}

    	String uriList = new String();

    	Iterator it = _fileList.iterator();
    	while (it.hasNext())
    	{
    		File f = (File) it.next();
    		try
    		{
	    		// Each file becomes one ASCII URI ended by CRLF, as text/uri-list requires; a file
	    		// /tmp/a.txt gives "file:/tmp/a.txt\r\n", and an empty file list gives an empty
	    		// string.
	    		uriList += f.toURI().toASCIIString() + "\r\n";
    		}
    		catch (Exception xcp)
    		{
    			xcp.printStackTrace();
    		}
    	}


        return uriList;
    }
} // TransferableViewNodes
