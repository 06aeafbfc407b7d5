/*
 * Supplies a two-column table (icon, location text) over a Vector of SearchLocation objects. Reads
 * and writes of cells go straight through to the objects' icon and location. Rows are added or
 * removed by synchronized methods that fire the matching row events, so attached tables stay in
 * step. The column headers are looked up in the I18N object given at construction, with English
 * fallbacks.
 */
package nlk.indexer;

import core.util.I18N;

import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

import nlk.base.ExtImageIcon;

class LocationTableModel extends AbstractTableModel {
    String[] columnNames = new String[2];
    Class[] columnClasses = { ExtImageIcon.class, String.class };

    Vector _searchLocations = null;

    /**
     * Static, so each new model or setI18N call replaces it for every instance; the headers are
     * read only in the constructor, so a later setI18N does not change them.
     */
    protected static I18N _i18n = null;

    public LocationTableModel(I18N in) {
        super();

        _i18n = in;

        String tstr = null, nstr = null;

        if (_i18n != null) {
            tstr = _i18n.getString(("Type"));
            nstr = _i18n.getString(("Location"));
        }

        // The fallback covers both a null I18N and a lookup that returns null.
        if (tstr == null) {
            tstr = "Type";
        }

        if (nstr == null) {
            nstr = "Location";
        }

        columnNames[0] = tstr;
        columnNames[1] = nstr;

        _searchLocations = new Vector();
    }

    public void setI18N(I18N in) {
        System.out.println("Setting i18n var in LocationTableModel");
        _i18n = in;
    }

    /*
     * Adds a Location to the table, at the end of the current locations
     */
    public synchronized void addLocation(SearchLocation loc) {
        // The location must be added first so row size()-1 exists for the two setValueAt calls,
        // which write the object's own icon and location back onto it.
        _searchLocations.add(loc);

        setValueAt(loc.getIcon(), _searchLocations.size() - 1, 0);
        setValueAt(loc.getLocation(), _searchLocations.size() - 1, 1);

        // Signals a single new row at the end, e.g. row 2 when a third location is added.
        fireTableRowsInserted(_searchLocations.size() - 1, _searchLocations.size() - 1);
    }

    public synchronized SearchLocation remLocation(int i) {
        System.out.println(
                "LocationTableModel::remove List has " + _searchLocations.size() + " elements. Deleting element " + i);

        // Vector.remove shifts the later rows up by one; an index out of range throws before any
        // event is fired.
        SearchLocation sl = (SearchLocation) _searchLocations.remove(i);

        fireTableRowsDeleted(i, i);

        return sl;
    }

    /*
     * Add a group of Locations to the table, at the end of the current locations
     */
    public void addLocations(Vector locations) {
        // Each addLocation takes the lock on its own, so other threads' calls can fall between
        // these rows.
        for (int i = 0; i < locations.size(); i++) {
            addLocation((SearchLocation) locations.get(i));
        }
    }

    /*
     * Returns the location occupying that row
     */
    public SearchLocation getLocation(int row) {
        return (SearchLocation) _searchLocations.get(row);
    }

    public int getColumnCount() {
        return columnNames.length;
    }

    public int getRowCount() {
        return _searchLocations.size();
    }

    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * Columns other than 0 and 1 give null.
     */
    public Object getValueAt(int row, int col) {
        switch (col) {
        case 0:
            return ((SearchLocation) _searchLocations.get(row)).getIcon();
        case 1:
            return ((SearchLocation) _searchLocations.get(row)).getLocation();
        default:
            return null;
        }
    }

    public Class getColumnClass(int c) {
        return columnClasses[c];
    }

    /**
     * The value is cast to ImageIcon or String, so a wrong type throws ClassCastException; no
     * cell-update event is fired here.
     */
    public void setValueAt(Object value, int row, int col) {
        switch (col) {
        case 0:
            ((SearchLocation) _searchLocations.get(row)).setIcon((ImageIcon) value);
            break;
        case 1:
            ((SearchLocation) _searchLocations.get(row)).setLocation((String) value);
            break;
        default:
            break;
        }
    }
}
