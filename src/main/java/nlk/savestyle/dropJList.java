/*
 * Extends JList so a style list can act as a drag source, a drop target, or both, chosen by a type
 * constant. As a target it accepts folder-entry drops and adds each stylesheet resource among them
 * to the mod. As a source it asks the mod for the resources behind the selection, wraps them as
 * view entries and starts a link drag carrying a TransferableStyle.
 */
package nlk.savestyle;

import core.base.Core;

import java.awt.Cursor;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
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
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;

import nlk.base.MIMEType;
import nlk.base.ResourceInfo;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.ViewEntry;

class dropJList extends JList implements DropTargetListener, DragSourceListener, DragGestureListener
{
	DropTarget dropTarget = null;
  	DragSource dragSource = null;

	// The type parameter selects whether the list acts as a drag source,
	// a drop target, or both.
	 	public dropJList(  DefaultListModel listModel, Core core , SaveStyleMod mod, SaveStyleWnd ssWnd , int type)
	{

      	super( listModel );

		_core = core;
		_mod = mod;
		_ssWnd = ssWnd;

		// A type matching none of the cases leaves the list with neither a drop target nor a drag
		// source.
		switch(type)
		{
			case DROP:
				dropTarget = new DropTarget(this, this);
				break;

			case DRAG:
				dragSource = new DragSource();
   				dragSource.createDefaultDragGestureRecognizer(
        			this,
       			DnDConstants.ACTION_LINK, this);
   			break;

			case DRAG_DROP:

				// This flag later makes a drag take the single selected resource by index instead
				// of asking the mod by name.
				isDragDrpList = true;
				dropTarget = new DropTarget(this, this);
				dragSource = new DragSource();
   				dragSource.createDefaultDragGestureRecognizer(
        			this,
        			DnDConstants.ACTION_LINK,
        		this);
      		break;
		}

   }	//End Constructor



	public void dragEnter( DropTargetDragEvent event )
	{
		// Entry accepts a link drag unconditionally; dragOver then narrows the action by the
		// offered flavors.
		event.acceptDrag( DnDConstants.ACTION_LINK );
	}

	public void dragExit( DropTargetEvent event )
	{
		//do nothing
	}

	/**
	 * Flavors are checked in order: folder entries or plain strings give LINK, a file list gives
	 * COPY, any MIME type containing text/plain gives LINK, and anything else NONE. Only
	 * folder-entry data is handled when the drop happens; the rest is rejected there.
	 */
	private int getAcceptType(DropTargetDragEvent event)
	{
		List flavors = event.getCurrentDataFlavorsAsList();
		if (flavors.contains(FolderEntry.FOLDER_ENTRIES_FLAVOR) || flavors.contains(DataFlavor.stringFlavor))
			return DnDConstants.ACTION_LINK;
		if (flavors.contains(DataFlavor.javaFileListFlavor))
			return DnDConstants.ACTION_COPY;
		for (int i = 0; i < flavors.size(); i++)
		{
			DataFlavor flavor = (DataFlavor)flavors.get(i);
			if (flavor.getMimeType().indexOf("text/plain") > -1)
				return DnDConstants.ACTION_LINK;
		}
		return DnDConstants.ACTION_NONE;
	}

	public void dragOver( DropTargetDragEvent event ) {

			int type = getAcceptType(event);
			event.acceptDrag(type);
 	}

	public void drop(DropTargetDropEvent event)
	{
    	try
	  	{
			Transferable tr = event.getTransferable();
			// The transferable's own flavor check decides whether the drop is taken.
			if (tr.isDataFlavorSupported(FolderEntry.FOLDER_ENTRIES_FLAVOR))
			{
				event.acceptDrop(DnDConstants.ACTION_LINK);

		 		Vector folderEntries = (Vector)tr.getTransferData(FolderEntry.FOLDER_ENTRIES_FLAVOR);
		 		// Only style sheet resources are added.
				boolean added = false;

				for (int c=0; c < folderEntries.size(); c ++)
				{
					ResourceInfo ri = null;
		    		ViewEntry viewEntry = (ViewEntry)folderEntries.get(c);
		   			// A clone of the entry's resource info is added rather than the entry's own
		   			// instance.
		   			ri = (ResourceInfo)viewEntry.getResourceInfo().clone();
					if (ri != null )
					{
						if ((ri.getResourceMIMETypeRef()).equals(new MIMEType("x-cmapstylesheet/x-storable")))
                		{
							_mod.addResourceInfo(ri);
							added = true;
                		}
					}
		 		}
				// The drop is completed once, after every entry; it succeeds when a style sheet
				// was added.
				event.dropComplete(added);
	    	}
	    	else
	    	{
				event.rejectDrop();
	    	}
     	}
     	catch( Exception xcp )
	  	{
			System.out.println("Printing exception in dopJlist::drop");
			xcp.printStackTrace();
     	}
  	}

