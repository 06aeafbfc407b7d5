/*
 * Shows a dialog listing a resource's publish locations in a two-column table (location and
 * last-published time), lets the user add and remove locations, and reports whether Publish or
 * Close ended it. Add opens a modal DestinationFolderDlg. Once a folder is chosen, a worker thread
 * resolves the folder and its path and builds a new PublishInfo, then hands the table update back
 * to the event thread. The table model works on its own copy of the caller's Vector, so edits are
 * seen through getPublishInfos and getSelectedPublishInfos. Callers construct the dialog, call
 * showDlg, then read those accessors.
 */
package nlk.folderBrowser;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import nlk.base.ExtDate;
import nlk.base.ExtHashtable;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;
import nlk.util.resourceChoosers.FolderEntry;
import nlk.util.resourceChoosers.ResourceChooser;
import nlk.util.resourceChoosers.ViewEntry;

//--------------------------------------------------------------------------------------------------
/**
	Dialog for displaying the list of PublishedResources and allowing the user to add and remove some
*/

public class PublishDlg extends CoreDialog
{
///////////////////
// public constants
///////////////////

	// Values returned by showDlg()
	public static final int	PUBLISH_SELECTED = 1;
	/**
	 * _selection starts at this value, and only the Publish and Close buttons change it.
	 */
	public static final int	CLOSE_SELECTED = 0;


//////////
// methods
//////////

	// ---------------------------------------------------------------------------------------------
	/**
		Constructor

		@param kmName - the name of the resource, shown in the dialog title
		@param publishInfos - Vector of PublishInfo objects, one per location to display
		@param ff - fetcher used to browse for folders and look up folder paths
		@param parent - parent CoreWnd
	 */

	public PublishDlg(String kmName, Vector publishInfos, FolderFetcher ff, CoreWnd parent)
	{
		super(parent);

		_parent = parent;

		// The I18N bundle is static and created lazily by the first construction. It is then
		// shared by every instance and by the nested model and destination dialog, which are only
		// created from here.
		if(_i18N == null)
			_i18N = new I18N("nlk.folderBrowser.encodings.PublishDlg");

		_ff = ff;

		setTitle(_i18N.getString("title", new String[] {kmName}));

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		getContentPane().setLayout(gbl);

		//table
		_tableModel = new PublishTableModel(publishInfos);
		_table = new JTable(_tableModel);
		// PublishTableModel does not override getColumnName, so AbstractTableModel's default names
		// "A" and "B" are the column identifiers. They are looked up here and their headers
		// replaced with localized text.
		TableColumn tc = _table.getColumn("A");
		tc.setHeaderValue(_i18N.getString("location"));
		// Column 0 holds the PublishInfo object itself, and this renderer turns it into a status
		// icon plus path.
		tc.setCellRenderer(new PublishLocationRenderer());
		_table.getColumn("B").setHeaderValue(_i18N.getString("lastPublished"));
		_table.setColumnSelectionAllowed(false);
		_table.setRowHeight(20);
		JScrollPane tablePane = new JScrollPane(_table);
		Dimension d = tablePane.getPreferredSize();
		// Only the height is overridden: 20 × 5 = 100 pixels of preferred height, while the width
		// keeps the scroll pane's default.
		d.height = _table.getRowHeight() * 5;
		tablePane.setPreferredSize(d);
		// Painting the viewport in the table's background colour makes the empty area below the
		// last row match the rows.
		tablePane.getViewport().setBackground(_table.getBackground());

		JLabel publishInfoLbl = new JLabel(_i18N.getString("publishInfoTxt"));
		JLabel tableLabel = new JLabel(_i18N.getString("tableLabel"));

		//buttons
		JButton addBtn = new JButton(_i18N.getString("add"));
		_removeBtn = new JButton(_i18N.getString("remove"));
		// Publish and Remove stay disabled until the selection listener below sees at least one
		// selected row.
		_removeBtn.setEnabled(false);
		_publishBtn = new JButton(_i18N.getString("publish"));
		_publishBtn.setEnabled(false);
		JButton closeBtn = new JButton(_i18N.getString("close"));

		ListSelectionModel rowSM = _table.getSelectionModel();
		rowSM.addListSelectionListener(
			new ListSelectionListener()
			{
				public void valueChanged(ListSelectionEvent e)
				{
					// Intermediate events fired while a selection is still being dragged are
					// skipped, so the buttons are updated once, on the final selection.
					if(e.getValueIsAdjusting())
					{
						return;
					}

					ListSelectionModel lsm = (ListSelectionModel)e.getSource();
					_publishBtn.setEnabled(!lsm.isSelectionEmpty());
					_removeBtn.setEnabled(!lsm.isSelectionEmpty());
				}
			}
		);

		JPanel publishClose = new JPanel(gbl);

		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(0,0,0,5);
		gbl.setConstraints(_publishBtn, gbc);
		publishClose.add(_publishBtn);

		// The same constraints object is reused, so only the changed fields differ: Close goes in
		// column 1, to the right of Publish.
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 5, 0, 0);
		gbl.setConstraints(closeBtn, gbc);
		publishClose.add(closeBtn);

