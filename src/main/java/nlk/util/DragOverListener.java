package nlk.util;

import java.awt.dnd.DropTargetDragEvent;

/**
 * Asked by a DropListener for the action to accept when a drag enters or moves over its
 * component and the component itself offers none.
 */
public interface DragOverListener
{
    /**
     * @return one of the DnDConstants actions; ACTION_NONE when this listener takes no part in
     * the drag
     */
    public int getDropAction(DropTargetDragEvent e);
}
