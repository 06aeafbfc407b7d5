package nlk.indexer;

import core.util.I18N;

import java.util.Collections;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

import nlk.util.GeneralUtils;

/**
 * This class represents TableModel for searchResults.
 *
 */
public class ResultTableModel extends AbstractTableModel 
{
	String[] columnNames = new String[1];
	Class[] columnClasses = { CellTextArea.class };	
	Vector _searchResults = null;
	/**
	 * Static, so a call to setI18N or the constructor on any instance changes it for all
	 * instances.
	 */
	protected static I18N _i18n = null;
	SimpleAttributeSet boldAttr = new SimpleAttributeSet();
	SimpleAttributeSet plainAttr = new SimpleAttributeSet();
	private SearchResultComparator SRComparator;

	/**
	 * Constructor
	 */
	public ResultTableModel(I18N in) 
	{
		_i18n = in;
    if (_i18n != null)
			columnNames[0] = _i18n.getString("Results");
    else
      columnNames[0] = "Results";
    
		_searchResults = new Vector();
    
    StyleConstants.setFontFamily(boldAttr, GeneralUtils.FONT_TAHOMA_11.getFamily());
    StyleConstants.setFontSize(boldAttr, 11);
    StyleConstants.setBold(boldAttr, true);
    StyleConstants.setFontFamily(plainAttr, GeneralUtils.FONT_TAHOMA_11.getFamily());
    StyleConstants.setFontSize(plainAttr, 11);
        
		SRComparator = new SearchResultComparator();	
	}
	
	/**
	 * Clears the table
	 */
	public void clear()
	{
		_searchResults.removeAllElements();
		fireTableDataChanged();
	}

	/**
	 * Sets the internationalization data for this model to translate column
	 * names to other languages.
	 * @param in	I18N localization data to set as the new values
	 */
	public void setI18N(I18N in)
	{
		System.out.println("Setting i18n var in ResultTableModel");
		_i18n = in;
	}
	
	/**
	 * Adds particular result to table model and refresh the table view
	 * 
	 * @param sr search result
	 */
	public synchronized void addResult(SearchResult sr) {
		// The whole vector is re-sorted on every insert. The row index is looked up after sorting
		// so the insert event names the row where sr landed. indexOf uses equals, so an equal
		// result already present reports its own row instead.
		_searchResults.add(sr);
		Collections.sort(_searchResults, SRComparator);
		int idx = _searchResults.indexOf(sr);
		fireTableRowsInserted(idx, idx);
	}

	/**
	 * Adds particular results to the resultTableModel
	 * 
	 * @param results
	 */
	public void addResults(Vector results) {
		for (int i = 0; i < results.size(); i++) {
			addResult((SearchResult) results.get(i));
		}
	}

	/**
	 * Adds particular results to the resultTableModel
	 * 
	 * @param rq
	 */
	public void addResults(ResultQueue rq) {
	    System.out.println("RTM::addResults there are " + rq.size() + " elements to add to the table");
		int sz = rq.size();
		for (int i = 0; i < sz; i++) {
			// Popping drains rq. The final order is decided by SRComparator, not by queue order.
			addResult((SearchResult) rq.pop());
		}
	}

	/**
	 * Returns specific result instance. Used by SearchPanel to get result when
	 * user double clicks on it.
	 * 
	 * @param row
	 *            Row which will be returned
	 * @return Selected search result
	 */
	public SearchResult getResult(int row) {
		if (_searchResults != null) {
			// Rows outside the valid range are clamped to the first or last result.
			if (row < 0) {
				row = 0;
			} else if (row > _searchResults.size() - 1) {
				row = _searchResults.size() - 1;
			}
			return (SearchResult) _searchResults.get(row);
		}
		return null;
	}

    /** (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

	/**
	 * Returns row count of the table
	 */
	@Override
	public int getRowCount() {
		return _searchResults.size();
	}

	/**
     * Change the name of the column, col, to a new name.
	 * @param col index of the column to change name
	 * @param name new name
	 */
    public void setColumnName(int col, String name) {
        columnNames[col] = name;
    }

