package nlk.util;

import core.util.SysUtils;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.event.InputEvent;

import javax.swing.JComponent;

/**
 * DragListener is the general drag listener for all of our draggable
 * components. Subclasses must implement all methods so that the component can
 * handle all of the tracking around dragging itself.
 */

public abstract class DragListener implements DragGestureListener,
        DragSourceListener {

    public static final int DRAG_DELAY = 1000;

    /**
     * Static, like the forced action and the last action, so this state is shared by every drag
     * listener. dragDropEnd resets it.
     */
    private static boolean _moveEnabled = false;

    private static int _lastAction = DnDConstants.ACTION_COPY;

    /** Enables or disables editing. */
    public abstract void setEditable(boolean tf);

    /** Returns the selection at the given point. */
    public abstract Object getSelectionAtPoint(int x, int y);

    /** Clears the selection. */
    public abstract void clearSelection();

    /** Creates a Transferable with our selection as data. */
    public abstract Transferable createTransferable();

    /**
     * Constructor.
     * 
     * @param comp
     *                the component that creates the draggable items
     */
    public DragListener(JComponent comp) {
	// The recognizer offers ACTION_COPY only. Move and link appear only as cursor choices made in
	// setDragCursor.
	DragSource dragSource = DragSource.getDefaultDragSource();
	dragSource.createDefaultDragGestureRecognizer(comp,
	        DnDConstants.ACTION_COPY, this);
    }

    /**
     * Sets the drag drawing to always use the given action. Set it to -1 to
     * disable.
     */
    public static void setForcedAction(int action) {
	// Any value >= 0 overrides the cursor, not getLastAction(). dragDropEnd resets it to -1.
	_forcedAction = action;
    }

    /**
     * Sets the drag drawing to use the move drop type unless the user requests
     * copy, for the next drag operation only. Automatically cleared after
     * running this next drag, done or not.
     */
    public static void setMoveEnabled(boolean tf) {
	_moveEnabled = tf;
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent dragGestureEvent) {
	/** Get our starting location. */
	Point pt = dragGestureEvent.getDragOrigin();
	/** Stop now if there is nothing to drag at this point. */
	if (getSelectionAtPoint(pt.x, pt.y) == null) {
	    clearSelection();
	    return;
	}

	// Editing is turned off for the drag and turned back on in dragDropEnd.
	setEditable(false);
	Transferable selection = createTransferable();
	if (selection == null) {
	    setEditable(true);
	    return;
	}
	// A null cursor and image leave the cursor to setDragCursor. The image offset is zero.
	dragGestureEvent.startDrag(null, null, new Point(0, 0), selection,
		this);
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dragSourceDropEvent) {
	// Resets the static per-drag state so the next drag starts with copy, no forced action, and
	// modifiers re-read.
	setEditable(true);
	/** Clear this information if it was loaded. */
	_moveEnabled = false;
	_gestureModifiersEx = -1;
	_forcedAction = -1;
    }

    public static int getLastAction() {
	return _lastAction;
    }

    private boolean isCopyOperation(int gestureModifiersEx) {
	// OS code 4 uses Alt/Option for copy; the others use Ctrl.
	if (SysUtils.currentOS() == SysUtils.MAC_OS_X) {
	    return (gestureModifiersEx & (InputEvent.ALT_DOWN_MASK)) != 0;
	} else {
	    return (gestureModifiersEx & (InputEvent.CTRL_DOWN_MASK)) != 0;
	}
    }

    /**
     * Modifiers are captured at the first event of a drag and then kept until dropActionChanged or
     * dragExit replaces or clears them. _lastAction is recomputed on every call. For example, with
     * move enabled, no copy key held, and a forced ACTION_LINK, the link cursor shows while
     * getLastAction() returns ACTION_MOVE.
     */
    public void setDragCursor(DragSourceDragEvent dragSourceDragEvent) {
	if (_gestureModifiersEx < 0) {
	    _gestureModifiersEx = dragSourceDragEvent.getGestureModifiersEx();
	}

	if (_moveEnabled && !isCopyOperation(_gestureModifiersEx)) {
	    _lastAction = DnDConstants.ACTION_MOVE;
	} else {
	    _lastAction = DnDConstants.ACTION_COPY;
	}
	int action = _lastAction;
	if (_forcedAction >= 0) {
	    action = _forcedAction;
	}
	if (action == DnDConstants.ACTION_MOVE) {
	    dragSourceDragEvent.getDragSourceContext().setCursor(
		    DragSource.DefaultMoveDrop);
	} else if (action == DnDConstants.ACTION_COPY) {
	    dragSourceDragEvent.getDragSourceContext().setCursor(
		    DragSource.DefaultCopyDrop);
	} else if (action == DnDConstants.ACTION_LINK) {
	    dragSourceDragEvent.getDragSourceContext().setCursor(
		    DragSource.DefaultLinkDrop);
	} else {
	    // A null cursor returns control of the cursor to the drag source context's default
	    // handling.
	    dragSourceDragEvent.getDragSourceContext().setCursor(null);
	}
    }

    /**
     * Set cursor type depending on the user's gesture.
     */
    @Override
    public void dragEnter(DragSourceDragEvent dragSourceDragEvent) {
	setDragCursor(dragSourceDragEvent);
    }

    /** Set cursor type depending on the user's gesture. */
    @Override
    public void dragOver(DragSourceDragEvent dragSourceDragEvent) {
	setDragCursor(dragSourceDragEvent);
    }

    /**
     * Set cursor type depending on the user's gesture.
     */
    @Override
    public void dropActionChanged(DragSourceDragEvent dragSourceDragEvent) {
	/** This has now become our current value. Re-evaluate cursor. */
	_gestureModifiersEx = dragSourceDragEvent.getGestureModifiersEx();
	setDragCursor(dragSourceDragEvent);
    }

    /**
     * Clears the cursor and the stored gesture modifiers.
     */
    @Override
    public void dragExit(DragSourceEvent dragSourceEvent) {
	dragSourceEvent.getDragSourceContext().setCursor(null);
	// Resetting to -1 makes re-entry read the modifiers again.
	_gestureModifiersEx = -1;
    }

    private static int _forcedAction = -1;

    /** Gesture modifiers of the current drag; -1 when not yet known. */
    private int _gestureModifiersEx = -1;
}
