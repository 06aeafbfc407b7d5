/*
 * Single-selection Swing table that lists places with a status icon, name, address, port and web
 * server port, backed by a sortable PlacesTableModel. The constructor loads the status icons,
 * builds its own column model and header, and sizes each column from its header text. addRow
 * rejects places already present and puts private places at the top. The selection helpers combine
 * getSelectedRow with the model's row accessors. StatusTableCellRenderer turns status strings into
 * icons and tooltips.
 */
package nlk.placeManager.gui;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;

import nlk.placeManager.PlaceInfo;

public class PlacesTable
  extends JTable
{
  public static final int TABLE_HEIGHT = 125,
                          TABLE_WIDTH = 375;
  /**
   * Model column indexes used by the columns built below; values 0 to 4 match PlacesTableModel's
   * STATUS_COL through WS_PORT_COL.
   */
  public static final int STATUS_FLD              = 0,
                          NAME_FLD                = 1,
                          INTERNET_ADDR_FLD       = 2,
                          PORT_FLD                = 3,
                          WS_PORT_FLD             = 4,
                          TYPE_FLD                = 5;

  public PlacesTable(core.base.Module module,
                     String placesType,
                     String placeNameTitle)
  {
    _placesType = placesType;
    _i18n = new core.util.I18N("nlk.placeManager.encodings.PlacesProfilePanel");

    _tableModel = new PlacesTableModel();
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // Get handles to the images used for status representation on table
    //
    _upPlaceIcon = null;
    _downPlaceIcon = null;
    _haventTriedPlaceIcon = null;

    // The icons load in order inside one try, so a failure leaves that icon and every later one
    // null. The stack trace is printed and the table is still built, and a null icon simply draws
    // no image.
    try
    {
      _upPlaceIcon = core.util.ImageLoader.getImageAsImageIcon( module, "upPlace.gif" );
      _downPlaceIcon = core.util.ImageLoader.getImageAsImageIcon( module, "downPlace.gif" );
      _haventTriedPlaceIcon = core.util.ImageLoader.getImageAsImageIcon( module, "haventTriedPlace.gif" );
      _unknownPlaceIcon = core.util.ImageLoader.getImageAsImageIcon( module, "unknownPlace.gif" );
      _tryingPlaceIcon = core.util.ImageLoader.getImageAsImageIcon( module, "tryingPlace.gif" );
    }catch(Exception xcp)
    {
      xcp.printStackTrace();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Set up the table
    //
    setShowHorizontalLines(false);
    setShowVerticalLines(false);
    setBorder(null);
    setBackground(java.awt.Color.WHITE);

    setModel( _tableModel );
    setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // A fresh column model replaces the one derived from the table model, so only the columns
    // added below are shown, each with its own header and widths. The header is built on the same
    // column model, and column dragging is turned off.
    javax.swing.table.DefaultTableColumnModel dtcm = new javax.swing.table.DefaultTableColumnModel();
    JTableHeader tableHeader = new JTableHeader(dtcm);
    tableHeader.setReorderingAllowed( false );
    setTableHeader( tableHeader );
    _tableModel.setTableHeader(tableHeader);

    //
    // Status column
    javax.swing.table.TableColumn statusTblClm = new javax.swing.table.TableColumn();
    // Status is drawn as an icon only, in a fixed column at most 50 pixels wide.
    statusTblClm.setCellRenderer( new StatusTableCellRenderer() );
    statusTblClm.setHeaderValue( _i18n.getString("statusTblClm") );
    statusTblClm.setModelIndex( STATUS_FLD );
    statusTblClm.setMaxWidth( 50 );
    statusTblClm.setResizable( false );
    dtcm.addColumn(statusTblClm);


    //
    // Place name column
    javax.swing.table.TableColumn nameTblClm = new javax.swing.table.TableColumn();
    // The name column's title comes from the caller rather than the resource bundle, so each table
    // instance can label it differently.
    nameTblClm.setHeaderValue( placeNameTitle );
    nameTblClm.setModelIndex( NAME_FLD );
    dtcm.addColumn(nameTblClm);

    //
    // Internet address column
    javax.swing.table.TableColumn addressTblClm = new javax.swing.table.TableColumn();
    addressTblClm.setHeaderValue( _i18n.getString("addressTblClm") );
    addressTblClm.setModelIndex( INTERNET_ADDR_FLD );
    dtcm.addColumn(addressTblClm);

    //
    // Port column
    javax.swing.table.TableColumn portTblClm = new javax.swing.table.TableColumn();
    portTblClm.setHeaderValue( _i18n.getString("portTblClm") );
    portTblClm.setModelIndex( PORT_FLD );
    portTblClm.setMaxWidth( 60 );
    portTblClm.setResizable( false );
    dtcm.addColumn(portTblClm);

    // Web server port column
    javax.swing.table.TableColumn wsPortTblClm = new javax.swing.table.TableColumn();
    wsPortTblClm.setHeaderValue( _i18n.getString("wsPortTblClm") );
    wsPortTblClm.setModelIndex( WS_PORT_FLD );
    wsPortTblClm.setMaxWidth( 110 );
    wsPortTblClm.setResizable( false );
    dtcm.addColumn(wsPortTblClm);
    
    setColumnModel( dtcm );
    getColumnModel().setColumnSelectionAllowed(false);
    setRowSelectionAllowed(true);
    setRowHeight( 18 );

    //
    // size the columns
    java.awt.FontMetrics fm = getFontMetrics( getFont() );
    // Each column's minimum width is the pixel width of its header text in the table font plus 25;
    // a title measuring 40 pixels gives a minimum of 65. The cast assumes every header value is a
    // String.
    for( int i = 0; i < dtcm.getColumnCount(); i++)
    {
      javax.swing.table.TableColumn tc = dtcm.getColumn( i );
      String              title = (String)tc.getHeaderValue();
      int                 width = javax.swing.SwingUtilities.computeStringWidth( fm, title );
      tc.setMinWidth( width + 25 );

    }
  }

  public boolean addRow( PlaceInfo pi )
  {
    // Duplicates are found through the model's contains, which uses PlaceInfo equality; a
    // duplicate is not added and false is returned.
    if (_tableModel.contains(pi))
    {
      return false;
    }else
    {
      // Private places are inserted at index 0 and others are appended at the current row count.
      // These indexes go straight to the inner model, without the modelIndex mapping used by
      // deletes and lookups.
      if (pi.isPrivate())
      {
        _tableModel.addRow(0,pi);
      }else
      {
        _tableModel.addRow(pi);
      }
      return true;
    }
  }

  public void deleteRow( int row )
  {
    _tableModel.removeRow(row);
  }
  
  public void deleteSelectedRow()
  {
    deleteRow(getSelectedRow());
  }
  
  public PlaceInfo getRowValue(int row)
  {
    // A negative row, such as the -1 that getSelectedRow returns when nothing is selected, yields
    // null without reaching the model.
    if (row >= 0)
    {
      return _tableModel.getRow(row);
    }else
    {
      return null;
    }
  }
  
  public PlaceInfo getSelectedRowValue() 
  {
    return getRowValue(getSelectedRow());
  }
  
  public void setSelectedRowValue(PlaceInfo pi)
  {
    // Replaces the selected place by deleting it and inserting the new value at the same index, so
    // its position is kept. The index is read before the delete runs.
    int selectedRow = getSelectedRow();
    deleteSelectedRow();
    _tableModel.addRow(selectedRow,pi);
  }

  public void clear()
  {
    _tableModel.clear();
  }
  
  public String getPlacesType() {
    return _placesType;
  }    


  class StatusTableCellRenderer
    extends javax.swing.table.DefaultTableCellRenderer
  {
    /**
     * Calls super first to get the selection colours and border, then clears the text so only the
     * icon shows, centred. The value must be a String. Each known status string picks an icon and
     * a localized tooltip, and any other string sets neither.
     */
    public Component getTableCellRendererComponent(JTable table,
                                                  Object value,
                                                  boolean isSelected,
                                                  boolean hasFocus,
                                                  int row,
                                                  int column)
    {
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      setText(null);
      setHorizontalAlignment(SwingConstants.CENTER);
      String str = (String)value;
      if (str.equals("up"))
      {
        setIcon(_upPlaceIcon);
        setToolTipText(_i18n.getString("upStatus"));
      }else if (str.equals("down"))
      {
        setIcon(_downPlaceIcon);
        setToolTipText(_i18n.getString("downStatus"));
      }else if (str.equals("trying"))
      {
        setIcon(_tryingPlaceIcon);
        setToolTipText(_i18n.getString("tryingStatus"));
      }else if (str.equals("havent_tried"))
      {
        setIcon(_haventTriedPlaceIcon);
        setToolTipText(_i18n.getString("havent_triedStatus"));
      }else if (str.equals("unknown"))
      {
        setIcon(_unknownPlaceIcon);
        setToolTipText(_i18n.getString("unknownStatus"));        
      }
      
      return this;
    }    
  }

  private String _placesType;
  private core.util.I18N _i18n;
  private PlacesTableModel _tableModel;

  //
  // These are images used for the table
  //
  private ImageIcon      _upPlaceIcon;
  private ImageIcon      _downPlaceIcon;
  private ImageIcon      _tryingPlaceIcon;
  private ImageIcon      _unknownPlaceIcon;
  private ImageIcon      _haventTriedPlaceIcon;  

}
