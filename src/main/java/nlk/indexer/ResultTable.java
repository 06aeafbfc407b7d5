package nlk.indexer;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;

import javax.swing.JTable;

/**
 * The table of search results (its model is a ResultTableModel); its rows can be dragged.
 */
public class ResultTable extends JTable {

    private static final long serialVersionUID = 1L;

    public ResultTable() {
        super();
        setAutoCreateColumnsFromModel(true);
    }

    /**
     * Lets the selected rows be dragged (copied, moved or linked); dgl starts the drag.
     */
    public void setUpDrag(DragGestureListener dgl) {
        DragSource ds = DragSource.getDefaultDragSource();
        // Copy, move and link are all offered; the recognizer is registered on this table, so any
        // drag gesture on it reaches dgl.
        ds.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE | DnDConstants.ACTION_LINK, dgl);
    }
}
