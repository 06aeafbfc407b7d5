/*
 * Lets rows of a search result table be dragged out as a TransferableSearchResults bundle. When a
 * drag gesture is recognised, it gathers the selected rows' SearchResult objects from the table's
 * ResultTableModel, filters them, and starts the drag with itself as the drag source listener. The
 * same object then receives the enter, over and exit callbacks that set the cursor during the
 * drag.
 */
package nlk.indexer;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.util.Vector;

import javax.swing.JTable;

import nlk.base.ObjectId;

public class SearchResultDragGestureListener
        implements DragGestureListener, DragSourceListener {

    public SearchResultDragGestureListener(JTable tab) {
        _tab = tab;
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
        // The cursor reflects the target's actions only when they are exactly copy or exactly
        // link. Any other value, including a combined action set, resets the cursor to the
        // default.
        if (dsde.getTargetActions() == DnDConstants.ACTION_COPY) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
        } else if (dsde.getTargetActions() == DnDConstants.ACTION_LINK) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
        } else {
            dsde.getDragSourceContext().setCursor(null);
        }
    }

    @Override
    public void dragExit(DragSourceEvent dse) {
        // Leaving a drop target restores the default cursor.
        dse.getDragSourceContext().setCursor(null);
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde) {
        if (dsde.getTargetActions() == DnDConstants.ACTION_COPY) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultCopyDrop);
        } else if (dsde.getTargetActions() == DnDConstants.ACTION_LINK) {
            dsde.getDragSourceContext().setCursor(DragSource.DefaultLinkDrop);
        } else {
            dsde.getDragSourceContext().setCursor(null);
        }
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent dtde) {
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent e) {
        System.out.println("In ResultTable::dragGestureRecognized");
        int[] selectedIndices = _tab.getSelectedRows();
        if (selectedIndices == null) {
            return;
        }

        Vector _selectedRows = new Vector();
        ObjectId serverId = null;
        // The table's model must be a ResultTableModel; any other model type makes this cast
        // throw.
        ResultTableModel rtm = (ResultTableModel) _tab.getModel();

        System.out.println("There are " + selectedIndices.length
                + " rows selected for the drag.");

        for (int i = 0; i < selectedIndices.length; i++) {
            SearchResult sr = rtm.getResult(selectedIndices[i]);
            // A resource result is dropped when its MIME major type is x-nlk-project or its index
            // data is "nodata". A result that is not a ResourceSearchResult is always kept.
            if (sr instanceof ResourceSearchResult) {
                ResourceSearchResult rsr = (ResourceSearchResult) sr;
                String majorType = rsr.getMIMEType().getMajorType();
                if (!majorType.equals("x-nlk-project")) {
                    if (!(rsr._indexData.equals("nodata"))) {
                        _selectedRows.addElement(sr);
                    }
                }
            } else {
                _selectedRows.addElement(sr);
            }
        }
        // An empty filtered selection starts no drag at all, and the server id handed to the
        // transferable is null.
        if (_selectedRows.size() > 0) {
            Transferable transferable
                    = new TransferableSearchResults(serverId, _selectedRows);
            if (transferable == null) {
                System.out.println("Transferable is null!");
                return;
            }

            e.startDrag(null, transferable, this);
        }
    }


    JTable _tab;
}
