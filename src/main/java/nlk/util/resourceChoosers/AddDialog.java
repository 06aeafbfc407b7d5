/*
 * Runs a modal dialog for picking resources to add as links. When a FolderFetcher is given, a
 * folder browser (ResourceChooser) lets the user pick entries. Picked entries can be returned at
 * once with Add, or collected into a LinkTable and returned together with Add All. The constructor
 * builds and wires the components. layoutNormal lays out the browser rows, and layoutAdvanced adds
 * the table section below them. showDlg refreshes image info on the table entries, shows the
 * dialog and returns the code a button handler stored in _selection; getSelectedResources is read
 * afterwards. The static _advanced and _lastLocation carry the list's visibility and the last
 * folder over to later dialogs.
 */
package nlk.util.resourceChoosers;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.ImageLoader;
import core.util.SysUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.importResource.ImportResourceMod;
import nlk.util.FolderFetcher;

import us.quadenia.util.ImageUtils;

public class AddDialog extends CoreDialog {
	/**
	 * Codes returned by showDlg and stored in _selection; _selection's default of 0 is the value
	 * CANCEL_SELECTED holds.
	 */
	public static int 	CANCEL_SELECTED = 0;
	public static int 	ADD_SELECTED = 1;
	public static int   	BACKGROUND_SELECTED = 2;
	
	private JButton  	_cloudViewBtn;
	private JComboBox 	_hierarchyNavigator;
	private JList     	_hierarchyViewer;
	private JScrollPane 	_hierarchyViewerPane;
	private JComponent 	_preview;
	private JPanel 		_spacer;
	private JCheckBox   	_moreOptions;

	/**
	 * A null ff means there is no browser: _rc and the browser buttons stay null, and only the
	 * table section can be laid out. resourceIdentities seeds the table. A non-null value also
	 * makes the table section appear at once.
	 */
	public AddDialog(
			FolderFetcher ff, 
			Vector resourceIdentities, 
			boolean showResourceGroups,
			boolean editMode, 
			String km, 
			CoreWnd parent, 
			FolderEntry folderEntry, 
			ObjectId dstServerId, 
			boolean bBackgroundCapable) {
		// Creates the dialog as modal, so setVisible(true) in showDlg blocks until a handler hides
		// the dialog; the placeholder title is replaced further down.
		super(parent, "title", true);
		_thisDlg = this;
		_dstServerId = dstServerId;
		_i18N = new I18N("nlk.util.resourceChoosers.encodings.AddDialog");
		_showResourceGroups = showResourceGroups;
		_editMode = editMode;
		_kmPathStr = km;
		_bBackgroundCapable = bBackgroundCapable;
		if (ff != null) {
			_folderFetcher = ff;

			// The starting folder is the passed entry if there is one, else the folder a previous
			// dialog ended in, else the desktop.
			if (folderEntry != null)
				_rc = new ResourceChooser(_folderFetcher, this, folderEntry);
			else if (_lastLocation != null)
				_rc = new ResourceChooser(_folderFetcher, this, _lastLocation);
			else
				_rc = new ResourceChooser(_folderFetcher, this, new TopEntry(TopEntry.DESKTOP));

			_spacer = new JPanel();
			_spacer.setOpaque(false);

			try {
				_moreOptionsB = new JButton(ImageLoader.getImageAsImageIcon(this, "hide_icon.gif"));

				_moreOptionsB.setMargin(new Insets(0,0,0,0));
				_moreOptionsB.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			} catch (ImageNotFoundXcp xcp) {
				xcp.printStackTrace();
			}
			_add = new JButton(_i18N.getString("add"));
			_addToList = new JButton(_i18N.getString("addtolist"));
			// Add and Add To List stay disabled until the selection listener below finds a
			// selectable entry.
			_add.setEnabled(false);
			_addToList.setEnabled(false);
			_hierarchyViewer = _rc.getViewerComponent();
			_hierarchyViewer.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			_hierarchyViewer.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
			_hierarchyViewer.addMouseListener(new MyMouseListener());
			// Enables the buttons by the type of the first selected entry: places and roots enable
			// neither button; directories enable only Add To List, and only while the list is
			// shown and resource groups are off; any other entry of a known type enables both.
			_hierarchyViewer.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {

					// getSelectedValue returns the entry at the lowest selected index, so with
					// several entries selected the buttons follow that one.
					FolderEntry entry = (FolderEntry) _hierarchyViewer.getSelectedValue();

					if (entry instanceof ViewEntry) {
						ViewEntry ve = (ViewEntry) entry;
						if (ve.isPlace()) {
							_add.setEnabled(false);
							_addToList.setEnabled(false);
						} else if (ve.isDir()) {
							_add.setEnabled(false);
							_addToList.setEnabled(_advanced && !_showResourceGroups);
						} else {
							_add.setEnabled(true);
							_addToList.setEnabled(true);
						}
					} else if (entry instanceof FileSystemEntry) {
						FileSystemEntry fse = (FileSystemEntry) entry;
						if (fse._isRoot) {
							_add.setEnabled(false);
							_addToList.setEnabled(false);
						} else if (fse.isDir()) {
							_add.setEnabled(false);
							_addToList.setEnabled(_advanced && !_showResourceGroups);
						} else {
							_add.setEnabled(true);
							_addToList.setEnabled(true);
						}
					} else {
						_add.setEnabled(false);
						_addToList.setEnabled(false);
					}
				}
			});
			
