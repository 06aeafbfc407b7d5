package nlk.soup.client.gui;

import javax.swing.table.AbstractTableModel;

import nlk.indexer.ResourceSearchResult;

/**
 * Class SoupsTableModel implements the TableModel for having a table that
 * contains a list of joinable soups.
 */
public class SoupsTableModel extends AbstractTableModel {
    /**
     * Constructs the SoupsTableModel with the specified list of Strings
     * for column names.  Note that the definition of getColumnCount()
     * is to return 2, so the columnNames vector must have at least two
     * columns.
     *
     * @param columnNames The column names Strings for the table.
     */
    public SoupsTableModel(java.util.Vector columnNames) {
        // A null vector is rejected here; the size is not checked, so fewer than two names fail
        // later in getColumnName.
        if (columnNames == null) {
            throw new NullPointerException("columnNames");
        }

        // Create the soups vector which will hold the list of soups
        _soupSearchResults = new java.util.Vector();

        // The vector is kept by reference, so changes to it by the caller show up as column names.
        _columnNames = columnNames;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                          Data access methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public Object getValueAt(int row, int column) {
        // Out-of-range cells give null instead of throwing an exception.
        if (row < 0 || row >= _soupSearchResults.size() ||
                column < 0 || column >= getColumnCount()) {
            return null;
        }

        // Get the ResourceSearchResult at the specified row
        ResourceSearchResult rsr = (ResourceSearchResult)_soupSearchResults.elementAt(row);

        // Return information based on column
        if (column == 0) {
            // Soup name
            return rsr.getName();
        }
        else {
            // Location string
            return rsr.getLocation();
        }
    }
    
    /**
     * Takes a model row index, not a view row, and returns the whole ResourceSearchResult, or null
     * when out of range.
     */
    public Object getValueAtRow(int row) {
        if(row < 0 || row >= _soupSearchResults.size()) {
            return null;
        }
        return _soupSearchResults.elementAt(row);
    }

    @Override
    public int getRowCount() {
        return _soupSearchResults.size();
    }

    /**
     * @return The number of columns, which is always 2.
     */
    @Override
    public int getColumnCount() {
        // Fixed at two columns: the name column and the location column.
        return DEFAULT_COLUMN_COUNT;
    }

    @Override
    public String getColumnName(int column) {
        // This check lets column 2 through, so a two-name vector throws
        // ArrayIndexOutOfBoundsException for column 2.
        if (column < 0 || column > 2) {
            return "";
        }

        return (String)_columnNames.elementAt(column);
    }

    /**
     * Adds a soup search result to the table if the table does not already
     * contain this result.
     *
     * @param rsr The ResourceSearchResult representing a soup.
     */
    public void addSoupResult(ResourceSearchResult rsr) {
        // Duplicates are found with contains, which uses the result's equals method; a result
        // equal to one already listed is dropped silently.
        if (!_soupSearchResults.contains(rsr)) {
            _soupSearchResults.addElement(rsr);

            // Let the table know the table contents have changed
            fireTableRowsInserted(_soupSearchResults.size() - 1,
                        _soupSearchResults.size() - 1);
        }
    }

    // Vector for storing of ResourceSearchResults
    private java.util.Vector _soupSearchResults;

    // Vector of Strings for column names
    private java.util.Vector _columnNames;

    // The default column count for this table
    private static final int DEFAULT_COLUMN_COUNT = 2;
}
