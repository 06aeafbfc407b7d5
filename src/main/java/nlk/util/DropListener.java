package nlk.util;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * DropListener is the parent class of all drop listeners. This class parents
 * off most of the drag-and-drop functions -- all of them that are possible to
 * implement without being specific to a certain component.
 */

public abstract class DropListener implements DropTargetListener {

    /** Returns the drop target at the given point. */
    public abstract DropSelection getDropSelectionAtPoint(int x, int y);

    /**
     * Decodes a drop event, takes action on it. Must dropComplete().
     * 
     * @param e
     *                the event to drop -- already stripped to matched flavors
     * @exception Exception
     *                on any sort of drop problem
     */
    public abstract void handleDrop(DropTargetDropEvent e) throws Exception;

    /**
     * Returns a drop action, given a model drop destination and a user-suggested
     * drop action. See DnDListener for more details.
     * 
     * @param ds
     *                the current drop destination in the model. Will be null if
     *                the user is over empty space in the drop target.
     * @param userAction
     *                the drop action that the user wants
     * @param flavors
     *                the list of DataFlavors the source offers
     * @see java.awt.dnd.DnDConstants#ACTION_COPY
     * @see java.awt.dnd.DnDConstants#ACTION_COPY_OR_MOVE
     * @see java.awt.dnd.DnDConstants#ACTION_MOVE
     * @see java.awt.dnd.DnDConstants#ACTION_NONE
     */
    public abstract int getDefaultDropAction(DropSelection ds, int userAction,
            List flavors);

    /** Constructor. */
    public DropListener(JComponent comp) {
	_comp = comp;
	// The DropTarget registers itself on comp, so no reference is kept here.
	new DropTarget(comp, this);
    }

    @Override
    public void dragEnter(DropTargetDragEvent e) {
	// The destination is not known yet on entry, so null is passed. The drag-over listeners are
	// asked in insertion order only while the action is ACTION_NONE; the first other answer wins.
	int dropAction = getDefaultDropAction(null, e.getDropAction(), e
		.getCurrentDataFlavorsAsList());
	Iterator listeners = _dragOverListeners.iterator();
	while (listeners.hasNext() && (dropAction == DnDConstants.ACTION_NONE)) {
	    DragOverListener listener = (DragOverListener) listeners.next();
	    dropAction = listener.getDropAction(e);
	}

	e.acceptDrag(dropAction);
    }

    @Override
    public void dragExit(DropTargetEvent e) {
	/**
	 * If we've got a next destination, unselect it and don't worry about
	 * it anymore. Assumes we're not doing multiple selection, but that's
	 * ok -- we're not.
	 */
	if (_destination != null) {
	    _destination.setPseudoSelected(false);
	    /** And keep up. */
	    _comp.repaint();
	    /** We're done with this destination. */
	    _destination = null;
	}
	// Leaving the target cancels the one-shot move mode, so a re-entered drag shows copy.
	DragListener.setMoveEnabled(false);
    }

    @Override
    public void dragOver(DropTargetDragEvent e) {
	/**
	 * Get a destination for the given mouse points. Ask the component that
	 * controls the drop area whether we're hovering somewhere interesting.
	 * Note: this presumes all mouse messages go to this component.
	 */
	Point cursorLocation = e.getLocation();
	DropSelection newDest = getDropSelectionAtPoint(cursorLocation.x,
	        cursorLocation.y);
	boolean shouldRepaint = false;

	// The action is worked out before the highlight changes, so it is accepted even when the
	// destination is unchanged.
	int dropAction = getDefaultDropAction(newDest, e.getDropAction(), e
		.getCurrentDataFlavorsAsList());
	Iterator listeners = _dragOverListeners.iterator();
	while (listeners.hasNext() && (dropAction == DnDConstants.ACTION_NONE)) {
	    DragOverListener listener = (DragOverListener) listeners.next();
	    dropAction = listener.getDropAction(e);
	}

	e.acceptDrag(dropAction);

	/**
	 * If that selection is different from our present one, mark our present
	 * as unselected and the new one as selected.
	 */
	if (newDest != _destination) {
	    if (_destination != null) {
		_destination.setPseudoSelected(false);
		shouldRepaint = true;
	    }
	    if (newDest != null) {
		newDest.setPseudoSelected(true);
		shouldRepaint = true;
	    }
	}

	/** And keep up. */
	if (shouldRepaint) {
	    _comp.repaint();
	}

	/** New destination. */
	_destination = newDest;
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent e) {
    }

    @Override
    public void drop(DropTargetDropEvent dropTargetDropEvent) {
	// handleDrop is expected to call dropComplete itself. If it throws, the drop is completed here
	// as failed. The highlight is cleared either way.
	try {
	    handleDrop(dropTargetDropEvent);
	} catch (Exception xcp) {
	    xcp.printStackTrace();
	    dropTargetDropEvent.dropComplete(false);
	} finally {
	    /**
	     * If we've got a next destination, unselect it. Assumes we're not
	     * doing multiple selection, but that's ok -- we're not.
	     */
	    if (_destination != null) {
		_destination.setPseudoSelected(false);
		/** And keep up. */
		_comp.repaint();
	    }
	}
    }

    /** Returns the current drop selection. */
    public DropSelection getDropSelection() {
	return _destination;
    }

    /** Current destination. */
    private DropSelection _destination = null;

    /** Component being displayed on. */
    private JComponent _comp;

    /** Listeners consulted when no default drop action applies. */
    private static Vector _dragOverListeners = new Vector();
}
