/*
 * Sortable table model for places: a TableSorter wraps an inner AbstractTableModel that keeps
 * PlaceInfo objects in a Vector and exposes five string columns. Row lookups and deletions pass
 * through modelIndex before reaching the inner model, while inserts use the given index as is.
 * getComparator uses numeric ordering for the two port columns and address-aware ordering for the
 * address column.
 */
package nlk.placeManager.gui;

import java.util.StringTokenizer;

import nlk.placeManager.PlaceInfo;

import us.quadenia.swing.TableSorter;

public class PlacesTableModel extends TableSorter {

  public PlacesTableModel()
  {
    // The inner model is created and registered with the sorter before any rows can be added.
    _tm = new MyTableModel();
    setTableModel( _tm );
  }
  
  public void addRow(PlaceInfo pi)
  {
    addRow(getRowCount(),pi);
  }

  public void addRow( int index, PlaceInfo pi )
  {
    _tm.addRow(index,pi);
  }

  public void removeRow( int row )
  {
    _tm.removeRow(modelIndex(row));
  }

  public PlaceInfo getRow(int row)
  {
    return _tm.getRow(modelIndex(row));
  }
  
  public boolean contains(PlaceInfo pi)
  {
    return _tm.contains(pi);
  }

  public void clear()
  {
    _tm.clear();
  }
  
  protected java.util.Comparator getComparator( int column )
  {
    // Port cells are strings, so plain string order would put "443" before "80"; NUMBER_COMPARATOR
    // parses them and puts 80 first.
    if (column == PORT_COL || column == WS_PORT_COL) {
      return NUMBER_COMPARATOR;
    } else if (column == INET_ADDR_COL) {
      return INET_ADDR_COMPARATOR;
    } else {
      return super.getComparator(column);
    }
  }

  private class MyTableModel extends javax.swing.table.AbstractTableModel
  {
    public MyTableModel()
    {
      _dataVector = new java.util.Vector();
    }

    public boolean contains(PlaceInfo pi)
    {
      return _dataVector.contains(pi);
    }

    public void addRow( PlaceInfo pi )
    {
      addRow(getRowCount(),pi);
    }

    public void addRow( int index, PlaceInfo pi )
    {
      // Each insert fires a one-row insertion event so that listeners, such as the table, see the
      // new row.
      _dataVector.add( index, pi );
      fireTableRowsInserted(index,index);
    }

    public void removeRow( int row )
    {
      checkRow( row );
      _dataVector.remove(row);
      fireTableRowsDeleted(row,row);
    }

    public PlaceInfo getRow( int row )
    {
      checkRow( row );
      return (PlaceInfo)_dataVector.get( row );
    }

    public int getColumnCount()
    {
      return COLUMN_COUNT;
    }

    public int getRowCount()
    {
      return _dataVector.size();
    }

    public void clear()
    {
      // Clearing an empty model fires nothing, which avoids an event with range 0 to -1; otherwise
      // one deletion event covers rows 0 to count-1.
      int rowCount = getRowCount();
      if( 0 < rowCount )
      {
        _dataVector.clear();
        fireTableRowsDeleted( 0, rowCount-1 );
      }
    }

    public Class getColumnClass( int col )
    {
      // always strings, to stop conversion problems.
      String s = new String();
      return s.getClass();
    }

    public Object getValueAt( int row, int col )
    {
      checkRow( row );
      checkCol( col );

      // Ports are turned into text with String.valueOf so every cell is a String, which matches
      // getColumnClass and the comparators. Unknown columns give null.
      PlaceInfo pi = (PlaceInfo)_dataVector.get(row);

      switch( col )
      {
        case STATUS_COL:
        {
          return pi.getStatus();
        }

        case NAME_COL:
        {
          return pi.getPlaceName();
        }

        case INET_ADDR_COL:
        {
          return pi.getInetHostName();
        }

        case PORT_COL:
        {
          return String.valueOf(pi.getPort());
        }

        case WS_PORT_COL:
        {
          return String.valueOf(pi.getWebServerPort());
        }

        default:
        {
          return null;
        }
      }
    }

    /**
     * Edits are discarded; AbstractTableModel's isCellEditable returns false by default, so the
     * table offers no editing.
     */
    public void setValueAt( Object aValue, int row, int col )
    {
    }

    private void checkRow( int row )
    {
      if( row < 0 && row >= getRowCount() )
      {
        throw new ArrayIndexOutOfBoundsException( "invalid row: " + row );
      }
    }

    private void checkCol( int col )
    {
      if( col < 0 && col >= getColumnCount() )
      {
        throw new ArrayIndexOutOfBoundsException( "invalid column: " + col );
      }
    }

    private java.util.Vector _dataVector;
  }
  
  private static class InetAddrComparator implements java.util.Comparator {

    @Override
    public int compare(Object o1, Object o2) {
      String inetAddr1 = (String)o1, inetAddr2 = (String)o2;
      if (!inetAddr1.equals(inetAddr2)) {
        if (inetAddr1.matches(REGEX_IP) & inetAddr2.matches(REGEX_IP)) {
          StringTokenizer stok1 = new StringTokenizer(inetAddr1,"."),
                          stok2 = new StringTokenizer(inetAddr2,".");
          while (stok1.hasMoreTokens() && stok2.hasMoreTokens()) {
            String octStr1 = stok1.nextToken(), octStr2 = stok2.nextToken();
            if (!octStr1.equals(octStr2)) {
              int oct1 = Integer.parseInt(octStr1),
                  oct2 = Integer.parseInt(octStr2);
              return oct1 - oct2;
            }
          }
        } else {
          // When only one value is an address, the address sorts before the host name. Two host
          // names fall through to string order.
          if (inetAddr1.matches(REGEX_IP)) {
            return -1;
          } else if (inetAddr2.matches(REGEX_IP)) {
            return 1;
          }
        }
      }
      return inetAddr1.compareTo(inetAddr2);
    }
  } // End of InetAddrComparator
  
  private static class NumberComparator implements java.util.Comparator {

    @Override
    public int compare(Object o1, Object o2) {
      // Two Strings are parsed and two Integers are unwrapped, and the result is their difference,
      // so 80 against 443 gives -363. A non-numeric String makes parseInt throw
      // NumberFormatException.
      int n1 = 0, n2 = 0;
      if (o1 instanceof String && o2 instanceof String) {
        n1 = Integer.parseInt((String)o1);
        n2 = Integer.parseInt((String)o2);
      } else if (o1 instanceof Integer && o2 instanceof Integer) {
        n1 = ((Integer)o1).intValue();
        n2 = ((Integer)o2).intValue();
      }
      return n1 - n2;
    }
  } // End of NumberComparator

  private MyTableModel _tm;
  
  private static final int COLUMN_COUNT = 5;
  public static final int STATUS_COL = 0;
  public static final int NAME_COL = 1;
  public static final int INET_ADDR_COL = 2;
  public static final int PORT_COL = 3;
  public static final int WS_PORT_COL = 4;
  
  public static final java.util.Comparator INET_ADDR_COMPARATOR = new InetAddrComparator();
  public static final java.util.Comparator NUMBER_COMPARATOR = new NumberComparator();
  /**
   * Matches one octet value: one or two digits, 100-199, 200-249 or 250-255.
   */
  public static final String REGEX_0_255 = "(\\d{1,2}|1\\d{2}|2[0-4]\\d|25[0-5])";
  public static final String REGEX_IP = "\\b"+REGEX_0_255+"(."+REGEX_0_255+"){3}\\b";
}
