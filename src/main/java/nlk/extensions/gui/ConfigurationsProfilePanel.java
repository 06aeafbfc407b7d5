/*
 * Builds a settings panel with two tables: one lists configurations, where exactly one row is
 * meant to be marked "on start", and one lists extensions, each with a check box. Each table's
 * model holds a cloned Vector of info objects, and every cell of a row returns that row's whole
 * object. Renderers and editors read and change those shared objects directly and then fire model
 * events to repaint. Selecting a configuration row updates the caption above the extensions table
 * and enables Remove only for user-created rows. Both lists are built in code at construction;
 * initializeValues does nothing and okSelected returns null.
 */
package nlk.extensions.gui;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.AbstractCellEditor;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import nlk.extensions.ConfigurationInfo;
import nlk.extensions.ExtensionInfo;
import nlk.profile.ProfilePanel;
import nlk.util.GeneralUtils;

public class ConfigurationsProfilePanel extends ProfilePanel
{
	private I18N _i18n;
	private JTextArea _txtDescription;
	private JTable _configsTable;
	private JScrollPane _configsTableScrollPane;
	private JTable _extensionsTable;
	private JScrollPane _extensionsTableScrollPane;
	private JLabel _lblExtensionsForConfig;
	private JButton _btnCreateNew;
	private JButton _btnRemove;
	private JButton _btnSelectAll;
	private JButton _btnSelectNone;

	/**
	 * The whole UI is built from here, so getAvailableConfigurations, getAvailableExtensions and
	 * getDescriptionText run inside the constructor; a subclass overriding them runs before its
	 * own field initializers.
	 */
	public ConfigurationsProfilePanel(I18N i18n)
	{
		super();

		_i18n = i18n;

		initComponents();
	}

	public void initializeValues(CoreDialog parent)
	{

	}

	public ModuleEvt okSelected(CoreDialog parent) throws Exception
	{
		return null;
	}

	/**
	 * The array length sets how many TableColumns setupConfigurationsTable creates. Index 0 is the
	 * radio column and index 1 the name column, which the renderer and editor tell apart by col.
	 */
	public String[] getConfigTableColNames()
	{
		return new String[] {"On Start", "Configuration Name"};
	}

	/**
	 * Returns a new Vector on each call. Only the second entry is user-created and flagged for
	 * start, so it is selected at first and is the only row whose name can be edited or that can
	 * be removed.
	 */
	public Vector getAvailableConfigurations()
	{
		Vector vAux = new Vector();

		vAux.add(new ConfigurationInfo("Full CmapTools"));
		ConfigurationInfo ci = new ConfigurationInfo("CmapTools Lite");
		ci.setUseOnStart(true);
		ci.setIsUserCreated(true);
		vAux.add(ci);
		vAux.add(new ConfigurationInfo("COE CmapTools"));

		return vAux;
	}

	public Vector getAvailableExtensions()
	{
		Vector vAux = new Vector();

		vAux.add(new ExtensionInfo("Argumentation", "The CmapTools client is free for use by anybody, whether its use is commercial or non-commercial. In particular, schools."));
		vAux.add(new ExtensionInfo("Collaboration", "Encouraged to download it and install it in as many computers as desired, and students and teachers may make copies of it."));
		vAux.add(new ExtensionInfo("Web Search", "Commercial companies that install their own CmapServer do need to get a separate license for a CmapTools client that will talk to."));
		vAux.add(new ExtensionInfo("Concept Suggester", "Their Cmaps to other Cmaps on servers, automatically create web pages of their concept maps on servers, edit their maps."));

		return vAux;
	}

	public String getDescriptionText()
	{
		return "This is where the description goes. The idea here is to describe what a configuration is. Should be more than this and it should also be translated to different languages.";
	}

