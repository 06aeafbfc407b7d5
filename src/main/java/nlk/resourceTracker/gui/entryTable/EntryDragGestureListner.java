/*
 * Gives drag-source cursor feedback for an EntryTable. While a drag is over a target whose
 * accepted actions are exactly the link action, the link-drop cursor is shown; otherwise the
 * cursor is set to null so the drag system uses its default. Subclasses supply
 * dragGestureRecognized, which starts the drag and passes this object as its DragSourceListener so
 * these callbacks fire.
 */
package nlk.resourceTracker.gui.entryTable;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

/**
 * EntryDragGestureListner
 *
 * Parent/default implementation of a gesture support listener for JTables.
 *
 */

public abstract class EntryDragGestureListner implements DragSourceListener, DragGestureListener

{
    /**
     * Table the drag starts from; subclasses read its selection and view data.
     */
    protected EntryTable _entryTable;

    public EntryDragGestureListner(EntryTable table) {
        _entryTable = table;
    }

    /****************************************************************
    *   JDK DragSourceListener
    ****************************************************************/

    public void dragEnter(DragSourceDragEvent dsde)
    {
        // The check is for equality, so a target that accepts link together with copy or move gets
        // the default cursor.
        if(dsde.getTargetActions() == DnDConstants.ACTION_LINK)
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
        else
            dsde.getDragSourceContext().setCursor(null);
    }



    public void dragOver(DragSourceDragEvent dsde)
    {
        // Repeats the dragEnter check on each move, so the cursor follows the targets the drag
        // passes over.
        if(dsde.getTargetActions() == DnDConstants.ACTION_LINK)
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
        else
            dsde.getDragSourceContext().setCursor(null);
    }



    public void dropActionChanged(DragSourceDragEvent dsde)
    {
    }



    public void dragDropEnd(DragSourceDropEvent dsde)
    {
    }



    public void dragExit(DragSourceEvent dse)
    {
        // Resets the cursor when the pointer leaves a target so the link cursor does not linger.
        dse.getDragSourceContext().setCursor(null);
    }



    /***************************************************************
    *   JDK DragGestureListener
    ***************************************************************/

    public abstract void dragGestureRecognized(DragGestureEvent dge);

}
