/*
 * Builds a read-only Swing table that lists resource versions, one row per ResourceIdentity passed
 * in, with icon, name, modification date and author columns. The constructor fills a private
 * DefaultTableModel subclass that keeps its rows in its own Vector and derives every cell from
 * each identity's resource info. It then names the columns with localized strings and gives each
 * column a renderer that centers icons and pads text. Callers place the component from
 * getTableComponent in their UI and read the chosen row back through getSelectedItem.
 */
package nlk.audit;

import core.base.CoreDialog;
import core.util.I18N;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Date;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nlk.base.ObjectId;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.ResourceIdentity;

public class ResourceVersionsTable {

	// This table displays resources identifications in a tabular format.
	// It constructs and uses an internal JTable called _table.
	//
	public ResourceVersionsTable(Vector originalItems, ObjectId dstServerId, CoreDialog parentDlg) {
		_parentDlg = parentDlg;

		// get our file strings
		//
		_i18N = new I18N("nlk.audit.encodings.AuditMod");

		// setup our table model
		//
		_tableModel = new MyTableModel();
		// A null list leaves the table empty; every element must be a ResourceIdentity or the cast
		// throws ClassCastException.
		if (originalItems != null) {
			for (int i=0;i<originalItems.size();i++) {
				_tableModel.addIdentity((ResourceIdentity)originalItems.elementAt(i));
			}
		}

		// Setup based on the table base
		//
		_table = new JTable(_tableModel);
		_table.setRowHeight(_table.getRowHeight()*2);

		_table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_table.setCellSelectionEnabled(false);
		_table.setRowSelectionAllowed(true);
		_table.setColumnSelectionAllowed(false);
		_table.getTableHeader().setReorderingAllowed(false);
		_table.getTableHeader().setPreferredSize(new Dimension(650, 25));

		// build our identifier list
		//
		java.util.Vector columnIdentifiers = new java.util.Vector();
		// Headers go in model column order (icon, name, date, author) and must stay in step with
		// the column indexes used in getValueAt.
		columnIdentifiers.addElement("");
		columnIdentifiers.addElement(_i18N.getString("resourceName"));
		columnIdentifiers.addElement(_i18N.getString("versionDate"));
		columnIdentifiers.addElement(_i18N.getString("userId"));
		_tableModel.setColumnIdentifiers(columnIdentifiers);

		// Use a renderer
		//
		TableColumn tc = _table.getColumn("");
		tc.setCellRenderer(new MyTableCellRenderer());
		tc.setHeaderValue("");
		tc.setPreferredWidth(50);

		tc = _table.getColumn(_i18N.getString("resourceName"));
		tc.setCellRenderer(new MyTableCellRenderer());
		tc.setHeaderValue(_i18N.getString("resourceName"));
		tc.setPreferredWidth(200);

		tc = _table.getColumn(_i18N.getString("versionDate"));
		tc.setCellRenderer(new MyTableCellRenderer());
		tc.setHeaderValue(_i18N.getString("versionDate"));
		tc.setPreferredWidth(200);

		tc = _table.getColumn(_i18N.getString("userId"));
		tc.setCellRenderer(new MyTableCellRenderer());
		tc.setHeaderValue(_i18N.getString("userId"));
		tc.setPreferredWidth(200);

	}

	// public methods
	//
	//
    public ResourceIdentity getSelectedItem() {
		int row = _table.getSelectedRow();

		// getSelectedRow gives -1 when no row is selected, which is returned as null.
		if (row < 0) {
			return null;
		}

		return _tableModel.getIdentityForRow(row);
	}

	public JTable getTableComponent() {
		return _table;
	}


	// private datatypes
	//
	private class MyTableModel extends DefaultTableModel {
		/**
		 * Rows are not kept in the superclass data vector but in _identities, which the overridden
		 * getRowCount and getValueAt read.
		 */
		MyTableModel() {
		}

		public int getRowCount() {
			// Java runs the _identities initializer only after the superclass constructor returns,
			// so any earlier call sees null and reports zero rows.
			if (_identities == null) {
				return 0;
			}
    	    return _identities.size();
    	}

    	public int getColumnCount() {
			// Four matches the headers set in the outer constructor.
			final int COLUMN_COUNT = 4;
    	    return COLUMN_COUNT;
    	}

    	public boolean isCellEditable(int row, int column) {
			return false;
		}

