/*
 * Observable that carries EntryTable change notices and holds the table, plus an optional parent
 * window, for observers to read. Callers pass one of the string constants as the notify argument.
 */
package nlk.resourceTracker.gui.entryTable;

import core.base.CoreWnd;

import java.util.Observable;

/**
 * <code>EntryTableObservable</code> serves as communication between EntryTable
 * and other models/GUI components.
 *
 *
 */
public class EntryTableObservable extends Observable
{
	/**
	 * Arguments passed to observers; EntryTable sends TABLE_DATA_ADDED and TABLE_DATA_REMOVED.
	 */
	public static final String ROW_SELECTED = "Row Selected";
	public static final String COLUMN_SELECTED = "Column Selected";
	public static final String TABLE_DATA_REMOVED = "Data Removed";
	public static final String TABLE_DATA_ADDED = "Data Added";

	private CoreWnd _parent;
	private EntryTable _table;


	///////////////////////////////////////////////////////////////////////////////
	//	public
	///////////////////////////////////////////////////////////////////////////////

	public EntryTableObservable(EntryTable table)
    { this(table, null); }



	public EntryTableObservable(EntryTable table, CoreWnd parent)
    {
        _table = table;
        _parent = parent;
    }



	public void setChangedAndNotify(Object arg)
	{
		// The changed flag must be set first, or notifyObservers returns without calling anyone;
		// notifyObservers clears the flag again afterwards.
		super.setChanged();
		super.notifyObservers(arg);
	}



	public void setTableParent(CoreWnd parent)
    { _parent = parent; }



	public CoreWnd getTableParent()
    { return _parent; }



	public void setEntryTable(EntryTable table)
	{ _table = table; }



	public EntryTable getEntryTable()
	{ return _table; }

}