			_hierarchyViewerPane = new JScrollPane(_hierarchyViewer);
			_hierarchyNavigator = _rc.getNavigatorComponent();
			_placesView = _rc.getPlacesViewBtn();
			_cloudViewBtn = _rc.getCloudViewBtn();
			_myView = _rc.getMyViewBtn();
			_desktop = _rc.getDesktopBtn();
			_parentDir = _rc.getParentDirBtn();

			// Kept for comparing server ids when a viewed folder is expanded; if getLocalInfo
			// throws, the field keeps its null value.
			try {
				_localRootResourceInfo = ff.getLocalInfo();
			} catch (Exception xcp) {
				xcp.printStackTrace();
			}
		} // if folderFetcher not null;

		_cancel = new JButton(_i18N.getString("cancel"));
		_remove = new JButton(_i18N.getString("remove"));
		_edit = new JButton(_i18N.getString("edit"));
		_addAll = new JButton();
		_edit.setEnabled(false);
		_remove.setEnabled(false);

		_linkTable = new LinkTable(showResourceGroups, resourceIdentities, dstServerId, _thisDlg);
		_linkTable.addButtonToEnable(_edit);
		_linkTable.addButtonToEnable(_remove);
		// Add All starts enabled only if the table already holds entries.
		_addAll.setEnabled(!_linkTable.isEmpty());

		GridBagLayout layout = new GridBagLayout();
		getContentPane().setLayout(layout);

		// With resource groups, edit mode titles the dialog for editing links and labels Add All
		// as "update"; every other case uses the plain add wording.
		if (showResourceGroups) {
			if (editMode) {
				setTitle(_i18N.getString("editResourceLinks"));
				_addAll.setText(_i18N.getString("update"));
			} else {
				setTitle(_i18N.getString("addResourceLinks"));
				_addAll.setText(_i18N.getString("addAll"));
			}
		} else {
			setTitle(_i18N.getString("addResources"));
			_addAll.setText(_i18N.getString("addAll"));
		}

		if (ff != null)
			layoutNormal();

		// The table section is built straight away when identities were passed in or when a
		// previous dialog left the list shown; otherwise only the toggle gets its "show" icon.
		if (resourceIdentities != null)
			layoutAdvanced();
		else if(_advanced == true) {
			try {
                           _moreOptionsB.setIcon(ImageLoader.getImageAsImageIcon(this, "show_icon.gif"));
			} catch (ImageNotFoundXcp xcp) {
				xcp.printStackTrace();
			}
			layoutAdvanced();
		} else {
			try {
				_moreOptionsB.setIcon(ImageLoader.getImageAsImageIcon(this, "show_icon.gif"));
			} catch (ImageNotFoundXcp xcp) {
				xcp.printStackTrace();
			}
		}

		setResizable(true);
		// Enforces the minimum size after a resize. Only one dimension is corrected per event; the
		// resize that correction raises corrects the other.
		getContentPane().addComponentListener( new ComponentAdapter() {					
					public void componentResized( ComponentEvent e ) {
						// The limits are static and start at 150 by 90 until layoutNormal sets
						// them, for example 699 by 406 without resource groups.
						if ( getSize().width < _minWidth ) {
							setSize( _minWidth, getSize().height);
							validate(); // Update layout after size reconciliation
						} else if ( getSize().height < _minHeight ) {
							setSize( getSize().width, _minHeight);
							validate(); // Update layout after size reconciliation
						}
					}
				});		
		// Once the table is empty, Remove and Edit are disabled and Add All stays enabled only in
		// edit mode, so an edit can still be confirmed with no links left.
		_remove.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				_linkTable.removeLink();

				if (_linkTable.isEmpty()) {
					_remove.setEnabled(false);
					_edit.setEnabled(false);
					_addAll.setEnabled(_editMode);
				}
			}
		});
		// Checks every table entry's resource name and stops at the first invalid one with an
		// error message, leaving the dialog open. Otherwise it applies the external-link box to
		// each entry, remembers the current folder and hides the dialog with ADD_SELECTED.
		// _externalLinkBox is created in layoutAdvanced, the same method that places this button.
		_addAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				_selectedResources = _linkTable.getData();
				Iterator it = _selectedResources.iterator();
				while (it.hasNext()) {
					ResourceIdentity ident = (ResourceIdentity) it.next();
					if (ident._resourceInfo != null) {
						String name = ident._resourceInfo.getResourceName();
						if (!EditLinkDialog.isResourceNameValid(name)) {
							String[] args = {name};
							CoreOptionPane.showMessage(_thisDlg, _i18N.getString("invalidResourceNameTitle"), _i18N.getString("invalidResourceNameText", args), JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
					// This only ever sets the flag; clearing it is left to the checkbox's own
					// listener.
					if (_externalLinkBox.isSelected())
						ident._linkToExternalFile = true;
				}
				// _rc is null when the dialog has no browser, so the remembered folder is then
				// left unchanged.
				if (_rc != null)
					_lastLocation = _rc.getCurrentFolder();
				_selection = ADD_SELECTED;
				setVisible(false);
			}
		});
		_edit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				_linkTable.editSelection();
			}
		});
		_cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				_selection = CANCEL_SELECTED;
				setVisible(false);
			}
		});

		if (ff != null) {
			// Turns the single selected entry into an identity; a null identity returns without
			// closing. Otherwise the identity's image info is refreshed and it is opened in the
			// link editor. If the editor is confirmed, the identity is appended after the table's
			// data and the dialog closes with ADD_SELECTED; if not, it closes with
			// CANCEL_SELECTED.
			_add.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					_lastLocation = _rc.getCurrentFolder();
					ResourceIdentity identity = ImportResourceMod.createIdentity((FolderEntry)_hierarchyViewer.getSelectedValue(), _kmPathStr, _folderFetcher, _showResourceGroups, _dstServerId, _parent);

					if (identity == null)
						return;
					updateOtherImageInfo(identity);
					if (_linkTable.editSelection(identity) == true) {
						_selectedResources = _linkTable.getData();
						if (_selectedResources == null)
							_selectedResources = new Vector(1);
						_selectedResources.addElement(identity);
						_selection = ADD_SELECTED;
					} else {
						_selection = CANCEL_SELECTED;
					}
					setVisible(false);
				}
			});
			// Adds every selected entry to the table. File-system directories are expanded through
			// getFileSystemEntries, and file-system entries also get their image info refreshed.
			// Viewed directories on the local root's server are expanded here. Those on another
			// server are loaded on a separate thread behind a progress dialog. Viewed entries that
			// are not directories are added as they are.
			_addToList.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					Object[] selectedItems = _hierarchyViewer.getSelectedValues();

					for (int i = 0; i < selectedItems.length; i++) {
						FolderEntry entry = (FolderEntry) selectedItems[i];
						if (entry instanceof FileSystemEntry) {
							FileSystemEntry fse = (FileSystemEntry) entry;
							if (fse.isDir()) {
								Vector fileSystemEntries = new Vector();
								ImportResourceMod.getFileSystemEntries(fse.getFileRepresentation(), fileSystemEntries, "");
								for (int j = 0; j < fileSystemEntries.size(); j++) {
									ResourceIdentity identity = ImportResourceMod.createIdentity((FileSystemEntry)fileSystemEntries.elementAt(j),  _kmPathStr, _folderFetcher, _showResourceGroups, _dstServerId, _parent);
									if (identity != null)  
										_linkTable.addLink(identity);
									updateOtherImageInfo(identity);
								}
							} else { // single file
								ResourceIdentity identity = ImportResourceMod.createIdentity(fse, _kmPathStr, _folderFetcher, _showResourceGroups, _dstServerId, _parent);
								if (identity != null)
									_linkTable.addLink(identity);
								updateOtherImageInfo(identity);
							}
						} // if FS entry
						else if (entry instanceof ViewEntry) {
							ViewEntry ve = (ViewEntry) entry;
							if (ve.isDir()) {
								ResourceInfo ri = ve.getResourceInfo();

								// A viewed folder counts as remote when its cached server id
								// differs from that of the local root.
								if (!_localRootResourceInfo.getCachedServerId().equals(ri.getCachedServerId()))
									(new AddRemoteFolderThread(ri)).start();
								else {
									Vector viewEntries = new Vector();

									// A ResioXcp is shown to the user and any other exception is
									// printed. Either way, entries collected before the failure
									// are still added below.
									try {
										ImportResourceMod.getViewEntries(ri, viewEntries, "", _folderFetcher);
									} catch(Exception xcp) {
										if (xcp instanceof ResioXcp) {
											String[] args = {ri.getResourceName()};
											showResioXcp((ResioXcp) xcp, _i18N.getString("getFolderTOCError", args));
										} else
											xcp.printStackTrace();
									}
									for (int j = 0; j < viewEntries.size(); j++) {
										ResourceIdentity identity = ImportResourceMod.createIdentity((ViewEntry) viewEntries.elementAt(j),  _kmPathStr, _folderFetcher, _showResourceGroups, _dstServerId, _parent);
										if (identity != null)
											_linkTable.addLink(identity);
									} // for
								} // else local server
							} // if ve.isDir()
							else {
								ResourceIdentity identity = ImportResourceMod.createIdentity(ve, _kmPathStr, _folderFetcher, _showResourceGroups, _dstServerId, _parent);
								if (identity != null)
									_linkTable.addLink(identity);
							}
						} // else if ViewEntry
					} // for selection values

					// Only ever enables Add All, because this handler adds entries and never
					// removes them.
					if (!_linkTable.isEmpty())
						_addAll.setEnabled(true);
				}
			});
			// Toggles the resource list. Showing it rebuilds with layoutAdvanced; hiding it calls
			// layoutNormal, which clears the pane and rebuilds only the browser rows.
			_moreOptionsB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					System.out.println("***>>>");					
					System.out.println("***>>>  Action performed :" + ae.getActionCommand() );
					System.out.println("***>>>");					
					if (_advanced == false) {
						try {
							_moreOptionsB.setIcon(ImageLoader.getImageAsImageIcon(this, "hide_icon.gif"));
						} catch (ImageNotFoundXcp xcp) {
							xcp.printStackTrace();
						}
						_advanced = true;
						layoutAdvanced();
						// Clearing and reselecting fires valueChanged again, so the Add To List
						// state is recomputed under the new _advanced value.
						int index = _hierarchyViewer.getSelectedIndex();
						if (index > 0) {
							_hierarchyViewer.clearSelection();
							_hierarchyViewer.setSelectedIndex(index);
						}
					} else {
						try {
							_moreOptionsB.setIcon(ImageLoader.getImageAsImageIcon(this, "show_icon.gif"));
						} catch (ImageNotFoundXcp xcp) {
							xcp.printStackTrace();
						}
						_advanced = false;
						layoutNormal();
					}
				}
			});
		}
		SysUtils.centerDialog(this);
	}
	
	/**
	 * Returns -2 without a URL or resource info, -1 for a non-image MIME type, -3 if no dimension
	 * was read, -4 for a negative width and 0 otherwise. A caught NullPointerException also
	 * returns 0. On success it rewrites the other-type-info string with the image's size.
	 */
	protected int updateOtherImageInfo ( ResourceIdentity identity ) {
		InputStream 	is = null;
		Dimension 		d = null;
		
		try {
			if ( identity._url == null || identity._resourceInfo == null )
				return -2;
			
			if ( ! identity._resourceInfo.getResourceMIMETypeRef().getMajorType().equals("image"))
				return -1;

			
			// If opening the stream throws an IOException, d stays null and the method returns -3;
			// an IOException on close is ignored.
			try {
				is = identity._url.openStream();
				
				try {
					d  = ImageUtils.getDimension( is );
				}

				catch (FileNotFoundException fnfe) {
					d = null;
					fnfe.printStackTrace();
				}
			
				try {
					is.close();
				} catch (IOException e) {}
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				is = null;
			}
			
			if ( d == null )
				return -3;
			
			if ( d.width < 0 )
				return -4;
			
			String[] aOTI = null;
			String OTI = "";

			// Keeps each pipe-separated token except CLIP_ART and any token starting with
			// img-dim_, case-insensitively. Tokens are kept unchanged, since trim is used only to
			// compare them.
			if (identity._resourceInfo.getResourceOtherTypeInfo() != null) {
				aOTI = identity._resourceInfo.getResourceOtherTypeInfo().split("\\|");
		
				for (int r = 0; r < aOTI.length; r++)
					if (!aOTI[r].trim().equalsIgnoreCase("CLIP_ART") &&
					    !aOTI[r].trim().toLowerCase().startsWith("img-dim_"))
						OTI += aOTI[r] + "|";
			}
		
			// Worked example: "FOO|IMG-DIM_10_10|CLIP_ART" with a 640 by 480 image becomes
			// "FOO|IMG-DIM_640_480"; with a 100 by 50 image it becomes
			// "FOO|IMG-DIM_100_50|CLIP_ART".
			OTI += "IMG-DIM_" +  d.width + "_" + d.height;
		
			// CLIP_ART is added only when both sides are 128 pixels or less; 128 by 129 does not
			// qualify.
			if (d.width <= 128 && d.height <= 128)
				OTI += "|CLIP_ART";

			System.out.println("   ---   OTI = " + OTI);
			identity._resourceInfo.setResourceOtherTypeInfo(OTI);
		} catch (NullPointerException xcp) {
			xcp.printStackTrace();
		}
				
		return 0;
	}

	/**
	 * First refreshes image info on every table entry. In add mode without a browser and with
	 * exactly one entry, it skips this dialog and opens the link editor directly, offering the
	 * background option. Otherwise it blocks on the modal setVisible and returns the _selection
	 * left by the handler that hid the dialog.
	 */
	public int showDlg() {
		ResourceIdentity ri = null;

		for (int i = 0; i < _linkTable.getData().size(); i++)
		try {
			ri = (ResourceIdentity)_linkTable.getData().elementAt(i);
			updateOtherImageInfo(ri);
		} catch (NullPointerException xcp) {
			xcp.printStackTrace();
		}
		if (!_editMode && _rc == null && _linkTable.getData().size() == 1) {
			if (_linkTable.editSelection((ResourceIdentity)_linkTable.getData().elementAt(0), getTitle(), _bBackgroundCapable) == true) {
				// The editor's background choice wins over adding, and in that case
				// _selectedResources is not updated.
				if (_linkTable.useAsBackground())
					return BACKGROUND_SELECTED;
				else {
					_selectedResources = _linkTable.getData();
					return ADD_SELECTED;
				}
			} else
				return CANCEL_SELECTED;
		}

		this.setVisible(true);

		return _selection;
	} // showDlg

	/**
	 * Meaningful after showDlg returns ADD_SELECTED; before any add it is an empty Vector.
	 */
	public Vector getSelectedResources() {
		return _selectedResources;
	}
	
	
	/*
	 * layoutNormal
	 */
	private void layoutNormal() {
		// Clears the whole content pane and lays out three rows across three columns. Row 0 holds
		// the navigator and the icon buttons, row 1 the folder list, and row 2 the list toggle, a
		// spacer and Add/Cancel. The folder list goes back to single selection, and the minimum
		// sizes used by the resize listener are set here.
		_advanced = false;
		getContentPane().removeAll();
		GridBagConstraints gbc = new GridBagConstraints();		
		gbc.insets = new Insets(13,13,5,13);
		JPanel navButtons = new JPanel();
		_hierarchyNavigator.setPreferredSize(new Dimension(400,23));
		_hierarchyNavigator.setMinimumSize(new Dimension(200,20));
		navButtons.setLayout(new GridBagLayout());
		GridBagConstraints ch = new GridBagConstraints();

		ch.insets = new Insets(0,0,0,5);
		ch.gridx = 0;
		ch.gridy = 0;
		ch.gridwidth = 1;
		ch.gridheight = 4;
		ch.anchor = ch.WEST;
		navButtons.add(_hierarchyNavigator, ch);

		_parentDir.setMargin(new Insets(0,0,0,0));
		_parentDir.setToolTipText(_i18N.getString("up"));
		_desktop.setMargin(new Insets(0,0,0,0));
		_desktop.setToolTipText(_i18N.getString("desktop"));
		_myView.setMargin(new Insets(0,0,0,0));
		_myView.setToolTipText(_i18N.getString("myView"));
		_placesView.setMargin(new Insets(0,0,0,0));
		_placesView.setToolTipText(_i18N.getString("placesView"));

		// --- make buttons transparent ...
		
		_parentDir.setBorderPainted(false);
		_parentDir.setContentAreaFilled(false);
		_desktop.setBorderPainted(false);
		_desktop.setContentAreaFilled(false);
		_placesView.setBorderPainted(false);
		_placesView.setContentAreaFilled(false);
		_myView.setBorderPainted(false);
		_myView.setContentAreaFilled(false);

		JLabel l1 = new JLabel(_i18N.getString("up"));
		JLabel l2 = new JLabel(_i18N.getString("desktop"));
		JLabel l3 = new JLabel(_i18N.getString("myView"));
		JLabel l4 = new JLabel(_i18N.getString("placesView"));

		JLabel cloudLbl = new JLabel(_i18N.getString("cloudView"));

		JLabel array_labels[] = new JLabel [4];
		array_labels[0] = l1;
		array_labels[1] = l2;
		array_labels[2] = l3;
		array_labels[3] = l4;

		// The icon order is up, desktop, cloud, places, my view; each button is paired with its
		// own label.
		IconLabel array[] = new IconLabel[5];
		array[0] = new IconLabel(_parentDir, l1);	
		array[1] = new IconLabel(_desktop, l2);
		array[2] = new IconLabel(_cloudViewBtn, cloudLbl);
		array[3] = new IconLabel(_placesView, l4);
		array[4] = new IconLabel(_myView, l3);

		PanelIconLabel p = new PanelIconLabel (array);
		p.setGridInsets(0,5,0,0);
		_iconsPanel = p.getPanel();

		ch.insets = new Insets(0,0,0,0);
		ch.gridx = 1;
		ch.gridy = 0;
		ch.gridwidth = 1;
		ch.gridheight = 1;
		navButtons.add(_iconsPanel, ch);
		gbc.fill = gbc.NONE;
		gbc.anchor = gbc.NORTHWEST;
		gbc.weightx = 0;
		gbc.weighty = 0;

		// The navigation row spans all three columns and does not stretch, keeping its preferred
		// size at the top left.
		add(navButtons, gbc, 0, 0, 3, 1);
		_hierarchyViewer.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_hierarchyViewerPane.setPreferredSize(new Dimension(350, 90));
		_hierarchyViewerPane.setMinimumSize(new Dimension(350, 90));
		gbc.insets = new Insets(2,13,2,13);
		gbc.fill = gbc.HORIZONTAL;
		gbc.anchor = gbc.NORTHWEST;
		gbc.weightx = 100;
		gbc.weighty = 0;
		// Only the folder list takes extra width (weightx 100); no row takes extra height here.
		add(_hierarchyViewerPane, gbc, 0, 1, 3, 1);
		// left bottom ============
		gbc.fill = gbc.NONE;
		gbc.insets = new Insets(5,13,5,5);
		JPanel panelBL = new JPanel();
		_moreOptionsLabel = new JLabel(_i18N.getString("showResourceList"));
		panelBL.add(_moreOptionsB);
		panelBL.add(_moreOptionsLabel);
		add(panelBL, gbc, 0, 2, 1, 1);
		// middle bottom
		gbc.fill = gbc.HORIZONTAL;

		add(_spacer, gbc, 1, 2, 1, 1);
		// right bottom
		_cancelAdd = new JPanel();
		_cancelAdd.add(_add);
		_cancelAdd.add(_cancel);

		gbc.fill = gbc.NONE;
		gbc.anchor = gbc.EAST;

		add(_cancelAdd, gbc, 2, 2, 1, 1);

		int width = (int) getContentPane().getPreferredSize().getWidth();
		int height = (int) getContentPane().getPreferredSize().getHeight();
		// These minimums take effect only through the resize listener set up in the constructor.
		if (_showResourceGroups) {
			_minWidth = 625;
			_minHeight = 433;
		} else {
			_minWidth = 699;
			_minHeight = 406;
		}
			
		setSize(width, height);
		pack();
	} // layoutNormal

	/*
	 * layoutAdvanced
	 */

	private void layoutAdvanced() {
		// Adds to the existing layout without clearing it. When a browser layout exists, it swaps
		// the Add/Cancel panel for Add To List in row 2. It then adds rows 6 to 8: the table, the
		// external-link box, Remove/Edit and Add All/Cancel. Rows 3 to 5 hold nothing and take no
		// space in GridBagLayout.
		_advanced = true;
		if (_moreOptionsLabel != null)
			_moreOptionsLabel.setText(_i18N.getString("hideResourceList"));
		GridBagConstraints gbc = new GridBagConstraints();
		if (_hierarchyViewer != null)
			_hierarchyViewer.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// _cancelAdd is null when no browser was laid out, and then only the table section is
		// added.
		if (_cancelAdd != null) {
			remove(_cancelAdd);
			JPanel divider = new JPanel();
			divider.setPreferredSize(new Dimension(300, 1));
			divider.setMaximumSize(new Dimension(300, 1));
			divider.setBackground(Color.black);

			gbc.insets = new Insets(5,13,5,13);
			gbc.fill = gbc.HORIZONTAL;
			gbc.weighty = 0;
			gbc.weightx = 100;
			gbc.insets = new Insets(5,13,5,13);
			gbc.fill = gbc.NONE;
			gbc.anchor = gbc.EAST;
			gbc.weightx = 0;
			_addToList.setMargin(new Insets(BMARG_TOP, BMARG_LEFT, BMARG_BOTTOM, BMARG_RIGHT));
			add(_addToList, gbc, 1, 2, 1, 1);
		}

		JLabel editInstruct = new JLabel(_i18N.getString("doubleclickanitemtoedit"));
		editInstruct.setBackground(new Color(218, 219, 220));
		editInstruct.setFont(new Font("Arial", Font.PLAIN, 11));
		JPanel pan = new JPanel();
		pan.setLayout(new GridBagLayout());
		pan.setBorder(new BevelBorder(BevelBorder.LOWERED));
		JTable table = _linkTable.getTableComponent();
		table.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		_resourcesToAdd = new JScrollPane(table);
		_resourcesToAdd.getViewport().setBackground(table.getBackground());
		_resourcesToAdd.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));

		// The scroll pane is 4 pixels wider than the table's preferred width and has a fixed
		// preferred height of 130.
		Dimension d = table.getPreferredSize();
		_resourcesToAdd.setPreferredSize(new Dimension(d.width+4, 130));	
		GridBagConstraints c1 = new GridBagConstraints();
		gbc.insets = new Insets(0,0,0,0);
		c1.gridx = 0;
		c1.gridy = 0;
		c1.weightx = 100;
		c1.weighty = 100;
		c1.fill = c1.BOTH;
		c1.anchor = c1.CENTER;
		pan.add(_resourcesToAdd, c1);

		JPanel editPanel = new JPanel();
		c1.gridx = 0;
		c1.gridy = 0;
		c1.weightx = 0;
		c1.weighty = 0;
		c1.fill = c1.NONE;
		c1.anchor = c1.WEST;
		c1.insets = new Insets(0,0,0,0);
		editPanel.add(editInstruct, c1);
		c1.gridx = 0;
		c1.gridy = 1;
		c1.weightx = 100;
		c1.weighty = 1;
		c1.anchor = c1.WEST;
		pan.add(editPanel, c1);

		gbc.insets = new Insets(5,13,5,13);
		gbc.fill = gbc.BOTH;
		gbc.anchor = gbc.WEST;
		c1.gridx = 0;
		c1.gridy = 1;
		gbc.weightx = 1;
		gbc.weighty = 1;
		// The table panel spans two columns and is the only part of this layout given extra width
		// and height (weights 1).
		add(pan, gbc, 0, 6, 2, 1);
		// A new, unchecked box is made on each call. Toggling it sets the external-link flag on
		// every identity in the table at that moment; Add All applies a checked box again to
		// entries added later.
		_externalLinkBox = new JCheckBox(_i18N.getString("externalLink"));
		_externalLinkBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				JCheckBox box = (JCheckBox)ae.getSource();
				Vector identities = _linkTable.getData();
				Iterator it = identities.iterator();
				while (it.hasNext()) {
					ResourceIdentity identity = (ResourceIdentity)it.next();
					identity._linkToExternalFile = box.isSelected();
				}
			}
		});
		gbc.insets = new Insets(5,13,0,13);
		gbc.fill = gbc.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		add(_externalLinkBox, gbc, 0, 7, 1, 1);

		JPanel removeEdit = new JPanel();	
		_remove.setMargin(new Insets(BMARG_TOP, BMARG_LEFT, BMARG_BOTTOM, BMARG_RIGHT));
		_edit.setMargin(new Insets(BMARG_TOP, BMARG_LEFT, BMARG_BOTTOM, BMARG_RIGHT));
		removeEdit.add(_remove);
		removeEdit.add(_edit);
		gbc.insets = new Insets(5,13,5,5);
		gbc.fill = gbc.NONE;
		gbc.anchor = gbc.NORTHWEST;
		gbc.weightx = 0;
		gbc.weighty = 0;
		// Remove/Edit sits in column 0 and Add All/Cancel in column 1 of the same row 8.
		add(removeEdit, gbc, 0, 8, 1, 1);

		JPanel cancelAddAll = new JPanel();
		_addAll.setMargin(new Insets(BMARG_TOP, BMARG_LEFT, BMARG_BOTTOM, BMARG_RIGHT));
		_cancel.setMargin(new Insets(BMARG_TOP, BMARG_LEFT, BMARG_BOTTOM, BMARG_RIGHT));
		cancelAddAll.add(_addAll);
		cancelAddAll.add(_cancel);
		gbc.insets = new Insets(5,5,5,13);
		gbc.anchor = gbc.SOUTHEAST;
		add(cancelAddAll, gbc, 1, 8, 1, 1);

		int width = (int) getContentPane().getPreferredSize().getWidth();
		int height = (int) getContentPane().getPreferredSize().getHeight();
		System.out.println("Setting size to: (" + width + "," + height + ")");
		setSize(width, height);
		pack();
	} // layoutAdvanced

	/**
	 * Overwrites only the grid position and span of the caller's constraints. Fill, anchor, insets
	 * and weights set earlier carry over, so callers set them before each call.
	 */
	private void add(Component c, GridBagConstraints gbc, int x, int y, int w, int h) {
		gbc.gridx = x;
		gbc.gridy = y;
		gbc.gridwidth = w;
		gbc.gridheight = h;
		getContentPane().add(c, gbc);
	}

	private class MyMouseListener implements MouseListener {
		/**
		 * Only double-clicks are examined; directories in the file system return early.
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() >= 2) {
				Object o = _hierarchyViewer.getSelectedValue();
				if (o != null) {
					if (o instanceof FileSystemEntry) {
						FileSystemEntry fse = (FileSystemEntry) o;
						if (fse.isDir())
							return;
					}
				}
			}
		}
           public void mousePressed(MouseEvent e) {}
           public void mouseReleased(MouseEvent e) {}
           public void mouseEntered(MouseEvent e) {}
           public void mouseExited(MouseEvent e) {}
	}
	
	/*
	 * AddRemoteFolderThread
	 */
	
	private class AddRemoteFolderThread extends Thread {
		/**
		 * The viewed folder whose contents this thread loads.
		 */
		private ResourceInfo _ri;
		
		public AddRemoteFolderThread(ResourceInfo ri) {
			_ri = ri;
		}
		
		/**
		 * Shows an indeterminate progress dialog and loads the folder's entries. It adds an
		 * identity for each entry to the table and enables Add All if the table is not empty. It
		 * closes the progress dialog at the end, also after a load error.
		 */
		public void run() {
			CoreProgressDialog dlg = new CoreProgressDialog(_i18N.getString("loadingFolderTitle"), _i18N.getString("loadingFolderText", new String[] {_ri.getResourceName()}),
										"", CoreProgressDialog.TYPE_INDETERMINATE, _thisDlg.getParentWnd(), true);
			dlg.showDialog(0, true);
			Vector viewEntries = new Vector();
							    
			try {
				ImportResourceMod.getViewEntries(_ri, viewEntries, "", _folderFetcher);
			} catch(Exception xcp) {
				if (xcp instanceof ResioXcp) {
					String[] args = {_ri.getResourceName()};
				    showResioXcp((ResioXcp) xcp, _i18N.getString("getFolderTOCError", args));
				} else
					xcp.printStackTrace();
			}
			for (int j = 0; j < viewEntries.size(); j++) {
				ResourceIdentity identity = ImportResourceMod.createIdentity((ViewEntry) viewEntries.elementAt(j),
						 _kmPathStr, _folderFetcher, _showResourceGroups, _dstServerId, _parent);
				if (identity != null)
					_linkTable.addLink(identity);
			}
			if (!_linkTable.isEmpty())
				_addAll.setEnabled(true);
			dlg.dispose();
		}
	}
	/**
	 * Shows the message text that ResioXcpHelper builds for the exception, under the given title,
	 * as an information message.
	 */
	private void showResioXcp(ResioXcp xcp, String title) {
		CoreOptionPane.showMessage(_thisDlg, title, ResioXcpHelper.getErrorMsg(xcp), JOptionPane.INFORMATION_MESSAGE);
	}
	private boolean 	_moreOptionsEnabled = true;
	/**
	 * Static, so the limits set by the last layoutNormal call hold for every open dialog.
	 */
	private static int  	_minWidth = 150;
	private static int 	_minHeight = 90;
	private I18N 		_i18N;
	/**
	 * Set by the button handlers before the dialog is hidden and returned by showDlg.
	 */
	private int 		 _selection;
	private Vector 		_selectedResources = new Vector(10);
	private JButton 		_cancel;
	private JButton 		_add;
	private JButton 		_addToList;
	private JButton 		_remove;
	private JButton 		_edit;
	private JButton 		_addAll;
	private JButton 		_parentDir;
	private JButton 		_placesView;
	private JButton 		_myView;
	private JButton 		_desktop;
	private JButton 		_moreOptionsB;
	private JPanel 		_cancelAdd = null;
	private JPanel 		_iconsPanel;
	private JLabel		_moreOptionsLabel;
	private FolderFetcher _folderFetcher;
	private ResourceChooser _rc;
	private LinkTable 	_linkTable;
	private boolean 		_showResourceGroups;
	private JScrollPane   _resourcesToAdd;
	private boolean 		_editMode;
	private String 		_kmPathStr;
	private CoreDialog 	_thisDlg;
	private ResourceInfo 	_localRootResourceInfo = null;
	private ObjectId 	_dstServerId;
	private JCheckBox     _externalLinkBox;
	private JButton[] 	array_buttons;
	private JLabel[] 		array_labels;
	/**
	 * Passed to the link editor only by showDlg's single-entry shortcut.
	 */
	private boolean 		_bBackgroundCapable = true;
	/**
	 * Button margins used in the table section: 2 pixels top and bottom, 14 pixels left and right.
	 */
	private static int BMARG_TOP = 2;
	private static int BMARG_LEFT = 14;
	private static int BMARG_BOTTOM = 2;
	private static int BMARG_RIGHT = 14;
	/**
	 * Static, so a list left shown when one dialog closes makes the next dialog build its table
	 * section at once.
	 */
	static boolean 		_advanced = false;
	/**
	 * Static folder that later dialogs open in when no folder entry is passed; set by Add, and by
	 * Add All when there is a browser.
	 */
	static FolderEntry 	_lastLocation = null;
}
