package nlk.soup.editor.gui;

import java.util.Collections;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

/**
 * Table model over a Vector of UsersTableRowData, three fixed columns: userid, permanent member,
 * visiting contributor.
 */
public class UsersTableModel extends AbstractTableModel 
{

	/**
	 * Constructor used by the soup editor.
	 * @param permanentMembers a vector of String objects each representing a 
	 * soup permanent member userid.
	 * @param visitingContributors a vector of String objects each representing 
	 * a userid corresponding to a visiting contributor.
	 * @param columnNames names of the columns in the table.
	 */
	public UsersTableModel(Vector permanentMembers, Vector visitingContributors,
						   Vector columnNames)
	{
		super();

		if (columnNames == null)
			throw new NullPointerException("columnNames");

		// Create the row data.
		_rowData = new Vector();
		// Rows are filled before _columnNames is set, so a null member vector throws with no
		// column names stored; addDuplicate true appends every userid, even repeats.
		generateTableData(permanentMembers, visitingContributors, true);

		_columnNames = columnNames;
	}


	/**
	 * Fill in the _rowData vector with UsersTableRowData objects constructed
	 * from the given permanentMembers and visitingContributors vectors.
	 * @param permanentMembers a vector of String objects each representing a 
	 * soup permanent member userid.
	 * @param visitingContributors a vector of String objects each representing 
	 * a userid corresponding to a visiting contributor.
	 * @param addDuplicate indicates that duplicate userids are acceptable.
	 */
	public void generateTableData(Vector permanentMembers, 
								  Vector visitingContributors, 
								  boolean addDuplicate)
	{
		if (permanentMembers == null)
			throw new NullPointerException("permanentMembers");

		if (visitingContributors == null)
			throw new NullPointerException("visitingContributors");

		// Permanent members go in first, so when addDuplicate is false and a userid is in both
		// vectors, the permanent row wins and the later visitor entry only clears its editor flag.
		for (int i = 0; i < permanentMembers.size(); i++)
		{
			String userid = (String)permanentMembers.elementAt(i);
			// No change event is fired on this path, while addReplaceUser fires one per row;
			// callers filling a shown table with addDuplicate true must refresh it themselves.
			if (addDuplicate)
				_rowData.add(new UsersTableRowData(userid, true, false));   
			else
				addReplaceUser(userid, true);
		}

		for (int i = 0; i < visitingContributors.size(); i++)
		{
			String userid = (String)visitingContributors.elementAt(i);
			if (addDuplicate)
				_rowData.add(new UsersTableRowData(userid, false, false));   
			else
				addReplaceUser(userid, false);
		}

	}


	/**
	 * Creates a new UsersTableRowData object and adds it to the _rowData
	 * vector.  Updates the table.
	 * @param userid user id
	 * @param isPermanentMember true if new user is a permanent member, false
	 * otherwise.
	 * @param addedByEditor indicates that the userid was added by the editor.
	 */
	public void addUser(String userid, boolean isPermanentMember, 
						boolean addedByEditor)
	{
		if (userid == null)
			return;

		_rowData.add(new UsersTableRowData(userid, isPermanentMember, 
											addedByEditor));
		// The new row is always last, so the inserted range is the single index size()-1.
		fireTableRowsInserted(_rowData.size()-1,_rowData.size()-1);
	}
	

	/**
	 * Matches userids case-insensitively; a match keeps its membership flags and is only marked as
	 * not added by the editor, otherwise a new row is appended. A null userid matches nothing and
	 * is then dropped by addUser.
	 */
	public void addReplaceUser(String userid, boolean isPermanentMember)
	{
		for (int i = 0; i < _rowData.size(); i++)
		{
			UsersTableRowData rowData = (UsersTableRowData)_rowData.elementAt(i);
			if (rowData.getUserid().equalsIgnoreCase(userid))
			{
				rowData.setAddedByEditor(false);
				fireTableRowsUpdated(i, i);
				return;
			}
		}

		// We found no match.
		addUser(userid, isPermanentMember, false);
	}


	/**
	 * Removes the UsersTableRowData object at the given row and updates the 
	 * table.
	 * @param row index of the UsersTableRowData object to be removed.
	 * @return UsersTableRowData object which was removed.
	 */
	public UsersTableRowData removeUser(int row)
	{
		// Only negative rows are screened; a row at or past the size throws from Vector.remove.
		if (row < 0)
			return null;
		UsersTableRowData rowData = (UsersTableRowData)_rowData.remove(row);
		fireTableDataChanged();
		return rowData;
	}
	

