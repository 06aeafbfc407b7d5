package nlk.util;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DropTargetDropEvent;
import java.util.List;

import javax.swing.JComponent;

/**
 * DnDListener is the parent class of all drag-and-drop listeners. The name is
 * bad -- it does way more than listen. This class parents off most of the
 * drag-and-drop functions -- all of them that are possible to implement without
 * being specific to a certain component.
 */

public abstract class DnDListener {

    /** Enables or disables editing. */
    public abstract void setEditable(boolean tf);

    /** Returns the model's selection at the given point. */
    public abstract DropSelection getDropSelectionAtPoint(int x, int y);

    /** Clears the selection. */
    public abstract void clearSelection();

    /** Creates a Transferable with our selection as data. */
    public abstract Transferable createTransferable();

    /**
     * Decodes a drop event, takes action on it. Must dropComplete().
     * 
     * @param dropTargetDropEvent
     *                the event to drop -- already stripped to matched flavors
     * @exception Exception
     *                on any sort of drop problem
     */
    public abstract void handleDrop(DropTargetDropEvent dropTargetDropEvent)
            throws Exception;

    /**
     * Returns a drop action, given a model drop destination and a user-suggested
     * drop action.
     * 
     * @param sel
     *                the current drop destination in the model. Will be null if
     *                the user is over empty space in the drop target.
     * @param userAction
     *                the drop action that the user wants
     * @param sourceFlavors
     *                the list of DataFlavors the source offers
     * @see java.awt.dnd.DnDConstants#ACTION_COPY
     * @see java.awt.dnd.DnDConstants#ACTION_COPY_OR_MOVE
     * @see java.awt.dnd.DnDConstants#ACTION_MOVE
     * @see java.awt.dnd.DnDConstants#ACTION_NONE
     * @see java.awt.dnd.DnDConstants#ACTION_LINK
     */
    public abstract int getDefaultDropAction(DropSelection sel,
            int userAction, List sourceFlavors);

    /** Creates the drag and drop listeners. */
    public DnDListener(JComponent comp) {
	// These factories run from this constructor, before any subclass field initializers, so
	// overrides must not rely on subclass fields. The drag listener is not stored; the gesture
	// recognizer it registers on comp holds it.
	createDragListener(comp);
	_dropListener = createDropListener(comp);
    }

    /**
     * The returned listener is ignored by the constructor. Overrides only need to construct it so
     * that it registers itself.
     */
    protected DragListener createDragListener(JComponent comp) {
	return new MyDragListener(comp);
    }

    /** Creates the drop listener. Can be overridden. */
    protected DropListener createDropListener(JComponent comp) {
	return new MyDropListener(comp);
    }

    protected DropListener _dropListener;

    /**
     * Forwards the drag-side callbacks to this object's abstract methods, so one subclass supplies
     * both the drag and the drop behavior.
     */
    private class MyDragListener extends DragListener {
	public MyDragListener(JComponent comp) {
	    super(comp);
	}

	/** Listener overrides follow. */
	@Override
	public void setEditable(boolean tf) {
	    DnDListener.this.setEditable(tf);
	}

	@Override
	public Object getSelectionAtPoint(int x, int y) {
	    // The drag side sees the model's DropSelection as a plain Object.
	    return DnDListener.this.getDropSelectionAtPoint(x, y);
	}

	@Override
	public void clearSelection() {
	    DnDListener.this.clearSelection();
	}

	@Override
	public Transferable createTransferable() {
	    return DnDListener.this.createTransferable();
	}
    }

    /**
     * Forwards the drop-side callbacks to the outer abstract methods.
     */
    private class MyDropListener extends DropListener {
	public MyDropListener(JComponent comp) {
	    super(comp);
	}

	/** Listener overrides follow. */
	@Override
	public DropSelection getDropSelectionAtPoint(int x, int y) {
	    return DnDListener.this.getDropSelectionAtPoint(x, y);
	}

	@Override
	public void handleDrop(DropTargetDropEvent e) throws Exception {
	    DnDListener.this.handleDrop(e);
	}

	@Override
	public int getDefaultDropAction(DropSelection sel, int userAction,
	        List sourceFlavors) {
	    return DnDListener.this.getDefaultDropAction(sel, userAction,
		    sourceFlavors);
	}
    }

}
