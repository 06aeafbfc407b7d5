/*
 * Shows a tree of favorites that is both drag source and drop target: a drag packs the selected
 * nodes into a TransferableFavoritesNodes, and a drop turns the transferred data into a move, copy
 * or add event posted through the helper's core. While a drag hovers, dragOver marks the node
 * under the pointer as pseudo-selected, keeps its path in _destinationPath, and expands it once
 * the pointer has rested there past DRAG_DELAY; drop and dragExit clear that mark. Editing is
 * turned off when a drag starts and back on in dragDropEnd. The Autoscroll methods scroll one row
 * when the pointer nears the visible edge.
 */
package nlk.folderBrowser;

import core.event.ModuleEvt;
import core.util.SysUtils;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import nlk.base.ResourceLink;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.folderBrowser.AddFavoritesEvt;
import nlk.event.folderBrowser.CopyFavoritesEvt;
import nlk.event.folderBrowser.MoveFavoritesEvt;
import nlk.util.DragListener;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.LinkEntry;
import nlk.util.resourceChoosers.ViewEntry;

public class FavoritesTree extends JTree
  implements DragGestureListener, DropTargetListener, DragSourceListener,
	Autoscroll
{
	/**
	 * Milliseconds the pointer must stay over the same row during a drag before dragOver expands
	 * it, so 1000 means one second.
	 */
	private final static int DRAG_DELAY=1000;
	
	public FavoritesTree(TreeModel model,FBHelper fbHelper)
	{
		super(model);
		setSelectionModel(new MyTreeSelectionModel());
		_fbHelper=fbHelper;
		// The model's root must be a FavoritesNode or this cast throws ClassCastException; drop
		// uses it as the target when the pointer is over no row.
		_rootNode=(FavoritesNode)model.getRoot();

		DragSource dragSource=DragSource.getDefaultDragSource();
		// Makes this tree its own gesture listener for copy, move and link drags, so drags started
		// on this tree reach dragGestureRecognized.
		dragSource.createDefaultDragGestureRecognizer(
			this,DnDConstants.ACTION_COPY_OR_MOVE|DnDConstants.ACTION_LINK,this);

		// Constructing the DropTarget attaches it to this component, so the local needs no further
		// use; drops then arrive at the DropTargetListener methods below.
		DropTarget dropTarget=new DropTarget(this,this);
		
		// A non-null tooltip text registers the tree with the ToolTipManager so tips can appear at
		// all.
		setToolTipText("");
		setRowHeight(18);
	}

	public void dragGestureRecognized(DragGestureEvent e)
	{
		Point p=e.getDragOrigin();
		// A drag that starts outside any row is ignored; otherwise every selected node is carried,
		// not just the one under the pointer.
		if(getPathForLocation(p.x,p.y)==null)
			return;

		// Stays off for the whole drag so a slow press on a row does not start an edit;
		// dragDropEnd turns it back on.
		setEditable(false);

		int action=e.getDragAction();
		
		TreePath[] selectionPaths=getSelectionPaths();
		if(selectionPaths==null) return;
		
		Vector nodes=new Vector();
		for(int i=0;i<selectionPaths.length;i++)
		{
			FavoritesNode fn=
				(FavoritesNode)(selectionPaths[i].getLastPathComponent());
			nodes.addElement(fn);		
		}
		
		Transferable transferable=new TransferableFavoritesNodes(nodes);

		// A 1x1 image with a zero offset is passed as the drag image, and the tree itself receives
		// the drag-source events.
		e.startDrag(null,createImage(1,1),new Point(),transferable,this);
	}
	
	public void dragDropEnd(DragSourceDropEvent dsde)
	{
		setEditable(true);
	}

	public void dragEnter(DragSourceDragEvent dsde)
	{
		// Only an exact single action matches here; a combined mask such as copy-or-move (1|2 = 3)
		// equals none of the three constants and falls to the null default cursor.
		int action=dsde.getTargetActions();
		if (action==DnDConstants.ACTION_MOVE)
			dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
		else if (action==DnDConstants.ACTION_COPY)
			dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
		else if(action==DnDConstants.ACTION_LINK)
			dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
		else
			dsde.getDragSourceContext().setCursor(null);
	}

	public void dragOver(DragSourceDragEvent dsde)
	{
		// Same cursor choice as dragEnter, repeated on each move so the cursor follows changes in
		// what the target accepts.
		int action=dsde.getTargetActions();
		if (action==DnDConstants.ACTION_MOVE)
			dsde.getDragSourceContext().setCursor(DragSource.DefaultMoveDrop);
		else if (action==DnDConstants.ACTION_COPY)
			dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
		else if(action==DnDConstants.ACTION_LINK)
			dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
		else
			dsde.getDragSourceContext().setCursor(null);
	}

	public void dropActionChanged(DragSourceDragEvent dsde)
	{
	}

	public void dragExit(DragSourceEvent dse)
	{
		// Back to the default cursor once the pointer leaves a drop target.
		dse.getDragSourceContext().setCursor(null);
	}

	public void drop(DropTargetDropEvent e)
	{
		try
		{
			/*****************
			*	Is this node good?
			*/

			FavoritesNode destinationNode=null;
			
			// Dropping on empty space targets the root node.
			TreePath path=getPathForLocation(e.getLocation().x,e.getLocation().y);
			if(path!=null)
				destinationNode=(FavoritesNode)path.getLastPathComponent();
			else
				destinationNode=_rootNode;

			// A drop onto an entry or place node is redirected to its parent node.
			if(destinationNode instanceof FavoritesEntryNode||
				destinationNode instanceof FavoritesPlaceNode)
				destinationNode=(FavoritesNode)destinationNode.getParent();

			ModuleEvt evt;

			// Accepted with the action the user chose, which decides below between a move and a
			// copy.
			e.acceptDrop(e.getDropAction());

			Transferable tr=e.getTransferable();

			// Internal favorites take priority: a TransferableFavoritesNodes may also offer folder
			// entries, but those are ignored here, so a drag within the tree becomes a move or
			// copy rather than an add.
			if(tr.isDataFlavorSupported(
				TransferableFavoritesNodes.FAVORITES_FLAVOR))
			{
				Vector nodes=(Vector)tr.getTransferData(
					TransferableFavoritesNodes.FAVORITES_FLAVOR);

				// Any action other than move, link included, is treated as a copy.
				if(e.getDropAction()==DnDConstants.ACTION_MOVE)
					evt=new MoveFavoritesEvt(_fbHelper._folderBrowserMod,
						destinationNode,nodes);
				else
					evt=new CopyFavoritesEvt(_fbHelper._folderBrowserMod,
						destinationNode,nodes);
				_fbHelper._core.postModuleEvt(evt);
				
				// Returning from the try still runs the finally block, which clears the
				// pseudo-selection.
				return;
			}
			else
			{
				// Folder entries and server infos are checked independently, so a transferable
				// carrying both posts two AddFavoritesEvt events to the same destination.
				if(tr.isDataFlavorSupported(FolderEntry.FOLDER_ENTRIES_FLAVOR))
				{
					List folderEntries=(List)tr.getTransferData(
						FolderEntry.FOLDER_ENTRIES_FLAVOR);

					if(folderEntries.isEmpty()==false)
					{
						evt=new AddFavoritesEvt(_fbHelper._folderBrowserMod,
							destinationNode,folderEntries);
						_fbHelper._core.postModuleEvt(evt);
					}
				}
				
				if(tr.isDataFlavorSupported(
					TransferableViewNodes.SERVER_INFOS_FLAVOR))
				{
					Vector entriesToAdd=new Vector();
					List serverInfos=(List)tr.getTransferData(
						TransferableViewNodes.SERVER_INFOS_FLAVOR);
					
					Iterator it=serverInfos.iterator();
					
					while(it.hasNext()==true)
					{
						ServerInfo si=(ServerInfo)it.next();
						// Each ServerInfo is wrapped in a ViewEntry so it can be added as a
						// favorite entry.
						ViewEntry ve=new ViewEntry(si);
						entriesToAdd.addElement(ve);
					}
					
					if(entriesToAdd.isEmpty()==false)
					{
						evt=new AddFavoritesEvt(_fbHelper._folderBrowserMod,
							destinationNode,entriesToAdd);
						_fbHelper._core.postModuleEvt(evt);						
					}
				}
			}

		}
		catch(Exception xcp)
		{
			System.out.println("Stack trace #1 in FBTree::drop");
			xcp.printStackTrace();
			// Any exception, such as a failed cast or an unsupported flavor, reports the drop as
			// unsuccessful.
			e.dropComplete(false);
			return;
		}
		finally
		{
			// Clears the highlight that dragOver set, whether the drop succeeded or failed.
			if(_destinationPath!=null)
			{
				FavoritesNode fn=
					(FavoritesNode)_destinationPath.getLastPathComponent();
				fn._pseudoSelected=false;
				repaint();
			}
		}
	}

	public void dragEnter(DropTargetDragEvent e)
	{
		// Each event first passes -1 to DragListener.setForcedAction; only the branch for outside
		// data sets a real action, the link action.
		DragListener.setForcedAction(-1);
		
		List flavors=e.getCurrentDataFlavorsAsList();

		if(flavors.contains(
			TransferableFavoritesNodes.FAVORITES_FLAVOR)==true)
		{
			e.acceptDrag(e.getDropAction());
		}
		else
		{
			if(
				flavors.contains(FolderEntry.FOLDER_ENTRIES_FLAVOR)==true ||
				flavors.contains(TransferableViewNodes.SERVER_INFOS_FLAVOR
					)==true)
			{
				DragListener.setForcedAction(DnDConstants.ACTION_LINK);
				
				// For folder entries or server infos, Mac OS X always accepts as a link, while
				// other systems accept the user's action.
				if(SysUtils.currentOS()==SysUtils.MAC_OS_X)
					e.acceptDrag(DnDConstants.ACTION_LINK);
				else
					e.acceptDrag(e.getDropAction());
			}
			else
				e.rejectDrag();
		}
	}

	public void dragExit(DropTargetEvent e)
	{
		DragListener.setForcedAction(-1);
		
		// Removes the highlight when the drag leaves; _destinationPath keeps its value, and the
		// next dragOver compares against it.
		if(_destinationPath!=null)
		{
			FavoritesNode fn=
				(FavoritesNode)_destinationPath.getLastPathComponent();
			fn._pseudoSelected=false;
			repaint();
		}
	}

	public void dragOver(DropTargetDragEvent e)
	{
		// Repeats dragEnter's acceptance checks on every move, then tracks the row under the
		// pointer.
		DragListener.setForcedAction(-1);
		
		List flavors=e.getCurrentDataFlavorsAsList();

		if(flavors.contains(
			TransferableFavoritesNodes.FAVORITES_FLAVOR)==true)
		{
			e.acceptDrag(e.getDropAction());
		}
		else
		{
			if(
				flavors.contains(FolderEntry.FOLDER_ENTRIES_FLAVOR)==true ||
				flavors.contains(TransferableViewNodes.SERVER_INFOS_FLAVOR
					)==true)
			{
				DragListener.setForcedAction(DnDConstants.ACTION_LINK);
				
				if(SysUtils.currentOS()==SysUtils.MAC_OS_X)
					e.acceptDrag(DnDConstants.ACTION_LINK);
				else
					e.acceptDrag(e.getDropAction());
			}
			else
				e.rejectDrag();
		}

		Point cursorLocation=e.getLocation();
		TreePath newPath=getPathForLocation(cursorLocation.x,cursorLocation.y);
		boolean shouldRepaint=false;

		if(newPath!=null)
		{
			// Moving onto a different row highlights it and restarts the hover timer; the old
			// row's highlight is cleared further down.
			if(newPath.equals(_destinationPath)==false)
			{
				FavoritesNode fn=
					(FavoritesNode)(newPath.getLastPathComponent());		
				fn._pseudoSelected=true;
				shouldRepaint=true;
				_dragEnterTime=System.currentTimeMillis();
			}
			else
			{
				// Still on the same row: entered at t=5000 ms and now at t=6001 ms is 1001 > 1000,
				// so the row expands and the timer is zeroed, which expands it only once per
				// visit.
				if(_dragEnterTime>0 &&
					(System.currentTimeMillis()-_dragEnterTime)>DRAG_DELAY)
				{
					expandPath(newPath);
					_dragEnterTime=0;
				}
				// Returns early so nothing is repainted or reassigned while the row is unchanged.
				return;
			}
		}
		else
		{
			// Over empty space the timer restarts, and with nothing highlighted there is nothing
			// to clear.
			_dragEnterTime=System.currentTimeMillis();
			if(_destinationPath==null)
				return;
		}

		if(_destinationPath!=null)
		{
			FavoritesNode fn=
				(FavoritesNode)_destinationPath.getLastPathComponent();
			fn._pseudoSelected=false;
			shouldRepaint=true;
		}
	
		if(shouldRepaint==true)
			repaint();
		
		// Assigned only after the old node is un-highlighted, so the old path is the one reset; it
		// becomes null over empty space.
		_destinationPath=newPath;
	}

	public void dropActionChanged(DropTargetDragEvent e)
	{
	}

	//--------------[ AutoScroll implementation ]--------------------

	public void autoscroll(Point p)
	{
		// Finds the row nearest the pointer and scrolls one row past it, up or down.
		int realrow=getClosestRowForLocation(p.x,p.y);
		Rectangle outer=getBounds();
		// Inside a viewport the tree's y is zero or negative, so p.y+outer.y is the distance from
		// the visible top. With bounds y=-200 and pointer y=205 that is 5, within the 12-pixel
		// margin, so the row above is shown (clamped at row 0); otherwise the row below is shown
		// (clamped at the last row).
		realrow=(p.y+outer.y<=_margin? 
			(realrow<1? 0 : realrow-1):
			(realrow<getRowCount()-1?realrow+1:
			realrow));
		scrollRowToVisible(realrow);
	}

	public Insets getAutoscrollInsets()
	{
		// Insets put a _margin-wide band just inside the visible area. With tree y=-200 and height
		// 1000 in a parent at y=0 with height 300, top = 0+200+12 = 212 and bottom =
		// 1000-300-0-200+12 = 512, so the zones span tree y 200..212 and 488..500 plus the parts
		// out of view; a null parent would throw.
		Rectangle outer=getBounds();
		Rectangle inner=getParent().getBounds();
		return new Insets(inner.y-outer.y+_margin,inner.x-outer.x+_margin,
			outer.height-inner.height-inner.y+outer.y+_margin,
			outer.width-inner.width-inner.x+outer.x+_margin);
	}

	//--------------[ Inner classes ]--------------------

	public static class TransferableFavoritesNodes implements Transferable,
		ClipboardOwner
	{
		public TransferableFavoritesNodes(Vector nodes)
		{
			// Everything is computed up front: link entries from every dragged node and its folder
			// descendants, and server infos from place nodes.
			_nodes=nodes;
			_linkEntries=new Vector();
			_serverInfos=new Vector();

			//FIXME shouldn't crawl the tree to get linkEntries
			Iterator it=nodes.iterator();
			while(it.hasNext())
			{
				FavoritesNode node=(FavoritesNode)it.next();
				_linkEntries.addAll(getLinkEntries(node));
				if(node instanceof FavoritesPlaceNode)
				{
					FavoritesPlaceNode fentry=(FavoritesPlaceNode)node;
					_serverInfos.add(fentry.getServerInfo());
				}
			}
					
			_dataFlavorsList=new ArrayList();
			_dataFlavorsList.add(FAVORITES_FLAVOR);
			
			// Folder entries are offered when any link entry was found, server infos only when
			// none was, so a selection mixing entries and places exports only the entries to other
			// targets.
			if(_linkEntries.isEmpty()==false)
				_dataFlavorsList.add(FolderEntry.FOLDER_ENTRIES_FLAVOR);
			else if(_serverInfos.isEmpty()==false)
				_dataFlavorsList.add(TransferableViewNodes.SERVER_INFOS_FLAVOR);

			// The flavors are fixed at construction; isDataFlavorSupported and
			// getTransferDataFlavors both read what was built here.
			_dataFlavors=
				(DataFlavor[])_dataFlavorsList.toArray(
					new DataFlavor[_dataFlavorsList.size()]);
		}

		//returns a Vector of LinkEntries
		private Vector getLinkEntries(FavoritesNode node)
		{
			// Recurses depth-first through folder nodes; each entry node yields one LinkEntry, and
			// other node types add nothing.
			Vector linkEntries=new Vector();
			
			if(node instanceof FavoritesEntryNode)
			{
				FavoritesEntryNode entry=(FavoritesEntryNode)node;
				// The first cached path element is taken as the resource name and removed from a
				// copy, leaving the rest as the path; an empty cached path makes firstElement
				// throw NoSuchElementException.
				String resourceName=(String)entry._cachedPathToResource.firstElement();
				// Copied so the entry's own cached path keeps its first element.
				Vector cachedPathToResource=new Vector(entry._cachedPathToResource);
				cachedPathToResource.removeElementAt(0);
				
				ResourceLink rl=
					new ResourceLink(entry._ref,entry.getName(),"",
					resourceName,
					entry._mimeType,
					cachedPathToResource);

				LinkEntry link=new LinkEntry(rl,null);
				linkEntries.addElement(link);
			}
			else if(node instanceof FavoritesFolderNode)
			{
				Enumeration children=node.children();
				while(children.hasMoreElements()==true)
				{
					FavoritesNode child=(FavoritesNode)children.nextElement();
					linkEntries.addAll(getLinkEntries(child));
				}
			}
			
			return linkEntries;
		}
		
		public boolean isDataFlavorSupported(DataFlavor df)
		{
			return _dataFlavorsList.contains(df);
		}

		public Object getTransferData(DataFlavor df) throws
			UnsupportedFlavorException,IOException
		{
			// Returns the held vectors themselves, so a receiver gets the same objects this
			// transferable holds.
			if(df.equals(FAVORITES_FLAVOR)==true)
				return _nodes;
			else if(df.equals(FolderEntry.FOLDER_ENTRIES_FLAVOR)==true)
				return _linkEntries;
			else if(df.equals(TransferableViewNodes.SERVER_INFOS_FLAVOR
				)==true)
			{
				return _serverInfos;
			}
			
			throw new UnsupportedFlavorException(df);
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return _dataFlavors;
		}

		public void lostOwnership(Clipboard clipboard,Transferable contents)
		{
			// Nothing is held that must be released when clipboard ownership is lost.
			return;
		}

		//--------------------------------------------------
		
		public static final DataFlavor FAVORITES_FLAVOR=
			new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType,
			"TransFavoritesNodes");
		/**
		 * Returned for FAVORITES_FLAVOR; that flavor uses the JVM-local object MIME type, so the
		 * node objects are handed over by reference within this JVM.
		 */
		private Vector _nodes;
		private Vector _linkEntries;
		private Vector _serverInfos;
		private ArrayList _dataFlavorsList;
		private DataFlavor[] _dataFlavors;
	}

	//-------------------------------------------

	private TreePath _destinationPath=null;
	/**
	 * Supplies the module and core used to build and post the favorites events.
	 */
	private FBHelper _fbHelper;
	private FavoritesNode _rootNode;
	private int _dropAction;
	/**
	 * When the pointer reached the current row in dragOver; set to 0 after that row has been
	 * auto-expanded.
	 */
	private long _dragEnterTime;

	//-----------------[ Autoscroll stuff ]----------

	// Defines the size of the autoscroll region
	private int _margin=12;
}