	/** 
	 * @return Object at the specified row and column.  If the row and/or 
	 * column is out of range, an empty string will be returned.
	 * @param row row at which Object is located.
	 * @param column column at which Object is located.
	 */
	public Object getValueAt( int row, int column )
	{
		if (row < 0 || row >= _rowData.size() ||
			column < 0 || column >= DEFAULT_COLUMN_COUNT)
		{
			// Out-of-range cells read as "" rather than throwing; isCellEditable depends on this,
			// since a non-Boolean value makes the cell read-only.
			return "";
		}
    
		UsersTableRowData rowData = (UsersTableRowData)_rowData.elementAt(row);

		switch (column)
		{
			case USERS_COLUMN: return rowData.getUserid();
			// The flag columns return Boolean objects, which is what isCellEditable checks for.
			case PERMANENT_MEMBER_COLUMN: return rowData.isPermanentMember();
			case VISITING_CONTRIBUTORS_COLUMN:
				return rowData.isVisitingContributor();
			default: return "";
		}
	}


	/** 
	 * Set the Object value at the specified row and column.
	 * @param value new value assigned.
	 * @param row row at which Object is located.
	 * @param column column ( 0, 1 or 2 ) at which Object is located.
	 */
	public void setValueAt( Object value, int row, int column )
	{
		if (row < 0 || row >= _rowData.size() ||
			column < 0 || column >= DEFAULT_COLUMN_COUNT)
		{
			return;
		}
    
		UsersTableRowData rowData = (UsersTableRowData)_rowData.elementAt(row);

		switch (column)
		{
			// A userid cell takes a String and a flag cell a Boolean; any other type throws
			// ClassCastException, and a null Boolean throws in the row setter.
			case USERS_COLUMN: rowData.setUserid((String)value); break;
			case PERMANENT_MEMBER_COLUMN: rowData.setIsPermanentMember(
				(Boolean)value); break;
			case VISITING_CONTRIBUTORS_COLUMN:
				rowData.setIsVisitingContributor((Boolean)value); break;
		}

		// Both flag columns are refreshed because setting one flag always sets the other to its
		// opposite; the userid column is not refreshed.
		fireTableCellUpdated(row, 1);
		fireTableCellUpdated(row, 2);

	}


	/**
	 * Get reference to the UsersTableRowData object at the specified index.
	 * @return the UsersTableRowData object at the specified index in _rowData.
	 * @param index index of the UsersTableRowData object to be retrieved.
	 */
	public UsersTableRowData getRowAt(int index)
	{
		if (index < 0 || index >= _rowData.size())
			return null;
		return (UsersTableRowData)_rowData.elementAt(index);
	}


	/**
	 * Sorts the UsersTableRowData objects in the row data, and then fires a
	 * table data changed notification.  Sorts based on the specified column.
	 * @param column 0 for userid,
	 *               1 for isPermanentMember(),
	 *               2 for isVisitingContributor.
	 */
	public void sort( int column )
	{
		// Sorting reorders the shared Vector returned by getTableData, so row indices held
		// elsewhere stop matching.
		Collections.sort(_rowData, 
			new UsersTableRowData.UsersTableRowDataComparator(column));
		fireTableDataChanged();
	}


	/**
	 * @return reference to the usersTable's row data.
	 */
	public Vector getTableData()
	{
		// The live Vector is returned, not a copy; changes made through it fire no table events.
		return _rowData;
	}


	/** 
	 * @return number of rows in the table.
	 */
	public int getRowCount()
	{
		return _rowData.size();
	}


	/** 
	 * @return number of columns (always 3).
	 */
	public int getColumnCount()
	{
		return DEFAULT_COLUMN_COUNT;
	}


	/**
	 * @return an empty string if index is out of bounds, the column name 
	 * otherwise.
	 * @param column index of the column to get the name of.
	 */
	public String getColumnName( int column )
	{
		// Accepts column == 3, which then reads element 3 of _columnNames and throws unless that
		// vector holds at least four names.
		if ( column < 0 || column > DEFAULT_COLUMN_COUNT )
			return "";
		else
			return (String)_columnNames.elementAt(column);
	}


	/**
	 * @return true if the column is editable.
	 */
	public boolean isCellEditable( int row, int column )
	{
		// Only a flag cell that is currently false can be edited. Checking it sets the other flag
		// false, so each row switches membership by ticking the empty box, and a ticked box can't
		// be cleared directly.
		if (column != PERMANENT_MEMBER_COLUMN && 
			column != VISITING_CONTRIBUTORS_COLUMN)
			return false;

		Object value = getValueAt(row, column);
		if (!(value instanceof Boolean))
			return false;

		if (((Boolean)value).booleanValue())
			return false;
		else
			return true;

	}

	/** 
	 * vector containing the UsersTableRowData objects that are
	 * displayed as a table.
	 */
	private Vector _rowData;

	/**
	 * vector of column names.
	 */
	private Vector _columnNames;

	/**
	 * number of columns in the users table, always three.
	 */
	private final static int DEFAULT_COLUMN_COUNT = 3;

	/**
	 * column indices
	 */
	public static final int USERS_COLUMN = 0;
	public static final int PERMANENT_MEMBER_COLUMN = 1;
	public static final int VISITING_CONTRIBUTORS_COLUMN = 2;

}
