package nlk.resourceTracker.gui.entryTable;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import nlk.resourceTracker.gui.entryTable.entryTableFilter.EntryTableFilter;

/**
 * Represents the basic data model for a data entry table.
 *
 */
public abstract class EntryTableModel extends AbstractTableModel

{
    protected EntryTable _table;

	// rows currently shown in the table
	protected Vector _viewData;

	// vector of column names
    protected Vector _columnNames;

	// all data
	protected Vector _tableData;

	// default filters which any data entry table may apply
	protected Vector _tableFilters;


	// default icons which these tables may need to show
	protected ImageIcon _inLinksIcon;
	protected ImageIcon _outLinksIcon;
	protected ImageIcon _warningIcon;


	///////////////////////////////////////////////////////////////////////////////
	//	public
	///////////////////////////////////////////////////////////////////////////////

	public EntryTableModel (Vector data, ImageIcon in, ImageIcon out)
    {
    	// Null is rejected here because getRowCount and clearTableData use the vectors directly.
    	if (data == null) { throw new NullPointerException ("tableData"); }

        _tableData = data;
		// Both fields start as the same Vector instance. While they share it, clearTableData
		// empties one object twice.
		_viewData = data;

        _columnNames = initColumnNames();
		// These are called from the constructor, so subclass overrides run before the subclass's
		// own instance fields are initialised.
		_tableFilters = setFilters();

		_inLinksIcon = in;
		_outLinksIcon = out;
    }



	protected abstract Vector initColumnNames();



	/**
     * Sets the filters to be used by this TableModel.
	 *
	 * @return Vector - filters
     */
	 protected abstract Vector setFilters();



    /**
     * This method attempts to apply the filter specified,
     * if the filter specified by the argument has not been
     * set for this TableModel then it has no effect.
	 *
     * @param filter the index of the filter to apply
     */
    public void applyFilter(int filter)
    {
    	// Indices outside 0 to size-1 are ignored silently, and so is every index when there are
    	// no filters.
    	if(filter > _tableFilters.size() - 1 || filter < 0)
        	return;

    	EntryTableFilter tf = (EntryTableFilter)_tableFilters.get(filter);
    	tf.filter();

		fireTableDataChanged();
	}



	public void setInLinkIcon(ImageIcon in)
	{ _inLinksIcon = in; }



	public void setOutLinkIcon(ImageIcon out)
	{ _outLinksIcon = out; }



	public void setWarningIcon(ImageIcon warning)
	{ _warningIcon = warning; }



	/**
	 * The class is taken from row 0, so each column must hold one type in every row. With no rows
	 * Object.class is returned. This choice decides which default renderer EntryTable uses.
	 */
	public Class getColumnClass(int columnIndex)
	{ return getRowCount() > 0 ? getValueAt(0, columnIndex).getClass() : Object.class; }



	public int getColumnCount()
	{ return _columnNames.size(); }



	public int getRowCount()
	{ return _viewData.size(); }



	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return !validateRow(rowIndex) && !validateColumn(columnIndex) ? "" : _viewData.get(rowIndex);
	}



	public String getColumnName(int columnIndex)
	{ return  validateColumn(columnIndex) ? (String)_columnNames.elementAt(columnIndex) : ""; }



    public Vector getColumnNames()
    { return _columnNames; }



	/**
	 * Valid rows are 0 to getRowCount()-1, measured against the view data.
	 */
	protected boolean validateRow(int rowIndex)
	{ return (rowIndex >= 0 && rowIndex <= getRowCount() - 1) ? true : false; }



	protected boolean validateColumn(int columnIndex)
	{ return (columnIndex >= 0 && columnIndex <= getColumnCount() - 1)? true : false; }



	public void setTableData(Vector data)
	{
		_tableData = data;
		_viewData = data;
		fireTableDataChanged();
	}



	public Vector getTableData()
	{ return _tableData; }



	public Vector getViewData()
	{ return _viewData; }



	public void setViewData(Vector data)
	{
		_viewData = data;
		fireTableDataChanged();
	}



	//Removes all rows from the table data and the view data
	public void clearTableData()
	{
		// setSize(0) empties the vectors in place, so any other holder of the same Vector sees it
		// cleared.
		_tableData.setSize(0);
		_viewData.setSize(0);
		fireTableDataChanged();
	}



	/**
	 * Set the table which this model is part of
	 *
	 * @param table which this model represents logical data for
	 */
	public void setEntryTable(EntryTable table)
	{
		_table = table;
	}

}
