package nlk.folderBrowser;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreeModel;

import nlk.base.ResourceInfo;
import nlk.util.DropSelection;
import nlk.util.resourceChoosers.HomeFolderEntry;
import nlk.util.resourceChoosers.ThumbCellEditor;
import nlk.util.resourceChoosers.ThumbSelectionModel;
import nlk.util.resourceChoosers.ThumbTable;
import nlk.util.resourceChoosers.ThumbTableModel;
import nlk.util.resourceChoosers.ViewEntry;

/**
 * Class to display the contents of a view node in the NLK Folder Browser in
 * thumbnail form.
 */
public class FBThumbTable extends ThumbTable {
	public FBThumbTable(ThumbTableModel model, TreeModel treeModel, FBHelper fbHelper) {
		super(model, false);
		_treeModel = treeModel;

		// users can't select multiple items in the folder browser
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		_fbHelper = fbHelper;
		
		// The listener is created only for its side effects; the reference is not kept, so it must
		// register itself with this table in its own constructor.
		new MyDnDListener();
		
		// Every edit made through the shared default editor ends up in editingStopped below, which
		// assumes the event source is a ThumbCellEditor.
		getDefaultEditor(Object.class).addCellEditorListener(new MyCellEditorListener());
	}
	
	public TreeModel getTreeModel() {
		return _treeModel;
	}

	/**
	 * Returns the view node of the last selected entry, or the root of the
	 * tree model if nothing is selected or the entry has no view node.
	 */
	public ViewNode getSelectedViewNode() {
		ViewNode vn = null;
		
		ThumbTableModel model = (ThumbTableModel) getModel();
		// With single selection this is the one selected cell; a null index means nothing is
		// selected.
		ThumbSelectionModel.TableIndex ti = getThumbSelectionModel().getLastSelectedIndex();
		if (ti != null) {
			vn = this.getViewNodeAt(ti.row, ti.col);
		}
		
		if (vn == null) {
			// nothing selected; default to root
			vn = (ViewNode) getTreeModel().getRoot();
		}

		return vn;
	}
	
	public List getSelectedViewNodes() {
		List selectedItems = getSelectedItems();
		
		Vector viewNodes = new Vector(selectedItems.size());
		for (Iterator it = selectedItems.iterator(); it.hasNext(); ) {
			ViewEntry ve = (ViewEntry) it.next();
			// Entries that map to no view node add a null element, so the result has one slot per
			// selected item.
			viewNodes.add(getViewNodeForEntry(ve));
		}
		
		return viewNodes;
	}

	// returns null if there is no entry at the given cell
	private ViewNode getViewNodeAt(int row, int col) {
		return getViewNodeForEntry(getViewEntryAt(row, col));
	}

	// returns null for a null entry; places, home folders, view node entries
	// and resources are looked up in the folder browser module
	private ViewNode getViewNodeForEntry(ViewEntry ve) {
		if (ve == null) return null;
		
		ViewNode vn;
		// Order matters: places are tested first, and the last branch treats any other entry as a
		// resource, so its resource info must not be null.
		if (ve.isPlace()) {
			vn = _fbHelper._folderBrowserMod.getPlaceNode(ve.getServerInfo().getServerId());
		}
		else if (ve instanceof nlk.util.resourceChoosers.HomeFolderEntry) {
			HomeFolderEntry fbhfe = (HomeFolderEntry) ve;
			vn = _fbHelper._folderBrowserMod.getHomeFolderNode(fbhfe._serverId, fbhfe._folderId);
		}
		else if (ve instanceof FolderBrowserMod.ViewNodeEntry) {
			FolderBrowserMod.ViewNodeEntry entry = (FolderBrowserMod.ViewNodeEntry) ve;
			vn = entry.vn;
		}
		else {
			ResourceInfo ri = ve.getResourceInfo();
			vn = _fbHelper._folderBrowserMod.getViewNodeForResource(ri.getCachedServerId(), ri.getResourceId());
		}
		
		return vn;
	}
	
	private class MyCellEditorListener implements CellEditorListener {
		@Override
		public void editingStopped(ChangeEvent e) {
			ThumbCellEditor cellEditor = (ThumbCellEditor) e.getSource();
			ResourceInfo ri = cellEditor.getResourceInfo();
			// The edited resource is looked up again by server and resource id rather than taken
			// from the selection.
			ViewNode vn = _fbHelper._folderBrowserMod.getViewNodeForResource(ri.getCachedServerId(), ri.getResourceId());
			_fbHelper._folderBrowserWnd.editingStopped(vn, e);
		}

		@Override
		public void editingCanceled(ChangeEvent e) {}
	}
	
	private TreeModel _treeModel;
	
	private class MyDnDListener extends FBDnDListener {
		public MyDnDListener() {
			// Uses this table's own tree model and helper, so _treeModel must be assigned before
			// this constructor runs, as the outer constructor does.
			super(_treeModel, FBThumbTable.this, FBThumbTable.this._fbHelper);
		}
		
		@Override
		public int getDefaultDropAction(DropSelection destination, int userAction, List flavors) {
			if (destination instanceof ViewNode) {
				return super.getDefaultDropAction(destination, userAction, flavors);
			}
			
			// Any destination that is not a view node is assumed to be a ViewEntry and is mapped
			// to its view node before the base class decides the action.
			ViewEntry entry = (ViewEntry) destination;
			return super.getDefaultDropAction(getViewNodeForEntry(entry), userAction, flavors);
		}
		
		@Override
		public void setEditable(boolean b) {
			// we should only be called when rows being dragged in tree
			System.err.println("Called FBThumbTable.setEditable");
		}

		@Override
		public Vector getSelectedViewNodes() {
			return new Vector(FBThumbTable.this.getSelectedViewNodes());
		}
		
		@Override
		public ViewNode getViewNodeAtPoint(int x, int y) {
			ViewEntry ve = getViewEntryAtPoint(x, y);
			return FBThumbTable.this.getViewNodeForEntry(ve);
		}
		
		@Override
		public void clearSelection() {
			FBThumbTable.this.clearSelection();
		}

		@Override
		public DropSelection getDropSelectionAtPoint(int x, int y) {
			// Drop targets here are the raw view entries; getDefaultDropAction above converts
			// them.
			return getViewEntryAtPoint(x, y);
		}
	}

	private FBHelper _fbHelper;
}