    /** (non-Javadoc)
     * @see javax.swing.table.TableModel#getColumnName(int)
     */
    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    /**
     * @param sr	the SearchResult from which to get folder location
     * @return	String representing the formal folder path location
     */
    public static String getLocation(SearchResult sr)
    {
    	// For resource results this yields the same string as ResourceSearchResult.getLocation().
    	// Web results show their URL, and any other kind gives "".
    	String    s;
    	if (sr instanceof ResourceSearchResult)
    	{
    		ResourceSearchResult rsr = (ResourceSearchResult)sr;
    		s = new String (rsr._indexData);
    		String serverKey = "<server:";
    		int sloc = s.indexOf(serverKey);
    		if (sloc < 0) {
    			return "";
    		}
    		String ss = s.substring(sloc + serverKey.length());
    		sloc = ss.indexOf(">");
    		if (sloc < 0) {
    			return "A Place";
    		}
    		String   server = ss.substring(0, sloc);
    		String   fpKey = "<folderPath:";
    		sloc = s.indexOf(fpKey);
    		if (sloc < 0) {
    			return server;
    		}
    		ss = s.substring(sloc + fpKey.length());
    		sloc = ss.indexOf(">");
    		if (sloc < 0) {
    			return server;
    		}
    		String path = ss.substring(0,sloc);
    		return server + path;
    	}
    	else if (sr instanceof WebSearchResult)
    	{
    		WebSearchResult wr = (WebSearchResult)sr;
    		return wr.getUrl();
    	}
    	return "";
    }
    

    /** (non-Javadoc)
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    @Override
    public Object getValueAt(int row, int col) {
        SearchResult  sr;
        ResourceSearchResult   rsr;
        String        name, desc, loc;

        sr = (SearchResult) _searchResults.get(row);
        name = sr.getName();
        desc = sr.getDesc();
        loc = getLocation(sr);
	switch (col) {
	case 0:
	    if ((sr instanceof ResourceSearchResult)) {
	    rsr = (ResourceSearchResult)sr;
	    String    data = rsr._indexData;
	    // A "<cmProp" tag past position 0 marks a proposition. Its row shows field1 to field3
	    // joined as the name, and only the name and score reach the cell.
	    if (data.indexOf("<cmProp") > 0) {
		// So here I am creating data for a proposition
		String f1, f2, f3;
		f1 = rsr.getIndexedData("field1");
		f2 = rsr.getIndexedData("field2");
		f3 = rsr.getIndexedData("field3");
		desc = "Proposition from CMap " + name;
		name = f1 + " " + f2 + " " + f3;
		return new CellTextArea(new CellTextDSD(name, rsr.getScore()), rsr.getIcon());
	    }

        return new CellTextArea(
                    new CellTextDSD(
                            name,
                            desc,
                            loc,
                            rsr.getScore()),
                    rsr.getIcon());
	    } else {
	        return new CellTextArea(
	                new CellTextDSD(
	                        name,
	                        desc,
	                        loc,
	                        sr.getScore()),
	                sr.getIcon());

	    }
	default:
	    return null;
	}
    }

    /** 
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.table.TableModel#getColumnClass(int)
	 */
	@Override
	public Class getColumnClass(int c) {
		// JTable uses this class to choose the CellTextArea renderer for the single column.
		return columnClasses[c];
	}

	/**
     * @see javax.swing.table.TableModel#setValueAt(Object, int, int)
	 */
	@Override
	public void setValueAt(Object value, int row, int col)
	{
		switch (col)
		{
		// Column 0 expects an ImageIcon and replaces the result's icon, even though getValueAt
		// returns a CellTextArea for that column.
		case 0: {
			((SearchResult) _searchResults.get(row))
                                      .setIcon((ImageIcon) value);
			break;
		}
		case 1: {
			((SearchResult) _searchResults.get(row)).setName((String) value);
			break;
		}
		case 2: {
			((SearchResult) _searchResults.get(row)).setDesc((String) value);
			break;
		}
		}
	}
}