    	public Object getValueAt(int row, int column) {
			final int ICON_COLUMN = 0; 		// icon in column
			final int NAME_COLUMN = 1; 		// name in column
			final int DATE_COLUMN = 2; 		// date in column
			final int USERID_COLUMN = 3; 	// userid in column

    		ResourceIdentity identity = (ResourceIdentity)_identities.elementAt(row);

    		// An identity without resource info shows the text "error" in every column, the icon
    		// column included.
    		if (identity._resourceInfo == null) {
				return "error";
			}

			// These are the specific values we have to return, NOT the column headers!
			//
			if (column == ICON_COLUMN) {
				return IconMapper.getAssociatedIcon(identity._resourceInfo.getResourceMIMETypeRef());
			}
			else
			if (column == NAME_COLUMN) {
				// return the name of the version inside
				//
				String versResName = identity._resourceInfo.getResourceName();
				// For "/docs/a.txt,v", ",v" is at index 11 and substring(1, 11) gives
				// "docs/a.txt"; a name without ",v", or starting with it, is kept whole.
				int versLoc = versResName.indexOf(",v");
				if (versLoc > 0) {
					versResName = versResName.substring(1, versLoc);
				}
				return versResName;
			}
            else
            if (column == DATE_COLUMN) {
				// Date.toString formats in the JVM's default time zone with a fixed, non-localized
				// pattern.
				Date d = new Date(identity._resourceInfo.getTimeResourceModifiedRef().getTime());
				return d.toString();
			}
            else
            if (column == USERID_COLUMN) {
               	return identity._resourceInfo.getResourceAuthor();
			}

            // A column index outside 0 to 3 yields null.
            return null;
    	}

		public ResourceIdentity getIdentityForRow(int row) {
			return (ResourceIdentity)_identities.elementAt(row);
		}

		public void addIdentity(ResourceIdentity identity) {
			// Every change fires a full data-changed event, so the JTable redraws all rows; the
			// constructor fires one event per item added.
			_identities.addElement(identity);
			fireTableDataChanged();
		}

		public Vector getIdentities() {
			return _identities;
		}

		public void removeIdentity(ResourceIdentity identity) {
			// removeElement matches with equals and removes only the first match.
			_identities.removeElement(identity);
			fireTableDataChanged();
		}

		public int getIndexOfIdentity(ResourceIdentity identity) {
			return _identities.indexOf(identity);
		}

		public void setIdentityAt(ResourceIdentity identity, int index) {
			_identities.setElementAt(identity, index);
			fireTableDataChanged();
		}


    	private Vector _identities = new Vector();
 	}

	// Simple cell renderer
	//
	private class MyTableCellRenderer extends DefaultTableCellRenderer
	{
	  public Component getTableCellRendererComponent(JTable table,
                  Object value, boolean isSelected, boolean isFocused,
                  int row, int column)
      {
      // Focus is passed as false, so a focused cell is drawn without the focus border.
      Component component = super.getTableCellRendererComponent(table, value,
      isSelected, false, row, column);

      // An icon cell keeps the default border; the string and label branches replace it with
      // padding.
      if ( value instanceof Icon )
      {
        ( (JLabel)component ).setText("");
        ( (JLabel)component ).setIcon((Icon)value);
        ( (JLabel)component ).setHorizontalAlignment(SwingConstants.CENTER);
        return component;
      }
      else
      if ( value instanceof String )
      {
        ( (JLabel)component ).setIcon(null);
        ( (JLabel)component ).setText((String)value);
        ( (JLabel)component ).setBorder(new EmptyBorder(4, 6, 2, 4));
      }
      else
      if ( value instanceof JLabel )
      {
        // A JLabel value has its icon and text copied onto the renderer's own label.
        JLabel label = (JLabel)value;
        ( (JLabel)component ).setIcon(label.getIcon());
        ( (JLabel)component ).setText(label.getText());
        ( (JLabel)component ).setBorder(new EmptyBorder(4, 6, 2, 4));
      }
      return component;
  }
}

	// members
	//
	CoreDialog 			_parentDlg       		= null;
	MyTableModel     	_tableModel         	= null;
	JTable 				_table 					= null;

	/**
	 * Loaded once in the constructor; the same instance supplies the header lookups.
	 */
	I18N    			_i18N  					= null;
}