	/**
	 * Picks a name not yet in the table by appending a counter. With "New Configuration" and "New
	 * Configuration (1)" present, the loop tries the base name, then "(1)", then "(2)", which is
	 * free. The names are collected once before the loop, and contains uses equals, so names that
	 * differ only in case count as distinct.
	 */
	private void createNewBtnAction()
	{
		ConfigsTableModel ctm = (ConfigsTableModel) _configsTable.getModel();
		String newConfString = "New Configuration";
		String newConfName = newConfString;

		Vector confNames = new Vector();
		ConfigurationInfo ci ;
		Enumeration en = ctm._data.elements();
		while(en.hasMoreElements())
		{
			ci = (ConfigurationInfo) en.nextElement();
			confNames.add(ci.getName());
		}

		int counter = 1;
		while(confNames.contains(newConfName))
		{
			newConfName = newConfString + " (" + counter++ + ")";
		}

		ci = new ConfigurationInfo(newConfName);
		ci.setIsUserCreated(true);
		ci.setUseOnStart(false);

		ctm._data.add(ci);
		// Fires the insert event so the table updates its row count and selection model before the
		// new last row is selected; selecting it runs the listener, which enables Remove because
		// the row is user-created.
		ctm.fireTableRowsInserted(ctm.getRowCount() - 1, ctm.getRowCount() - 1);

		int lastRowIndex = _configsTable.getRowCount() - 1;
		_configsTable.getSelectionModel().setSelectionInterval(lastRowIndex, lastRowIndex);

		Rectangle rect = _configsTable.getCellRect(lastRowIndex, 1, false);
		_configsTable.scrollRectToVisible(rect);
	}

	/**
	 * Reads the lowest selected index; Remove is enabled only while a user-created row is
	 * selected, so sel points at a real row. After the deletion the first row still flagged for
	 * start is found. If none is left, row 0 gets the flag. Example: rows A, B (flagged), C;
	 * removing B leaves A and C unflagged, so A is flagged and selected.
	 */
	private void removeBtnAction()
	{
		int sel = _configsTable.getSelectionModel().getMinSelectionIndex();
		ConfigsTableModel ctm = (ConfigsTableModel) _configsTable.getModel();
		ConfigurationInfo ci = (ConfigurationInfo) ctm._data.get(sel);

		int option = CoreOptionPane.showConfirmDialog(this,
								  "Are you sure you want to remove \"" + ci.getName() + "\"?");

		if (option == JOptionPane.YES_OPTION)
		{
			ctm._data.remove(sel);
			ctm.fireTableRowsDeleted(sel, sel);

			int row = -1;
			for(int i = 0 ; i < ctm.getRowCount() ; i++)
			{
				ci = (ConfigurationInfo) ctm.getValueAt(i, 0);
				if (ci.useOnStart())
				{
					row = i;
					break;
				}
			}

			if (row < 0)
			{
				row = 0;
				ci = (ConfigurationInfo) ctm.getValueAt(row, 0);
				ci.setUseOnStart(true);
				ctm.fireTableRowsUpdated(row, row);
			}

			if (row >= 0)
			{
				// Selecting the flagged row runs ConfigsTableSelectionListener, which resets the
				// caption and the Remove button for that row.
				_configsTable.getSelectionModel().setSelectionInterval(row, row);

				Rectangle rect = _configsTable.getCellRect(row, 0, false);
				_configsTable.scrollRectToVisible(rect);
			}
		}
	}

	/**
	 * Changes each ExtensionInfo directly in the backing Vector instead of going through
	 * setValueAt, so a single update event over rows 0 to count-1 repaints every check box.
	 */
	private void selectAllBtnAction()
	{
		ExtensionsTableModel etm = (ExtensionsTableModel) _extensionsTable.getModel();

		Enumeration e = etm._data.elements();
		while(e.hasMoreElements())
		{
			ExtensionInfo ei = (ExtensionInfo) e.nextElement();
			ei.setSelected(true);
		}

		etm.fireTableRowsUpdated(0, etm.getRowCount() - 1);
	}

	/**
	 * Same as selectAllBtnAction but clears every flag.
	 */
	private void selectNoneBtnAction()
	{
		ExtensionsTableModel etm = (ExtensionsTableModel) _extensionsTable.getModel();

		Enumeration e = etm._data.elements();
		while(e.hasMoreElements())
		{
			ExtensionInfo ei = (ExtensionInfo) e.nextElement();
			ei.setSelected(false);
		}

		etm.fireTableRowsUpdated(0, etm.getRowCount() - 1);
	}

