/*
 * Keeps a per-cell boolean selection grid for a ThumbTable, a list of selected cells in the order
 * they were selected, and an optional explicit focus cell. Registered as a listener on the table
 * model, it discards the grid whenever the row or column count changes. Every change to the
 * selection clears the explicit focus and notifies the registered ThumbSelectionListeners.
 * getFocus returns the explicit focus if set, and otherwise the most recently selected cell.
 */
package nlk.util.resourceChoosers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ThumbSelectionModel implements TableModelListener
{
	public ThumbSelectionModel(ThumbTable table)
	{
		_table = table;
		_tableModel = (ThumbTableModel)table.getModel();
		_selection = new boolean[_tableModel.getRowCount()][_tableModel.getColumnCount()];
		_tableModel.addTableModelListener(this);
	}

	public void clearSelection()
	{
		if (_selection != null && _selection.length > 0)
			_selection = new boolean[_tableModel.getRowCount()][_tableModel.getColumnCount()];
		_lastSelectedIndex.clear();
		_focusIndex = null;
		_table.revalidate();
		_table.repaint();
		notifyListeners();
	}

	public void setOnlySelection(int row, int col)
	{
		if (_selection != null && _selection.length > 0)
			_selection = new boolean[_selection.length][_selection[0].length];
		_lastSelectedIndex.clear();
		// row and col must lie inside the grid, or indexing the array throws.
		_selection[row][col] = true;
		_lastSelectedIndex.add(new TableIndex(row, col));
		_focusIndex = null;
		_table.revalidate();
		_table.repaint();
		notifyListeners();
	}

	public void setSelected(int row, int col, boolean selected)
	{
		_selection[row][col] = selected;
		TableIndex ti = new TableIndex(row, col);
		// Removing before re-adding keeps each cell in the list at most once and moves it to the
		// end; TableIndex equality compares row and col.
		_lastSelectedIndex.remove(ti);
		if (selected)
			_lastSelectedIndex.add(ti);
		_focusIndex = null;
		_tableModel.fireTableCellUpdated(row, col);
		notifyListeners();
	}

	public boolean isSelected(int row, int col)
	{
		// Out-of-range cells, such as -1, count as unselected and do not throw.
		if (row < 0 || row >= _selection.length)
			return false;
		if (col < 0 || col >= _selection[row].length)
			return false;
		return _selection[row][col];
	}

	private TableIndex _focusIndex = null;

	public void setFocus(int row, int col)
	{
		_focusIndex = new TableIndex(row, col);
		// Firing a cell update repaints the cell so the renderer draws the focus border; the table
		// then scrolls that cell into view.
		_tableModel.fireTableCellUpdated(row, col);
		_table.scrollRectToVisible(_table.getCellRect(row, col, true));
	}

	public TableIndex getFocus()
	{
		if (_focusIndex != null)
			return _focusIndex;
		return getLastSelectedIndex();
	}

	public TableIndex getLastSelectedIndex()
	{
		if (_lastSelectedIndex.isEmpty())
			return null;
		return _lastSelectedIndex.lastElement();
	}

	public void tableChanged(TableModelEvent e)
	{
		TableModel tm = (TableModel)e.getSource();
		// Only a change in dimensions resets the state; when the grid has no rows, the column
		// count is not compared. Edits that keep the same size leave the selection in place.
		if (tm.getRowCount() != _selection.length || (_selection.length > 0 && tm.getColumnCount() != _selection[0].length))
		{
			_selection = new boolean[tm.getRowCount()][tm.getColumnCount()];
			_lastSelectedIndex.clear();
			_focusIndex = null;
			notifyListeners();
		}
	}

	private boolean[][] _selection;
	private ThumbTableModel _tableModel;
	private ThumbTable _table;
	Vector<TableIndex> _lastSelectedIndex = new Vector<>();

	static public class TableIndex
	{
		public TableIndex(int row, int col) {this.row = row; this.col = col;}
		public int row;
		public int col;

		public boolean equals(Object o)
		{
			if (o instanceof TableIndex)
			{
				TableIndex ti = (TableIndex)o;
				return (ti.row == row) && (ti.col == col);
			}
			return false;
		}

		public int hashCode()
		{
			// Consistent with equals, since equal indexes produce equal products.
			return row * col;
		}
	}

	public interface ThumbSelectionListener
	{
		void selectionChanged();
	}

	public void addThumbSelectionListener(ThumbSelectionListener listener)
	{
		_listeners.add(listener);
	}

	public void removeThumbSelectionListener(ThumbSelectionListener listener)
	{
		_listeners.remove(listener);
	}

	private void notifyListeners()
	{
		Iterator it = _listeners.iterator();
		while (it.hasNext())
		{
			ThumbSelectionListener listener = (ThumbSelectionListener)it.next();
			listener.selectionChanged();
		}
	}

	private HashSet<ThumbSelectionListener> _listeners = new HashSet<>();
}
