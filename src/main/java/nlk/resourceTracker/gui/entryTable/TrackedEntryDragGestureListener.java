package nlk.resourceTracker.gui.entryTable;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.util.Vector;

import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.data.TransferableTrackedEntry;

/**
 * TrackedEntryDragGestureListener
 *
 * Adds TrackedEntry drag support to an EntryTable. The table has to
 * call setUpDrag(DragGestureListener) with this listener to enable
 * the drag gesture recognizer.
 *
 */
public class TrackedEntryDragGestureListener extends EntryDragGestureListner
{
	public TrackedEntryDragGestureListener(EntryTable table)
	{ super(table); }



	/***************************************************************
	*   JDK DragGestureListener
	***************************************************************/



	/**
	 * Gets the row selected in the table and builds corresponding
	 * TransferableTrackedEntry object before starting the drag.
	 */
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		int selectedRow = _entryTable.getSelectedRow();
		Vector view = _entryTable.getViewData();
		// Translates the selected view row, which may be sorted, into a model row index.
		int row = _entryTable.getModelIndex(selectedRow);

		TrackedEntry te = (TrackedEntry)view.get(row);

		Transferable t = new TransferableTrackedEntry(te);
		if(t == null) { System.out.println("Transferable is null!"); return; }

		// A null cursor leaves the choice to the drag source. Passing this listener routes the
		// DragSourceListener callbacks, which set the link cursor, to the parent class.
		dge.startDrag(null, t, this);
	}
}