	/**
	 * Lays out a GridBag: description in row 0 across two columns; configurations table in column
	 * 0 over rows 1-3, with Create New and Remove in column 1; caption in row 4; extensions table
	 * in column 0 over rows 5-7, with Select All and Select None in column 1. Weights of 0.25 and
	 * 0.75 give the extensions table three times the spare height of the configurations table.
	 */
	private void initComponents()
	{
		setBorder(new EmptyBorder(0, 13, 0, 13));
		GridBagConstraints gbc = new GridBagConstraints();

		// A wrapped, transparent, unfocusable text area, so the description reads like a
		// multi-line label.
		_txtDescription = new JTextArea(getDescriptionText());
		_txtDescription.setLineWrap(true);
		_txtDescription.setWrapStyleWord(true);
		_txtDescription.setOpaque(false);
		_txtDescription.setFocusable(false);
		_txtDescription.setFont(GeneralUtils.FONT_TAHOMA_11);

		_btnCreateNew = new JButton("Create New...");
		_btnCreateNew.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				createNewBtnAction();
			}
		});

		_btnRemove = new JButton("Remove");
		// Starts disabled. The initial selection made in setupConfigurationsTable fires the
		// selection listener, which enables it when the selected row is user-created.
		_btnRemove.setEnabled(false);
		_btnRemove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				removeBtnAction();
			}
		});

		_btnSelectAll = new JButton("Select All");
		_btnSelectAll.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				selectAllBtnAction();
			}
		});

		_btnSelectNone = new JButton("Select None");
		_btnSelectNone.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				selectNoneBtnAction();
			}
		});

		// Must exist before setupConfigurationsTable runs, because the initial selection there
		// fires the listener, which writes this label's text.
		_lblExtensionsForConfig = new JLabel();

		setupConfigurationsTable();
		_configsTableScrollPane = new JScrollPane(_configsTable);
		_configsTableScrollPane.setBorder(null);
		_configsTableScrollPane.setViewportBorder(null);
		// A width of 0 leaves the width to the layout; only the 80-pixel height takes effect as
		// the viewport's preferred height.
		_configsTableScrollPane.getViewport().setPreferredSize(new Dimension(0, 80));
		_configsTableScrollPane.getViewport().setBackground(Color.WHITE);

		_configsTableScrollPane.setColumnHeaderView(_configsTable.getTableHeader());

		setupExtensionsTable();
		_extensionsTableScrollPane = new JScrollPane(_extensionsTable);
		_extensionsTableScrollPane.setPreferredSize(new Dimension(400, 200));
		_extensionsTableScrollPane.setBorder(null);
		_extensionsTableScrollPane.setViewportBorder(null);
		_extensionsTableScrollPane.getViewport().setBackground(Color.WHITE);

		setLayout(new GridBagLayout());

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.weighty = 0.00;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 10, 0);

		add(_txtDescription, gbc);

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 0.25;
		gbc.gridwidth = 1;
		gbc.gridheight = 3;
		gbc.gridx = 0;
		gbc.gridy = 1;
		gbc.insets = new Insets(0, 0, 10, 0);

		add(_configsTableScrollPane, gbc);

		gbc = new GridBagConstraints();
		gbc.insets = new Insets(0, 10, 10, 0);
		gbc.anchor = GridBagConstraints.NORTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.gridy = 1;

		add(_btnCreateNew, gbc);
		gbc.gridy ++;
		add(_btnRemove, gbc);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.weightx = 1.0;
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 4;
		gbc.insets = new Insets(10, 0, 10, 10);

		add(_lblExtensionsForConfig, gbc);

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 0.75;
		gbc.gridwidth = 1;
		gbc.gridheight = 3;
		gbc.gridx = 0;
		gbc.gridy = 5;
		gbc.insets = new Insets(0, 0, 0, 0);

		add(_extensionsTableScrollPane, gbc);

		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.SOUTH;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0.0;
		// Select All takes all the spare vertical weight in column 1 and anchors to the bottom of
		// its cell. This pushes both buttons down beside the lower end of the extensions table.
		// Select None then resets weighty to 0.
		gbc.weighty = 1.0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.gridy = 5;
		gbc.insets = new Insets(0, 10, 10, 0);

		add(_btnSelectAll, gbc);
		gbc.gridy ++;
		gbc.insets = new Insets(0, 10, 0, 0);
		gbc.weighty = 0.0;
		add(_btnSelectNone, gbc);
	}

	/**
	 * Replaces the column model that JTable creates by default with columns built from
	 * getConfigTableColNames; column i reads model index i. Both columns share one renderer. The
	 * radio column starts editing on one click and the name column on two. Single selection is set
	 * before the loop marks rows flagged for start, so if several rows are flagged, the last one
	 * stays selected.
	 */
	private void setupConfigurationsTable()
	{
		TableModel tm = new ConfigsTableModel(getAvailableConfigurations());
		_configsTable = new JTable(tm);

		_configsTable.getSelectionModel().addListSelectionListener(new ConfigsTableSelectionListener(_configsTable));

		TableCellRenderer tcr = new ConfigsTableCellRenderer();

		DefaultTableColumnModel tcm = new DefaultTableColumnModel();
		String[] colNames = getConfigTableColNames();

		TableColumn tableCol;
		for(int i = 0 ; i < colNames.length ; i++)
		{
			tableCol = new TableColumn(i);
			tableCol.setHeaderValue(colNames[i]);
			tableCol.setCellRenderer(tcr);

			tcm.addColumn(tableCol);
		}
		_configsTable.setColumnModel(tcm);

		TableColumn tc = tcm.getColumn(0);
		tc.setMaxWidth(60);
		tc.setCellEditor(new ConfigsTableCellEditor(1));

		tc = tcm.getColumn(1);
		tc.setCellEditor(new ConfigsTableCellEditor(2));

		_configsTable.setRowHeight(18);
		_configsTable.setBorder(null);
		_configsTable.setShowGrid(false);
		_configsTable.getTableHeader().setReorderingAllowed(false);
		_configsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		int rowCount = tm.getRowCount();
		for(int row = 0 ; row < rowCount ; row++)
		{
			ConfigurationInfo ci = (ConfigurationInfo) tm.getValueAt(row, 0);
			if (ci.useOnStart())
			{
				_configsTable.getSelectionModel().setSelectionInterval(row, row);
			}
		}
	}

	/**
	 * Uses one headerless column with no row or column selection. The renderer sets each row's
	 * height from its panel, so descriptions of different lengths get rows of different heights.
	 */
	private void setupExtensionsTable()
	{
		TableModel tm = new ExtensionsTableModel(getAvailableExtensions());
		_extensionsTable = new JTable(tm);
		_extensionsTable.setTableHeader(null);

		DefaultTableColumnModel tcm = new DefaultTableColumnModel();

		TableColumn tc = new TableColumn(0);
		tc.setHeaderValue(null);
		tc.setCellRenderer(new ExtensionsTableCellRenderer());
		tc.setCellEditor(new ExtensionsTableCellEditor());
		tcm.addColumn(tc);

		_extensionsTable.setColumnModel(tcm);
		_extensionsTable.setBorder(null);
		_extensionsTable.setShowGrid(false);
		_extensionsTable.setRowSelectionAllowed(false);
		_extensionsTable.setColumnSelectionAllowed(false);
	}

	/**
	 * Clones the caller's Vector, so adding or removing rows leaves the caller's Vector unchanged;
	 * Vector.clone is shallow, so the ConfigurationInfo objects are still shared.
	 */
	class ConfigsTableModel extends AbstractTableModel
	{
		public ConfigsTableModel(Vector vData)
		{
			_data = (Vector) vData.clone();
		}

		public int getRowCount()
		{
			return _data.size();
		}

		public int getColumnCount()
		{
			return 2;
		}

		public Object getValueAt(int row, int column)
		{
			return _data.get(row);
		}

		/**
		 * The name column is editable only for user-created rows; the radio column is always
		 * editable.
		 */
		public boolean isCellEditable(int row, int column)
		{
			if (column == 1)
			{
				ConfigurationInfo ci = (ConfigurationInfo) _data.get(row);
				return ci.isUserCreated();
			}

			return true;
		}

		/**
		 * The editors return the same object they changed, so this stores a row's own object back
		 * in place; the column index is ignored.
		 */
		public void setValueAt(Object aValue,
							   int rowIndex,
							   int columnIndex)
		{
			_data.setElementAt(aValue, rowIndex);
		}

		private Vector _data = null;
	}

	class ConfigsTableSelectionListener implements ListSelectionListener
	{
		private JTable _table;

		public ConfigsTableSelectionListener(JTable table)
		{
			_table = table;
		}

		/**
		 * Intermediate events sent while the selection is still changing are ignored; with single
		 * selection, the minimum index is the one selected row.
		 */
		public void valueChanged(ListSelectionEvent evt)
		{
			if (evt.getValueIsAdjusting())
			{
				return;
			}

			ListSelectionModel lsm = (ListSelectionModel)evt.getSource();

			if (lsm.isSelectionEmpty())
			{
				// The caption keeps its last text when nothing is selected.
				_btnRemove.setEnabled(false);
			}
			else
			{
				int selectedRow = lsm.getMinSelectionIndex();

				ConfigsTableModel ctm = (ConfigsTableModel) _table.getModel();

				ConfigurationInfo ci = (ConfigurationInfo) ctm._data.get(selectedRow);
				_lblExtensionsForConfig.setText("Select the Extensions for \"" + ci.getName() + "\":");

				_btnRemove.setEnabled(ci.isUserCreated());
			}
		}
	}

	/**
	 * One radio button and one label are reused for every cell. The superclass call is made only
	 * to get the default font and colors for this cell's state.
	 */
	class ConfigsTableCellRenderer extends DefaultTableCellRenderer
	{
		JLabel _lblName;
		JRadioButton _rbOnStart;

		public ConfigsTableCellRenderer()
		{
			_rbOnStart = new JRadioButton();
			_rbOnStart.setHorizontalAlignment(CENTER);

			_lblName = new JLabel();
			_lblName.setOpaque(true);
		}

		public Component getTableCellRendererComponent(JTable table,
							   Object value,
							   boolean isSel,
							   boolean hasFocus,
							   int row,
							   int col)
		{
			Component c = super.getTableCellRendererComponent(table, value, isSel, hasFocus, row, col);

			ConfigurationInfo ci = (ConfigurationInfo) value;

			if (col == 0) //ON START
			{
				_rbOnStart.setSelected(ci.useOnStart());
				_rbOnStart.setBackground(c.getBackground());
				return _rbOnStart;
			}

			_lblName.setText(ci.getName());
			_lblName.setFont(c.getFont());

			// The tooltip is cleared on each call because the one label serves every row;
			// otherwise a built-in row could show the hint left by a user-created row.
			_lblName.setToolTipText("");
			if (ci.useOnStart())
			{
				_lblName.setFont(c.getFont().deriveFont(Font.BOLD));
			}

			if (!ci.isUserCreated())
			{
				// The style is ORed with ITALIC, so a built-in row flagged for start shows bold
				// italic.
				int style = _lblName.getFont().getStyle() | Font.ITALIC;
				_lblName.setFont(_lblName.getFont().deriveFont(style));
			}
			else
			{
				_lblName.setToolTipText("Double-click to edit");
			}

			if (isSel)
			{
				_lblName.setBackground(table.getSelectionBackground());
				_lblName.setForeground(table.getSelectionForeground());
			}
			else
			{
				_lblName.setBackground(c.getBackground());
				_lblName.setForeground(c.getForeground());
			}

			return _lblName;
		}
	}

	/**
	 * One instance serves each configurations column; numClicks is the click count that starts
	 * editing.
	 */
	class ConfigsTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
	{
		ConfigurationInfo _currentConfigurationInfo;
		JTextField _tfName;
		JRadioButton _rbOnStart;
		int _numClicks = 1;

		public ConfigsTableCellEditor(int numClicks)
		{
			super();

			_numClicks = numClicks;
			_tfName = new JTextField();
			_rbOnStart = new JRadioButton();
			_rbOnStart.setHorizontalAlignment(SwingConstants.CENTER);
			_rbOnStart.setOpaque(false);

			_rbOnStart.addActionListener(this);

			ButtonGroup bg = new ButtonGroup();
			bg.add(_rbOnStart);
		}

		/**
		 * Stores the trimmed text field value as the name; blank text keeps the old name. Returns
		 * the same object, which the table passes to ConfigsTableModel.setValueAt.
		 */
		public Object getCellEditorValue()
		{
			if (!"".equals(_tfName.getText().trim()))
			{
				_currentConfigurationInfo.setName(_tfName.getText().trim());
			}

			return _currentConfigurationInfo;
		}

		public Component getTableCellEditorComponent(JTable table,
							   Object value,
							   boolean isSelected,
							   int row,
							   int col)
		{
			_currentConfigurationInfo = (ConfigurationInfo) value;

			if (col == 0)
			{
				_rbOnStart.setSelected(_currentConfigurationInfo.useOnStart());
				return _rbOnStart;
			}

			_tfName.setText(_currentConfigurationInfo.getName());
			return _tfName;
		}

		/**
		 * The click count must match exactly, so the name column opens on the second click of a
		 * double-click. Non-mouse events, keystrokes included, never start editing.
		 */
		public boolean isCellEditable(EventObject evt)
		{
			if (evt instanceof MouseEvent)
			{
				return ((MouseEvent)evt).getClickCount() == _numClicks;
			}
			return false;
		}

		/**
		 * Walks every row, comparing by identity: the edited row takes the radio button's state
		 * and every other flagged row is cleared, so at most one row keeps the flag. Stopping the
		 * edit then commits the value through getCellEditorValue.
		 */
		public void actionPerformed(ActionEvent ae)
		{
			if (ae.getSource() instanceof JRadioButton)
			{
				JRadioButton rb = (JRadioButton) ae.getSource();
				ConfigsTableModel ctm = (ConfigsTableModel) _configsTable.getModel();
				int rowCount = ctm.getRowCount();
				for(int row = 0; row < rowCount; row++)
				{
					ConfigurationInfo ci = (ConfigurationInfo) ctm.getValueAt(row, 0);
					if (ci == _currentConfigurationInfo)
					{
						_currentConfigurationInfo.setUseOnStart(rb.isSelected());
						ctm.fireTableRowsUpdated(row, row);
					}
					else if (ci.useOnStart())
					{
						ci.setUseOnStart(false);
						ctm.fireTableRowsUpdated(row, row);
					}
				}

				fireEditingStopped();
			}
		}
	}

	/**
	 * A check box on the left spans two rows, with a bold name above an italic wrapped description
	 * on the right; both the renderer and the editor of the extensions table use this panel.
	 */
	class ExtensionPanel extends JPanel
	{
		private JLabel _lblExtName;
		private JTextArea _txtExtDescr;
		private JCheckBox _cbExtSelected;

		public ExtensionPanel()
		{
			super();

			setOpaque(false);
			setBorder(new EmptyBorder(5, 5, 5, 5));

			_cbExtSelected = new JCheckBox();
			_cbExtSelected.setOpaque(false);
			_cbExtSelected.setVerticalAlignment(SwingConstants.TOP);

			_lblExtName = new JLabel();
			_lblExtName.setFont(_lblExtName.getFont().deriveFont(Font.BOLD));
			_txtExtDescr = new JTextArea();
			_txtExtDescr.setLineWrap(true);
			_txtExtDescr.setWrapStyleWord(true);
			_txtExtDescr.setFocusable(false);
			_txtExtDescr.setOpaque(false);
			_txtExtDescr.setFont(GeneralUtils.FONT_TAHOMA_11.deriveFont(Font.ITALIC));

			setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();

			gbc.fill = GridBagConstraints.NONE;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.weightx = 0.0;
			gbc.weighty = 1.0;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.gridheight = 2;
			gbc.insets = new Insets(8, 4, 4, 8);

			add(_cbExtSelected, gbc);

			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			gbc.gridx = 1;
			gbc.gridy = 0;
			gbc.insets = new Insets(10, 0, 0, 10);

			add(_lblExtName, gbc);

			gbc = new GridBagConstraints();
			gbc.fill = GridBagConstraints.BOTH;
			gbc.anchor = GridBagConstraints.NORTH;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridx = 1;
			gbc.gridy = 1;
			gbc.insets = new Insets(5, 0, 0, 5);

			add(_txtExtDescr, gbc);
		}

		/**
		 * Overrides Component.setName, so calling it sets the label text rather than the
		 * component's name property.
		 */
		public void setName(String text)
		{
			_lblExtName.setText(text);
		}

		public void setDescription(String text)
		{
			_txtExtDescr.setText(text);
		}

		public void setSelected(boolean b)
		{
			_cbExtSelected.setSelected(b);
		}

		public boolean isSelected()
		{
			return _cbExtSelected.isSelected();
		}

		public void addActionListener(ActionListener l)
		{
			_cbExtSelected.addActionListener(l);
		}
	}

	class ExtensionsTableCellRenderer extends DefaultTableCellRenderer
	{
		ExtensionPanel _extensionPanel;

		public ExtensionsTableCellRenderer()
		{
			super();

			_extensionPanel = new ExtensionPanel();
		}

		public Component getTableCellRendererComponent(JTable table,
							   Object value,
							   boolean isSel,
							   boolean hasFocus,
							   int row,
							   int col)
		{

			ExtensionInfo extInfo = (ExtensionInfo) value;

			_extensionPanel.setName(extInfo.getName());
			_extensionPanel.setDescription(extInfo.getDescription());
			_extensionPanel.setSelected(extInfo.isSelected());

			// Row height is the panel's preferred height, but not less than the table's default
			// row height. It is changed only when it differs, because each change makes the table
			// lay out and repaint again, which would call this renderer again.
			int h = _extensionPanel.getPreferredSize().height;
			h = Math.max(table.getRowHeight(), h);
			if (table.getRowHeight(row) != h)
			{
				table.setRowHeight(row, h);
			}

			return _extensionPanel;
		}
	}

	/**
	 * isCellEditable is not overridden, so any event can start editing. Clicking the check box
	 * writes the state into the current ExtensionInfo and stops editing right away.
	 */
	class ExtensionsTableCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
	{
		ExtensionPanel _extensionPanel = null;
		ExtensionInfo _currentExtensionInfo = null;

		public ExtensionsTableCellEditor()
		{
			super();

			_extensionPanel = new ExtensionPanel();
			_extensionPanel.addActionListener(this);
		}

		public Object getCellEditorValue()
		{
			return _currentExtensionInfo;
		}

		public Component getTableCellEditorComponent(JTable table,
		                       Object value,
		                       boolean isSelected,
		                       int row,
		                       int col)
		{
			_currentExtensionInfo = (ExtensionInfo) value;

			_extensionPanel.setName(_currentExtensionInfo.getName());
			_extensionPanel.setDescription(_currentExtensionInfo.getDescription());
			_extensionPanel.setSelected(_currentExtensionInfo.isSelected());

			return _extensionPanel;
		}

		public void actionPerformed(ActionEvent ae)
		{
			if (ae.getSource() instanceof JCheckBox)
			{
				JCheckBox cb = (JCheckBox) ae.getSource();
				_currentExtensionInfo.setSelected(cb.isSelected());

				fireEditingStopped();
			}
		}
	}

	/**
	 * Same scheme as ConfigsTableModel with a single column: the row's ExtensionInfo is the value,
	 * and the Vector is cloned shallowly from the caller's.
	 */
	class ExtensionsTableModel extends AbstractTableModel
	{
		public ExtensionsTableModel(Vector vData)
		{
			_data = (Vector) vData.clone();
		}

		public int getRowCount()
		{
			return _data.size();
		}

		public int getColumnCount()
		{
			return 1;
		}

		public Object getValueAt(int row, int column)
		{
			return _data.get(row);
		}

		public boolean isCellEditable(int row, int column)
		{
			return true;
		}

		public void setValueAt(Object aValue,
							   int rowIndex,
							   int columnIndex)
		{
			_data.setElementAt(aValue, rowIndex);
		}

		private Vector _data = null;
	}
}
