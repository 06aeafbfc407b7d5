/*
 * Builds a Swing table over an EntryTableModel wrapped in a TableSorter, so rows can be sorted
 * through the header while the model keeps its own row order. The constructor installs the sorter,
 * then sets up renderers and column widths, then records every column so showHideColumns can later
 * rebuild the visible set by index. Data changes go through the model and are then announced to
 * observers through EntryTableObservable with the TABLE_DATA_ADDED or TABLE_DATA_REMOVED argument.
 * View rows must be mapped with getModelIndex before they are used to index model data.
 */
package nlk.resourceTracker.gui.entryTable;

import core.base.CoreWnd;

import java.awt.Component;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import nlk.resourceTracker.ResourceTrackerUtils;

import us.quadenia.swing.TableSorter;

/**
 * <code>EntryTable</code> is a resuable class that maps to a list of objects
 * that this tool allows the user to associate Resources with.
 *
 *
 */
public class EntryTable extends JTable
{
	/**
	 * Every column in its original order, recorded before any are hidden; index 0 is the
	 * always-visible first column.
	 */
	private ArrayList _columns;
    private CoreWnd _parentWnd;

	private EntryTableObservable _observable;

	///////////////////////////////////////////////////////////////////////////////
	//	public
	///////////////////////////////////////////////////////////////////////////////

	public EntryTable(EntryTableModel model, CoreWnd parent)
    {
        _parentWnd = parent;
        TableSorter sorter = new TableSorter(model);
        // The sorter becomes the table's model, so every getModel() result must be cast back and
        // unwrapped to reach the EntryTableModel.
        super.setModel(sorter);

        JTableHeader header = getTableHeader();
        // Must come before setTableSelectionOptions, which reads the header back from the sorter
        // to size the columns.
        sorter.setTableHeader(header);

        setTableSelectionOptions();

		// Remember all columns so hidden ones can be added again later.

        TableColumnModel columnModel = header.getColumnModel();
        int numCols = columnModel.getColumnCount();
        _columns = new ArrayList(numCols);
        for(int i=0;i<numCols;i++)
         	_columns.add(i,columnModel.getColumn(i));

		_observable = new EntryTableObservable(this, _parentWnd);
	}



    public EntryTableModel getEntryTableModel()
    {
        TableSorter sorter = (TableSorter)super.getModel();
        return (EntryTableModel)sorter.getTableModel();
    }