		_publishBtn.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					_selection = PUBLISH_SELECTED;
					// Hiding the dialog lets setVisible(true) in showDlg return, which then
					// reports _selection.
					setVisible(false);
				}
			}
		);

		_removeBtn.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					// The options are {yes, no} with "no" as the default, so a choice of 0 means
					// the user confirmed removal.
					int choice = CoreOptionPane.showMessage(PublishDlg.this, _i18N.getString("confirmRemoveTitle"), _i18N.getString("confirmRemoveTxt"), new String[] {_i18N.getString("yes"), _i18N.getString("no")}, _i18N.getString("no"));

					if(choice == 0)
					{
						// The selected PublishInfo objects are collected before anything is
						// removed. Each removal fires tableDataChanged, which shifts row indices
						// and resets the table's selection, so removing by row index would hit the
						// wrong rows.
						Vector selection = getSelectedPublishInfos();

						Iterator it = selection.iterator();
						while(it.hasNext())
						{
							_tableModel.removePublishInfo((PublishInfo)it.next());
						}
					}
				}
			}
		);

		closeBtn.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					_selection = CLOSE_SELECTED;
					setVisible(false);
				}
			}
		);

		addBtn.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent ae)
				{
					final DestinationFolderDlg dlg = new DestinationFolderDlg(_ff, _parent);
					// A new modal chooser is built for each Add, so showDlg blocks until OK or
					// Cancel hides it.
					dlg.setModal(true);

					SysUtils.centerDialog(dlg);

					if(dlg.showDlg() == DestinationFolderDlg.OK_SELECTED)
					{
						// Resolving the selected entry and fetching its folder path run on a
						// separate thread, so the event thread keeps painting while the
						// indeterminate progress dialog is shown.
						new Thread()
						{
							public void run()
							{
								CoreProgressDialog progDlg = new CoreProgressDialog(_i18N.getString("getFolderInfoTitle"), _i18N.getString("getFolderInfoText"), "", CoreProgressDialog.TYPE_INDETERMINATE, PublishDlg.this._parent, true);
								progDlg.showDialog(0, true, 1);

								// OK is only enabled while getSelection(false, null) finds an
								// entry, so an entry is expected here. Passing true resolves its
								// ResourceInfo and reports through progDlg.
								ViewEntry entry = dlg.getSelection(true, progDlg);
								ResourceInfo ri = entry.getResourceInfo();

								Vector pathV = _ff.getFolderPathNoXcp(ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId(), true);

								String path = "";
								// The path is built from the last element of pathV back to the
								// first, with a separator between elements and a second one after
								// the first appended. For example, pathV = [c, b, a] gives "a" +
								// sep + sep, then "b" + sep, then "c": "a//b/c" with '/'. A single
								// element gives just "a", and an empty Vector gives "".
								for(int i=pathV.size()-1; i>=0; i--)
								{
									path += (String)pathV.elementAt(i);

									if(i-1 >= 0)
									{
										path += File.separator;

										if(i == pathV.size()-1)
										{
											path += File.separator;
										}
									}
								}

								// ExtDate(0) is the "never published" marker that getValueAt shows
								// as the localized "dateNever" text. The resolved resource id is
								// stored as the folder id.
								final PublishInfo publishInfo = new PublishInfo(ri.getCachedServerId(), ri.getResourceId(), path, new ExtDate(0), new ExtHashtable());

								// The model update and the selection changes below are handed to
								// the event thread, which paints and reads the table.
								SwingUtilities.invokeLater(new Runnable()
								{
									public void run()
									{
										// The new location is appended, so it is always the last
										// row (getRowCount() - 1). The data-changed event clears
										// the old selection, so after the next line the new row is
										// the only one selected, and the listener then enables
										// Publish and Remove.
										_tableModel.addPublishInfo(publishInfo);

										int row = _tableModel.getRowCount() - 1;
										_table.addRowSelectionInterval(row, row);

										_table.scrollRectToVisible(_table.getCellRect(row, 0, true));
									}
								});

								progDlg.dispose();
							}
						}.start();
					}
				}
			}
		);

		//layout stufff
		JPanel btnPanel = new JPanel(new GridBagLayout());
		// The button panel has its own constraints so Add and Remove can be placed without
		// disturbing gbc, which is still used for the content pane.
		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.anchor = GridBagConstraints.WEST;
		btnPanel.add(addBtn, gbc2);

		gbc2.gridx = 1;
		gbc2.insets = new Insets(0, 5, 0, 0);
		btnPanel.add(_removeBtn, gbc2);

		// The content pane holds four rows in column 0: the info label, the table label, the
		// table, and a final row shared by two panels.
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(13,13,5,13);
		getContentPane().add(publishInfoLbl, gbc);

		gbc.gridy = 1;
		gbc.insets = new Insets(5, 13, 5, 5);
		gbl.setConstraints(tableLabel, gbc);
		getContentPane().add(tableLabel);

		gbc.gridy = 2;
		// The table pane is the only component with nonzero weights, so it takes all the extra
		// space when the dialog is resized.
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(5, 13, 5, 5);
		gbl.setConstraints(tablePane, gbc);
		getContentPane().add(tablePane);

		gbc.gridy = 3;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.insets = new Insets(5, 13, 13, 5);
		getContentPane().add(btnPanel, gbc);

		gbc.insets = new Insets(5,5,13,13);
		// btnPanel and publishClose share the cell at row 3. The SOUTHWEST and SOUTHEAST anchors
		// put Add/Remove at the left edge and Publish/Close at the right.
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		gbl.setConstraints(publishClose, gbc);
		getContentPane().add(publishClose);

		setSize(getContentPane().getPreferredSize());
		pack();

		// With exactly one location it is preselected, which through the selection listener
		// enables Publish and Remove straight away.
		if(_tableModel.getRowCount() == 1)
		{
			_table.setRowSelectionInterval(0,0);
		}
	}

	// ---------------------------------------------------------------------------------------------
	/**
		Displays the dialog

		@return PUBLISH_SELECTED if publish was chosen, else CLOSE_SELECTED
	 */

	public int showDlg()
	{
		setVisible(true);
		// The value is whatever button last hid the dialog, or CLOSE_SELECTED if neither has been
		// pressed.
		return _selection;
	}

	// ---------------------------------------------------------------------------------------------
	/**
		@return publish location selected

	 */

	public Vector getSelectedPublishInfos()
	{
		// The rows come from getSelectedRows in ascending order. With no sorter installed they
		// index the model directly, so the Vector follows table order.
		Vector selectedPIs = new Vector(_table.getSelectedRowCount());

		int[] selectedRows = _table.getSelectedRows();
		for(int i=0; i<selectedRows.length; i++)
		{
			selectedPIs.addElement(_tableModel.getPublishInfoForRow(selectedRows[i]));
		}

		return selectedPIs;
	}

	// ---------------------------------------------------------------------------------------------
	/**
		@return all existing publish locations

	 */

	public Vector getPublishInfos()
	{
		// This is the model's own Vector, not a copy: it reflects every add and remove made in the
		// dialog.
		return _tableModel.getPublishInfos();
	}


