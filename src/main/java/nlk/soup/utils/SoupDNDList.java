/*
 * A JList whose items can be dragged out as soup claims with move semantics. It is also registered
 * with CMapListener as a drag-over listener and reports the drop action for a drag offering soup
 * claim data.
 */
package nlk.soup.utils;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.util.List;

import javax.swing.JList;
import javax.swing.ListModel;

import nlk.soup.common.SoupClaim;
import nlk.soup.common.TransferableSoupClaim;
import nlk.util.CMapListener;
import nlk.util.DragOverListener;

public class SoupDNDList extends JList implements
   DragOverListener, DragSourceListener, DragGestureListener {

    /**
     * Constructor.
     */
    public SoupDNDList(ListModel lm) {
        super(lm);

        // The list is its own gesture listener, so a move gesture on it calls
        // dragGestureRecognized.
        _dragSource = new DragSource();
        _dragSource.createDefaultDragGestureRecognizer(this,
                DnDConstants.ACTION_MOVE, this);

        CMapListener.addDragOverListener(this);
    }


    public void dragGestureRecognized(DragGestureEvent event) {
       // The item under the drag origin is read from the model and must be a SoupClaim. Only a
       // non-null item starts a drag, wrapped as a TransferableSoupClaim with this list as the
       // drag source listener.
       SoupClaim draggedSoupClaim = (SoupClaim)getModel().getElementAt(locationToIndex(event.getDragOrigin()));
       if(draggedSoupClaim != null) {
          _dragSource.startDrag(event, DragSource.DefaultMoveDrop, 
		                new TransferableSoupClaim(draggedSoupClaim), this);
       } 
    }

 
    public int getDropAction(DropTargetDragEvent e) {
	List flavors = e.getCurrentDataFlavorsAsList();
	// Either soup claim flavor allows a move; any other data gets ACTION_NONE.
	if( flavors.contains(TransferableSoupClaim._soupClaimFlavor) ||
	    flavors.contains(TransferableSoupClaim._transferableSoupClaimFlavor)) {
	   return DnDConstants.ACTION_MOVE;
	} else {
	   return DnDConstants.ACTION_NONE;
	}
    }

    /**
     * The drag source callbacks take no action, so nothing here removes a moved item from this
     * list.
     */
    public void dragDropEnd(DragSourceDropEvent e) {
    }

    public void dragExit(DragSourceEvent e) {
    }

    public void dropActionChanged(DragSourceDragEvent e) {
    }

    public void dragOver(DragSourceDragEvent e) {
    }

    public void dragEnter(DragSourceDragEvent e) {
    }


    private DragSource _dragSource = null;

}
