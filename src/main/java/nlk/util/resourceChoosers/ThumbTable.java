package nlk.util.resourceChoosers;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import nlk.util.GeneralUtils;

/**
 * Shows the entries of a ThumbTableModel as a grid of thumbnails with their names underneath,
 * as many per row as the table's width allows. Cells are drawn by a ThumbCellRenderer and
 * renamed through a ThumbCellEditor.
 * <p>
 * The selection is kept by a ThumbSelectionModel (which remembers the order cells were selected
 * in): a click selects the cell under the mouse only, a control-click (command-click) adds or
 * removes it unless the table allows single selection only, and a click outside the entries
 * clears the selection.
 */
public class ThumbTable
    extends JTable
{
    /**
     * @param bShowExtraInfo when true, each thumbnail's tool tip lists the resource's details
     */
    public ThumbTable(ThumbTableModel model, boolean bShowExtraInfo)
    {
        // JTable's constructor builds the columns through the createDefaultColumnsFromModel
        // override below and calls clearSelection, both before the fields here are set.
        super(model);

        _thumbSelectionModel = new ThumbSelectionModel(this);

        setTableHeader(null);
        setShowGrid(false);
        setIntercellSpacing(new Dimension(0, 0));
        // Columns keep CELL_WIDTH instead of being stretched to the table's width.
        setAutoResizeMode(AUTO_RESIZE_OFF);
        setCellSelectionEnabled(true);
        setRowHeight(computeCellHeight());

        setDefaultRenderer(Object.class, new ThumbCellRenderer(bShowExtraInfo));
        setDefaultEditor(Object.class, new ThumbCellEditor(bShowExtraInfo, this));

        addMouseListener(new MouseAdapter()
        {
            @Override
            public void mousePressed(MouseEvent e)
            {
                selectAtPoint(e);
            }
        });

        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                updateColumnCount();
            }
        });

        setColumnWidths();
    }

    public ThumbSelectionModel getThumbSelectionModel()
    {
        return _thumbSelectionModel;
    }

    /**
     * The entry in the cell if it is a ViewEntry; null otherwise.
     */
    public ViewEntry getViewEntryAt(int row, int col)
    {
        if ( row < 0 || col < 0 || row >= getRowCount() || col >= getColumnCount() ) {
            return null;
        }

        Object value = getModel().getValueAt(row, convertColumnIndexToModel(col));

        return (value instanceof ViewEntry) ? (ViewEntry) value : null;
    }

    /**
     * The ViewEntry under the point (in this table's coordinates), or null.
     */
    public ViewEntry getViewEntryAtPoint(int x, int y)
    {
        Point pt = new Point(x, y);

        return getViewEntryAt(rowAtPoint(pt), columnAtPoint(pt));
    }

    /**
     * The selected ViewEntry objects, in the order they were selected.
     */
    public List getSelectedItems()
    {
        // Only cells holding a ViewEntry are returned, so the list can be shorter than the
        // selection.
        List items = new ArrayList(_thumbSelectionModel._lastSelectedIndex.size());

        for ( int i = 0; i < _thumbSelectionModel._lastSelectedIndex.size(); i++ ) {
            ThumbSelectionModel.TableIndex ti = _thumbSelectionModel._lastSelectedIndex.elementAt(i);
            ViewEntry ve = getViewEntryAt(ti.row, ti.col);

            if ( ve != null ) {
                items.add(ve);
            }
        }
        return items;
    }

    /**
     * Clears the table's selection and the thumbnail selection.
     */
    @Override
    public void clearSelection()
    {
        super.clearSelection();
        // JTable's constructor calls this before the thumbnail selection exists.
        if ( _thumbSelectionModel != null ) {
            _thumbSelectionModel.clearSelection();
        }
    }

    /**
     * The table always fills the width it is given; the number of columns follows that width.
     */
    @Override
    public boolean getScrollableTracksViewportWidth()
    {
        return true;
    }

    @Override
    public void createDefaultColumnsFromModel()
    {
        super.createDefaultColumnsFromModel();
        // A change in the column count rebuilds the columns at JTable's default width; this sets
        // them back to CELL_WIDTH.
        setColumnWidths();
    }

    /**
     * Selects or deselects the entry under the mouse as described for the class.
     */
    protected void selectAtPoint(MouseEvent e)
    {
        int row = rowAtPoint(e.getPoint());
        int col = columnAtPoint(e.getPoint());

        // A click outside the grid (row or column -1) or on an empty cell clears the selection. A
        // ThumbnailEntry is not a ViewEntry but still counts as an entry here.
        if ( getViewEntryAt(row, col) == null && ! (valueAt(row, col) instanceof ThumbnailEntry) ) {
            clearSelection();
            return;
        }

        // Control or command toggles the cell, but not when the table is set to single selection.
        boolean toggle = (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0 &&
                         getSelectionModel().getSelectionMode() != ListSelectionModel.SINGLE_SELECTION;

        if ( toggle ) {
            _thumbSelectionModel.setSelected(row, col, ! _thumbSelectionModel.isSelected(row, col));
        }
        else if ( ! _thumbSelectionModel.isSelected(row, col) ) {
            _thumbSelectionModel.setOnlySelection(row, col);
        }
    }

    private Object valueAt(int row, int col)
    {
        if ( row < 0 || col < 0 || row >= getRowCount() || col >= getColumnCount() ) {
            return null;
        }
        return getModel().getValueAt(row, convertColumnIndexToModel(col));
    }

    /**
     * Lays the entries over as many columns as fit the current width.
     */
    protected void updateColumnCount()
    {
        int width = getWidth();

        // The width is 0 before the table is shown. Any other model has no column count to set.
        if ( width <= 0 || ! (getModel() instanceof ThumbTableModel) ) {
            return;
        }
        ((ThumbTableModel) getModel()).setColumnCount(Math.max(1, width / CELL_WIDTH));
    }

    private void setColumnWidths()
    {
        for ( int i = 0; i < getColumnModel().getColumnCount(); i++ ) {
            TableColumn column = getColumnModel().getColumn(i);

            column.setMinWidth(CELL_WIDTH);
            column.setPreferredWidth(CELL_WIDTH);
            column.setWidth(CELL_WIDTH);
        }
    }

    /**
     * A thumbnail, the gap below it and two lines of name text, as the renderer draws them.
     */
    private static int computeCellHeight()
    {
        // A two-line label in the font set by GeneralUtils.setFontTahoma11 measures the height of
        // two lines of name text.
        JLabel text = new JLabel("<html><body>one<p>two</body></html>");

        GeneralUtils.setFontTahoma11(text);

        // The 2 is the gap between the thumbnail and its name.
        return ThumbCellRenderer.THUMBNAIL_SIZE + 2 * ThumbCellRenderer.THUMBNAIL_BORDER_WIDTH
               + 2 + text.getPreferredSize().height + CELL_PADDING;
    }

    /** Room around the text's border and between neighbouring cells. */
    private static final int CELL_PADDING = 8;

    /** The width of each column: the renderer's cell plus room between cells. */
    public static final int CELL_WIDTH = ThumbCellRenderer.PREFERRED_WIDTH + CELL_PADDING;

    private ThumbSelectionModel _thumbSelectionModel;
}