///////////////////////
// nested class defintions
///////////////////////

	// ---------------------------------------------------------------------------------------------
	/**
		Nested class to act as the TableModel for the JTable holding the list of PublishedResources
	 */

	private class PublishTableModel extends AbstractTableModel
	{

	/////////////
	// accessors
	/////////////

		// ---------------------------------------------------------------------------------------------
		/**
			@return the number of rows in the table
		*/

		public int getRowCount()
		{
			// The row count is read live from the backing Vector, so each add or remove fires an
			// event that makes the table re-read it.
			return _publishInfos.size();
		}

		// ---------------------------------------------------------------------------------------------
		/**
			@return the number of columns in the table is 2
		*/

		public int getColumnCount()
		{
			return 2;
		}

		// ---------------------------------------------------------------------------------------------
		/**
			@return the value for the given row and column
			@param row - the row to fetch the value for
			@param column - the column to fetch the value for
		*/

		public Object getValueAt(int row, int column)
		{
			// Column 0 returns the PublishInfo itself for PublishLocationRenderer, and column 1
			// returns display text.
			PublishInfo publishInfo = (PublishInfo)_publishInfos.elementAt(row);

			switch(column)
			{
				case 0:
				{
					return publishInfo;
				}

				case 1:
				{
					ExtDate publishDate = publishInfo._lastPublished;

					// A time of 0 marks a location never published, as set for locations added
					// through the Add button.
					if(publishDate.getTime() == 0)
					{
						return _i18N.getString("dateNever");
					}
					else
					{
						return publishDate.toLocaleString();
					}
				}
			}

			// Reached only for a column other than 0 or 1, which getColumnCount never reports.
			return null;
		}


	/////////
	// methods
	/////////

		// ---------------------------------------------------------------------------------------------
		/**
			Constructor

			@param publishInfos - Vector of PublishInfo objects
		*/

		public PublishTableModel(Vector publishInfos)
		{
			// Copying the caller's Vector keeps the caller's own list unchanged while the user
			// adds and removes entries; the edited list is read back through getPublishInfos.
			_publishInfos = new Vector(publishInfos);
		}

		// ---------------------------------------------------------------------------------------------
		/**
			Removes the indicated publish location and updates the table
			@param p - publish location to remove
		*/

		public void removePublishInfo(PublishInfo p)
		{
			// Vector.remove(Object) removes the first element equal to p. A full data-changed
			// event repaints the table and resets its selection.
			_publishInfos.remove(p);
			fireTableDataChanged();
		}

		// ---------------------------------------------------------------------------------------------
		/**
			@return the PublishInfo for the requested row
		*/

		public PublishInfo getPublishInfoForRow(int row)
		{
			// The row is used directly as a Vector index, so it must lie in 0..getRowCount()-1.
			return (PublishInfo)_publishInfos.elementAt(row);
		}


		// ---------------------------------------------------------------------------------------------
		/**
			Add a publish location

			@param publishInfo - location to add
		*/

		public void addPublishInfo(PublishInfo publishInfo)
		{
			// The new element goes at the end of the Vector, which is what lets the Add handler
			// select row getRowCount() - 1.
			_publishInfos.addElement(publishInfo);
			fireTableDataChanged();
		}

		// ---------------------------------------------------------------------------------------------
		/**
			Accessor
			@return the publish locations
		*/

		public Vector getPublishInfos()
		{
			return _publishInfos;
		}


	//////////////////
	// private vars
	/////////////////

		private Vector _publishInfos;
	}

	// ---------------------------------------------------------------------------------------------
	/**
		Nested class to display ViewEntry selection dialog to the user for use in specifying the
		publish location.
	 */

	private class DestinationFolderDlg extends CoreDialog
	{

	///////////////////
	// public constants
	///////////////////

		// Values returned by showDlg()
		public static final int OK_SELECTED = 1;
		/**
		 * Each chooser is new and _select is an int defaulting to 0, so a chooser hidden without a
		 * button click reports this value.
		 */
		public static final int CANCEL_SELECTED = 0;


	//////////
	// methods
	//////////

		// ---------------------------------------------------------------------------------------------
		/**
			Constructor

		*/

		public DestinationFolderDlg(FolderFetcher ff, CoreWnd parent)
		{
			super(parent);

			// _thisDlg is a field initializer equal to this. Initializers run right after
			// super(parent), so it is already set here and inside the listeners below.
			_thisDlg.setTitle(_i18N.getString("selectFolder"));

			GridBagLayout gbl = new GridBagLayout();
			GridBagConstraints gbc = new GridBagConstraints();

			_thisDlg.getContentPane().setLayout(gbl);

			//buttons

			_okBtn = new JButton(_i18N.getString("ok"));
			// OK is enabled only by the listeners below, once getSelection finds an entry.
			_okBtn.setEnabled(false);
			JButton cancelBtn = new JButton(_i18N.getString("cancel"));

			JPanel okCancel = new JPanel(gbl);

			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.insets = new Insets(0,0,0,5);
			gbl.setConstraints(_okBtn, gbc);
			okCancel.add(_okBtn);

			gbc.gridx = 1;
			gbc.insets = new Insets(0, 5, 0, 0);
			gbl.setConstraints(cancelBtn, gbc);
			okCancel.add(cancelBtn);

			_okBtn.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						_select = OK_SELECTED;
						_thisDlg.setVisible(false);
					}
				}
			);

			cancelBtn.addActionListener(
				new ActionListener()
				{
					public void actionPerformed(ActionEvent ae)
					{
						_select = CANCEL_SELECTED;
						_thisDlg.setVisible(false);
					}
				}
			);

			//viewer and location combo

			_rc = new ResourceChooser(ff, this);
			_hierarchyViewer = _rc.getViewerComponent();
			// With single selection, getSelectedValue in getSelection returns the only chosen
			// entry.
			_hierarchyViewer.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			_hierarchyNavigator = _rc.getNavigatorComponent();
			_hierarchyNavigator.setPreferredSize(new Dimension(200,23));
			_hierarchyNavigator.setMinimumSize(new Dimension(200,20));

			JScrollPane viewerPane = new JScrollPane(_hierarchyViewer);
			viewerPane.setSize(_hierarchyViewer.getPreferredScrollableViewportSize());

			viewerPane.getSize();

			_hierarchyViewer.addListSelectionListener(
				new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						if(e.getValueIsAdjusting())
							return;

						// getSelection is called without resolving, so checking OK on the event
						// thread does no ResourceInfo lookup.
						_okBtn.setEnabled(
							(getSelection(false, null) != null)
						);
					}
				}
			);

			// Navigating changes the combo box's items, which changes the fallback entry
			// getSelection uses when nothing is selected in the list, so OK is re-evaluated on
			// every model change.
			_hierarchyNavigator.getModel().addListDataListener(
				new ListDataListener()
				{
					public void contentsChanged(ListDataEvent e)
					{
						_okBtn.setEnabled(
							(getSelection(false, null) != null)
						);
					}

					public void intervalAdded(ListDataEvent e)
					{
						_okBtn.setEnabled(
							(getSelection(false, null) != null)
						);
					}

					public void intervalRemoved(ListDataEvent e)
					{
						_okBtn.setEnabled(
							(getSelection(false, null) != null)
						);
					}
				}
			);


			gbc.gridx = 0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			gbc.insets = new Insets(13, 13, 0, 13);
			gbl.setConstraints(_hierarchyNavigator, gbc);
			_thisDlg.getContentPane().add(_hierarchyNavigator);

			gbc.gridy = 1;
			gbc.insets = new Insets(5,13,5,13);
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbc.gridwidth = 2;
			gbc.fill = GridBagConstraints.BOTH;
			gbl.setConstraints(viewerPane, gbc);
			_thisDlg.getContentPane().add(viewerPane);

			_parentDir = _rc.getParentDirBtn();

			// The parent-directory button sits in row 0, column 1, next to the navigator. The
			// viewer below spans both columns.
			gbc.gridy = 0;
			gbc.gridx = 1;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.gridwidth = 1;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(13,5,0,13);
			_thisDlg.getContentPane().add(_parentDir, gbc);

			gbc.gridy = 2;
			gbc.gridx = 0;
			gbc.gridwidth = 2;
			gbc.anchor = GridBagConstraints.SOUTHEAST;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.insets = new Insets(5,5,13,13);
			gbl.setConstraints(okCancel, gbc);
			_thisDlg.getContentPane().add(okCancel);

			_thisDlg.setSize(_thisDlg.getContentPane().getPreferredSize());
			_thisDlg.pack();
		}

		// ---------------------------------------------------------------------------------------------
		/**
			Displays the dialog

			@return Dialog choice
		 */

		public int showDlg()
		{
			// The chooser is reset to its places view before the dialog is shown.
			_rc.showPlacesView();
			_thisDlg.setVisible(true);
			return _select;
		}

		// ---------------------------------------------------------------------------------------------
		/**
			@param resolve - true indicates ResourceInfo should be resolved
			@param dlg - progress dialog to update with progress
			@return resource entry selected in the list
		 */

		public ViewEntry getSelection(boolean resolve, CoreProgressDialog dlg)
		{
			// The selected list entry wins. If the list has no selection, the last item in the
			// navigator combo box is used, but only when it is a ViewEntry; otherwise null is
			// returned.
			ViewEntry viewEntry = (ViewEntry)_hierarchyViewer.getSelectedValue();

			if(viewEntry == null)
			{
				int index = _hierarchyNavigator.getItemCount() - 1;
				FolderEntry entry = (FolderEntry)_hierarchyNavigator.getItemAt(index);
				if(entry instanceof ViewEntry)
				{
					viewEntry = (ViewEntry)entry;
				}
			}

			// Resolving happens only on request. The worker thread in PublishDlg passes true with
			// a progress dialog, while the OK-button checks pass false.
			if(resolve && viewEntry != null)
			{
				_rc.getResourceInfo(viewEntry, dlg);
			}

			return viewEntry;
		}


	//////////////////
	// private vars
	/////////////////

		private JButton _parentDir;
		private DestinationFolderDlg _thisDlg = this;
		private ResourceChooser _rc;
		private int _select;
		private JButton _okBtn;
		private JList _hierarchyViewer;
		private JComboBox _hierarchyNavigator;
	}

	// ---------------------------------------------------------------------------------------------
	/**
		Nested table cell renderer class to display the correct icons for the table cells.

	 */

	public static class PublishLocationRenderer extends DefaultTableCellRenderer
	{
		// ---------------------------------------------------------------------------------------------
		/**
			@param table - table containing the cell to render
			@param value - value contained within the specified cell
			@param isSelected - true if the cell is selected
			@param hasFocus - true if the cell has focus
			@param row - row index of the cell to render
			@param column - column index of the cell to render
			@return renderer component

		 */

		public Component getTableCellRendererComponent
		(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column
		)
		{
			// The superclass call applies the selection and focus colours and a default text,
			// which are then overwritten for PublishInfo values.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

			if(value instanceof PublishInfo)
			{
				PublishInfo pi = (PublishInfo)value;

				// "down" is the status used when ServerList has no entry for the location's
				// server.
				String status = "down";

				ServerInfo si = ServerList.getServerList().getServerInfo(pi._serverId);

				if(si != null)
				{
					status = si.getStatus();
				}

				setIcon(FolderBrowserMod.getPlaceIconForStatus(status));
				setText(pi._path);
			}

			// One renderer instance is returned for every cell, so the icon and text are set again
			// on each call.
			return this;
		}
	}

///////////////
// private vars
///////////////

	private static I18N _i18N = null;
	private static String _placesViewIconName = "places_button.gif";
	private static String _placesViewRolloverIconName = "places_rollover.gif";
	private static String _placesViewPressedIconName = "places_pressed.gif";
	private static String _myViewIconName = "myview.gif";
	private static String _myViewRolloverIconName = "myview_rollover.gif";
	private static String _myViewPressedIconName = "myview_pressed.gif";
	private static String _parentDirIconName = "parent.gif";
	private static String _parentDirRolloverIconName = "parent_rollover.gif";
	private static String _parentDirPressedIconName = "parent_pressed.gif";
	private PublishTableModel _tableModel;
	private JTable _table;
	private JButton _publishBtn;
	private JButton _removeBtn;
	/**
	 * Set by the Publish and Close buttons and returned by showDlg.
	 */
	private int _selection = CLOSE_SELECTED;
	private FolderFetcher _ff;
	/**
	 * Used as the parent of the destination chooser and of the progress dialog shown while a new
	 * location is resolved.
	 */
	private CoreWnd _parent;
}

// --------------------------------------------------------------------------------------------------