	public void dropActionChanged(DropTargetDragEvent event) { }

	// Drag Source code
	//

  	public void dragGestureRecognized(DragGestureEvent event)
  	{
		Vector temp = new Vector();

		// The drag-and-drop list drags its selected resource; the other
		// list asks the mod for the resources of the selected names.
		if(isDragDrpList )
		{
			// The drag-and-drop list maps its selected index straight to the mod's resource info
			// at that index.
			int index = getSelectedIndex();
			temp.add(_mod.getResourceInfo(index));
		}
		else
		{
			Object[] selectedValues = getSelectedValues();
			int max = selectedValues.length;
			String[] list = new String[max];
			for ( int i = 0; i < selectedValues.length; i++)
			{
				list[i] = (String)selectedValues[i];
			}
			// With no selected names the mod is not asked and no drag starts.
			if(selectedValues.length > 0)
				temp = _mod.dropFromCurrentList(list,1);
		}
		// A null or empty result starts no drag, which also keeps TransferableStyle from being
		// built with an empty vector.
		if(temp != null && temp.size() > 0)
		{
			temp = getViewEntries(temp);
			Transferable transferable = new TransferableStyle(temp);

			dragSource.startDrag(
				event,
				DragSource.DefaultMoveDrop,
				transferable, this );
		}
	}
	/**
	 * Each element is cast to ResourceInfo and wrapped in its own ViewEntry, keeping order.
	 */
	public Vector getViewEntries(Vector rids)
	{
		Vector ves = new Vector();

		for (int i = 0; i < rids.size(); i ++)
		{
			ViewEntry ve = new ViewEntry((ResourceInfo)(rids.elementAt(i)));
			ves.add(ve);
		}

		return ves;
	}

  public void dragDropEnd(DragSourceDropEvent event) {
    // dragging stopped
  }

  public void dragEnter(DragSourceDragEvent event)
  {
     // Copy and link targets both show the move cursor on entry; other actions reset the cursor to
     // null.
     if(event.getTargetActions() == DnDConstants.ACTION_COPY)
        event.getDragSourceContext().setCursor(new Cursor(Cursor.MOVE_CURSOR));
     else if  (event.getTargetActions() == DnDConstants.ACTION_LINK)
        event.getDragSourceContext().setCursor(new Cursor(Cursor.MOVE_CURSOR));
     else
        event.getDragSourceContext().setCursor(null);
  }

  public void dragExit(DragSourceEvent event) {
    event.getDragSourceContext().setCursor(null);
  }

  public void dragOver(DragSourceDragEvent event)
  {
     // While moving over a target the cursor switches to the standard copy or link drop cursor to
     // match the target's action.
     if(event.getTargetActions() == DnDConstants.ACTION_COPY)
        event.getDragSourceContext().setCursor( DragSource.DefaultCopyDrop);
     else if  (event.getTargetActions() == DnDConstants.ACTION_LINK)
        event.getDragSourceContext().setCursor( DragSource.DefaultLinkDrop);
     else
        event.getDragSourceContext().setCursor(null);
  }

  public void dropActionChanged( DragSourceDragEvent event ) {
   //
   //  from DragSourceListener
   // dragging action has changed
  }

	protected Core _core = null;
	protected SaveStyleMod _mod = null;
  	protected SaveStyleWnd _ssWnd = null;

  	/**
  	 * These values must equal SaveStyleWnd's constants, which the window passes to the
  	 * constructor.
  	 */
  	private static final int DRAG = 1;
	private static final int DROP = 2;
	private static final int DRAG_DROP = 3;
	private boolean isDragDrpList = false;
}
