package nlk.folderBrowser;

import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.Autoscroll;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import nlk.util.DnDListener;
import nlk.util.DropListener;
import nlk.util.DropSelection;

/**
 * NLK Folder Browser tree class for displaying the folders and resources
 * within NLK
 */
public class FBTree extends JTree implements Autoscroll {
	public FBTree(TreeModel model, FBHelper fbHelper) {
		super(model);
		
		// use the custom tree selection model
		setSelectionModel(new MyTreeSelectionModel());
		
		_fbHelper = fbHelper;
		
		// Created only for its side effects and must register itself with this tree, since no
		// reference is kept.
		new MyDnDListener();
		
		// this makes sure we're -always- able to do tooltips
		setToolTipText("");
		
		setRowHeight(18);
	}

	/**
	 * TreePath variant used to signal that a tree path is being expanded
	 * because it was dragged over for a certain time period.
	 */
	public static class DragOverTreePath extends TreePath {
		// "path" should contain the path that is being dragged over
		public DragOverTreePath(Object[] path) {
			super(path);
		}
	}

	private class MyDnDListener extends FBDnDListener {
		public MyDnDListener() {
			// Relies on _fbHelper being set first, which is why the outer constructor assigns it
			// before creating this listener.
			super(FBTree.this.getModel(), FBTree.this, FBTree.this._fbHelper);
		}

		@Override
		protected DropListener createDropListener(JComponent comp) {
			return new MyDropListener(this, comp);
		}
		
		@Override
		public void setEditable(boolean b) {
			FBTree.this.setEditable(b);
		}

		@Override
		public Vector getSelectedViewNodes() {
			Vector viewNodes = new Vector();
			TreePath[] selectionPaths = FBTree.this.getSelectionPaths();
			if (selectionPaths != null) {
				for (int i = 0; i < selectionPaths.length; i++) {
					// Each element is the last path component, which the rest of this listener
					// treats as a ViewNode.
					viewNodes.add(selectionPaths[i].getLastPathComponent());
				}
			}
			return viewNodes;
		}
		
		@Override
		public ViewNode getViewNodeAtPoint(int x, int y) {
			TreePath tp = FBTree.this.getPathForLocation(x, y);
			if (tp == null) return null;
			return (ViewNode) tp.getLastPathComponent();
		}
		
		@Override
		public void clearSelection() {
			FBTree.this.clearSelection();
		}

		@Override
		public DropSelection getDropSelectionAtPoint(int x, int y) {
			return getViewNodeAtPoint(x, y);
		}
	}

	private class MyDropListener extends DropListener {
		public MyDropListener(DnDListener listener, JComponent comp) {
			super(comp);
			_listener = listener;
		}

		@Override
		public void dragOver(DropTargetDragEvent e) {
			DropSelection previousSelection = getDropSelection();
			super.dragOver(e);

			// Compared against the selection held before super.dragOver moved it to the row now
			// under the cursor.
			Point cursorLocation = e.getLocation();
			TreePath newPath = getPathForLocation(cursorLocation.x, cursorLocation.y);
			if (newPath != null) {
				// if the drag is in the same location, continue (do nothing)
				if (newPath.getLastPathComponent().equals(previousSelection)) {
					// if has been dragging over row a while, expand it
					if (_dragEnterTime > 0 && (System.currentTimeMillis() - _dragEnterTime)
							> DRAG_DELAY) {
						expandPath(new DragOverTreePath(newPath.getPath()));
						// Setting zero disables further expansion until the row changes and the
						// timer restarts.
						_dragEnterTime = 0;
					}
				}
				else {
					// if tree path has changed and there is a new drop path,
					// restart the timer
					_dragEnterTime = System.currentTimeMillis();
				}
			}
			else {
				// Over empty space the timer keeps restarting so no expansion can fire.
				_dragEnterTime = System.currentTimeMillis();
			}
		}
		
		@Override
		public DropSelection getDropSelectionAtPoint(int x, int y) {
			return _listener.getDropSelectionAtPoint(x, y);
		}

		@Override
		public void handleDrop(DropTargetDropEvent e) throws Exception {
			_listener.handleDrop(e);
		}
		
		@Override
		public int getDefaultDropAction(DropSelection destination, int userAction, List flavors) {
			return _listener.getDefaultDropAction(destination, userAction, flavors);
		}
		
		private DnDListener _listener;
	}

	/**
	 * Used to override default JTree autoscroll behavior so that JTree nicely
	 * autoscrolls one node at a time during a the dragging of a row.
	 *
	 * @param p - position of autoscroll during mouse drag
	 */
	@Override
	public void autoscroll(Point p) {
		// The closest row is used so that a point outside all rows still gives a valid index.
		int realrow = getClosestRowForLocation(p.x, p.y);
		Rectangle outer = getBounds();

		// see if the mouse cursor is touching the top of the JTree component and if mouth cursor
		// is not already at the top
		if ((p.y + outer.y <= _margin)) {
			// Near the top edge scroll up one row, clamped at row 0.
			if (realrow < 1) {
				realrow = 0;
			}
			else {
				realrow--;
			}
		}
		else {
			// otherwise scroll down one row unless already at the last row
			if (realrow < (getRowCount() - 1)) {
				realrow++;
			}
		}
		scrollRowToVisible(realrow);
	}

	/**
	 * @return Insets value is non-zero to signal the JTree is to be autoscrolled when cursor is
	 * on (and near edge) of tree
	 */
	@Override
	public Insets getAutoscrollInsets() {
		Rectangle outer = getBounds();
		Rectangle inner = getParent().getBounds();
		// Each inset is the distance from the tree edge to the visible parent edge plus _margin,
		// so autoscroll starts within 12 pixels of the visible border.
		return new Insets(inner.y - outer.y + _margin, inner.x - outer.x + _margin,
			outer.height - inner.height - inner.y + outer.y + _margin,
			outer.width - inner.width - inner.x + outer.x + _margin);
	}

	private FBHelper _fbHelper;
	private int _margin = 12;
	
	// this is the time when a particular dragOver begins--after waiting for
	// a prescribed delay, the drop location expands (if it is not currently
	// expanded)
	private long _dragEnterTime;

	// number of ms to wait before the node dragged over is expanded
	protected static final int DRAG_DELAY = 1000;
}