	/**
	 *  Prepare a cell for the renderer.
	 */
	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column)
	{
        Component c = super.prepareRenderer(renderer, row, column);
        // Stripes unselected rows: even rows (0, 2, 4...) get the blue background and odd rows get
        // the table's own background, while selected cells use the selection background. The color
        // is set on every call because renderer components are reused across cells.
        if(row % 2 == 0 && !isCellSelected(row, column))
            c.setBackground(ResourceTrackerUtils.BLUE_BACKGROUND_COLOR);
        else if(!isCellSelected(row, column))
            c.setBackground(getBackground());
        else
            c.setBackground(getSelectionBackground());
        return c;
    }



	///////////////////////////////////////////////////////////////////////////////
	//	private
	///////////////////////////////////////////////////////////////////////////////

	private void setTableSelectionOptions()
	{
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    	setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        setShowHorizontalLines(false);

        // Used for columns whose first-row value is a JLabel, since the model reports the class of
        // row 0's value as the column class. The label's text and icon are copied onto the
        // renderer. Column 0 centers its icon with no gap, and the other columns sit left with a
        // 5-pixel gap. The border set after super replaces any focus border.
        setDefaultRenderer(JLabel.class, new DefaultTableCellRenderer() {
            public Component getTableCellRendererComponent(JTable table,
                                           Object value,
                                           boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column );

                setText(((JLabel)value).getText());
                setIcon((((JLabel)value).getIcon()));
                setBorder(new EmptyBorder(0, 2, 0, 0));
                if(column != 0) {
                    setIconTextGap(5);
                    setHorizontalAlignment(SwingConstants.LEFT);
                } else {
                    setIconTextGap(0);
                    setHorizontalAlignment(SwingConstants.CENTER);
                }
                return this;
            }
        });

        setDefaultRenderer(Integer.class, new DefaultTableCellRenderer(){
            public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Overrides the right alignment that JTable uses for numbers by default.
                setHorizontalAlignment(SwingConstants.LEFT);
                return this;
            }
        });

		//change the size of columns
		TableSorter sorter = (TableSorter)super.getModel();
		JTableHeader header = sorter.getTableHeader();
		TableColumnModel colModel = header.getColumnModel();
		for(int i=0;i<colModel.getColumnCount();i++) {
			TableColumn col = colModel.getColumn(i);
			String title = (String)col.getHeaderValue();
			// Width is (title length + 4) * 8 pixels. For example, a 6-character title gives 80
			// and the single-space first header gives 40. Every header value is assumed to be a
			// String.
			col.setPreferredWidth((title.length()+4)*8);
		}
    }


    /**
	 * Setts up the drag and drop capabilities for this table
	 *
	 * @param dgl - the drag gesture listener responsible for this drag and drop setup.
	 */
	public void setUpDrag(DragGestureListener dgl)
	{
		DragSource dragSource = DragSource.getDefaultDragSource();
		// Only the link action is offered, which is the action that EntryDragGestureListner's
		// cursor logic checks for.
		dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_LINK, dgl);
	}



	public Vector getViewData()
	{
		return getEntryTableModel().getViewData();
	}



	public Vector getColumnNames()
	{
		return getEntryTableModel().getColumnNames();
	}



	/**
	 *
	 * Sets the <code>TrackedEntry</code> data for this table
	 *
	 * @param data - the data to show, and an empty Vector for no data
	 */
	public void setTableData(Vector data)
	{
		getEntryTableModel().setTableData(data);
		_observable.setChangedAndNotify(EntryTableObservable.TABLE_DATA_ADDED);
	}



	public int getModelIndex(int viewRow)
	{
		TableSorter sorter = (TableSorter)super.getModel();
		// Converts a row in sorted view order to the matching model row, for example to index
		// getViewData() from the selected row.
		return sorter.modelIndex(viewRow);
	}


	public void clearTableData()
	{
		getEntryTableModel().clearTableData();
		_observable.setChangedAndNotify(EntryTableObservable.TABLE_DATA_REMOVED);
	}



	public void applyFilter(int filter)
	{	getEntryTableModel().applyFilter(filter); }


	/**
	 * Determines which columns to show/hide based on the selected tags
	 */
	public void showHideColumns(boolean[] selectedColumns)
	{
		TableSorter sorter = (TableSorter)super.getModel();
		JTableHeader header = sorter.getTableHeader();
		// Columns are removed from the end backwards so each removal does not shift the indexes
		// still to visit, and column 0 is kept.
		TableColumnModel columnModel = header.getColumnModel();

		//first remove all columns, except for the first one,
		//then add the selected columns again
		for(int i=columnModel.getColumnCount()-1;i>0;i--)
			removeColumn(columnModel.getColumn(i));

		// selectedColumns[j] stands for stored column j + 1, so {true, false, true} re-adds
		// columns 1 and 3 in that order after column 0.
		for(int j=0;j<selectedColumns.length;j++)
		if(selectedColumns[j])
			addColumn((TableColumn)_columns.get(j+1));
	}



	public void setInLinkIcon(ImageIcon in)
	{ getEntryTableModel().setInLinkIcon(in); }



	public void setOutLinkIcon(ImageIcon out)
	{ getEntryTableModel().setOutLinkIcon(out); }



	public void setWarningIcon(ImageIcon warning)
	{ getEntryTableModel().setWarningIcon(warning); }



	public EntryTableObservable getEntryTableObservable()
	{ return _observable; }



    public CoreWnd getParentWnd()
    { return _parentWnd; }
}
