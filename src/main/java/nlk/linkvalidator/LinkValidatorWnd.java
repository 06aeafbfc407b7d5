package nlk.linkvalidator;

import core.base.Core;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nlk.IndexServer.ISRHClient;
import nlk.base.ConceptMap;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceGroup;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.event.cmap.CMapDeleteResourceLinkEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.indexer.CMIndex;
import nlk.indexer.CMQuery;
import nlk.util.CMapComponent;
import nlk.util.CMapComponentWndInterface;
import nlk.util.FolderFetcher;
import nlk.util.GeneralUtils;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.OpenDialog;

/**
 *
 * A window that lists the broken resource links grouped by map and lets the user fix them (automatically through a
 * separate FixLinks thread or by choosing another resource) or remove them.
 *
 */
public class LinkValidatorWnd extends CoreWnd {
	// These variables are passed in from outside the WND
	private LinksWorkShop _linksWorkshop;
	private Vector _holeRsrsList; // all non fixed links (taken from LinksWorkshop)
	private Vector _mapsVector; // all maps containing broken links
	private Vector _resVector; // all resources selected (in a specific map) or all resources (in all maps)
	private LinkValidatorMod _mod;
	private Core _core;

	// Location of the last resource chosen, so the chooser opens at the same place next time.
	private ObjectId[] _lastSelection;

	// These class variables are used in different methods
	private boolean _resising = false; /* not used */
	private boolean _isFolder; /* not used */
	private ImageIcon _folderIcon;
	private ImageIcon _mapIcon;
	private ImageIcon _myCmapIcon;
	private ImageIcon _placesIcon;
	private I18N _i18n;

	/* Models for the different JTables */
	private DefaultTableModel _model;
	private DefaultTableModel _descModel;
	private DefaultTableModel _mapsModel;

	// These are table for maps and rlinks
	// _agentTable is the table with all rlinks
	private JTable _agentTable;
	// _mapsTabale is the table with all the maps
	private JTable _mapsTable;

	private Font _font11 = GeneralUtils.FONT_TAHOMA_11;
	private Font _font12 = GeneralUtils.FONT_TAHOMA_12;
	private Font _font13 = GeneralUtils.FONT_TAHOMA_13;

	// Progress dialog shown while fixing a link
	private CoreProgressDialog _dlg;

	// Some access functions.
	public void setParams(LinksWorkShop linksW, LinkValidatorMod mod, Core core) {
		// Parameters are stored before the tables are built, because createTables and both fill
		// methods read these fields.
		_linksWorkshop = linksW;
		_mod = mod;
		_holeRsrsList = _linksWorkshop.getNonFixedLinks();
		_core = core;

		// The map list must be built before fillMapTable and fillResourceTable run, since both
		// read the vectors created here.
		createTables(_holeRsrsList, true);
		fillMapTable();
		fillResourceTable();
	}

	// Method used to transform one vector to another one. When the user has selected the "All
	// resources" option or when teh user has selceted one concrete resource the "big vector"
	// has to be transformed to other vector in order to have the informatin in the correct order
	public void createTables(Vector resources, boolean createMapVector) {
		_resVector = new Vector();
		// This if is used in order to save some time. If only one resource has been selceted
		// it is not necesary to create the list with the maps again
		if (createMapVector) {
			_mapsVector = new Vector();
		}

		ResourceLinkBuilder actualMap = null;
		ResourceLinkBuilder mapInfo = null;

		// Integer used to jump again in the second table to the corresponding map
		Integer mapNum = 0; // just a counter of different maps (no 2 maps are the same)
		for (int i = 0; i < resources.size(); i++) {
			// The information saved in the _holeRcrsList is tranformed to an Object[] with all the information
			Object[] object = (Object[]) resources.elementAt(i);

			ResourceLinkBuilder rlb = (ResourceLinkBuilder) object[2];
			mapInfo = rlb;

			if (actualMap == null) {
				actualMap = mapInfo;
			} else if (!actualMap.getMapId().equals(mapInfo.getMapId())) {
				// The map that just ended is added only when its run is over, which keeps
				// _mapsVector in the same order as mapNum.
				if (createMapVector) {
					_mapsVector.add(actualMap);
				}
				actualMap = mapInfo;
				mapNum++;
			}

			// Only mapNum, rlbInfo and the objec[0] (code) and obj[1] (rName)
			Object[] obj2 = { mapNum, rlb, object[0], object[1] };
			_resVector.add(obj2);
		}

		// Map saved also when it's the last one (no other map to recognize "actualmap")
		if (createMapVector) {
			_mapsVector.add(mapInfo);
		}
	}

	// Used to fill the first table with the different resources and the icons
	public void fillResourceTable() {
		// For every resource a row containing two columns (one for icons and the other one
		// for the resource link label) is added.
		for (int i = 0; i < _resVector.size(); i++) {
			Object[] obj = (Object[]) _resVector.get(i);
			ResourceLinkBuilder rlb = (ResourceLinkBuilder) obj[1];

			int code = ((Integer) obj[2]).intValue();
			// A null name is shown with the fallback text "unknown". The code, however, is always
			// cast as an Integer.
			String rName = obj[3] != null ? obj[3].toString() : "unknown";
			LinkValidatorHelper helper = new LinkValidatorHelper();
			ImageIcon icon = helper.setImageIcons(rName, code);

			// The row is created and added to the "stardar" model of the table.
			Object[] row = new Object[2];
			row[0] = icon;
			row[1] = rlb.getResourceLinkLabel();

			_model.addRow(row);
		}
	}

	// Used to fill the second table with all the maps and the corresponding icons
	public void fillMapTable() {
		for (int k = 0; k < _mapsVector.size(); k++) {
			ResourceLinkBuilder mapInfo = (ResourceLinkBuilder) _mapsVector.get(k);

			Object[] row = new Object[2];
			row[0] = IconMapper.getAssociatedIcon(mapInfo.getCmapMimeType());
			row[1] = mapInfo.getCmapName();

			_mapsModel.addRow(row);
		}
	}

	public void initI18N() {

		// Translations are loaded once. Later calls keep the same instance.
		if (_i18n == null) {
			_i18n = new I18N("nlk.linkvalidator.encodings.LinkValidatorWnd");
		}
	}

	// Returns the type name of this window.
	public static String getStaticWndType() {
		return "LinkValidatorWnd";
	}

	/**
	 * This must run before initComponents, because button texts there are read from _i18n.
	 * Failures to load icons are only printed, which leaves the icon fields unset.
	 */
	private void preInitComponents() {
		initI18N();
		try {
			Class ico = Class.forName("nlk.linkvalidator.LinkValidatorWnd");
			URL folder_url = ico.getResource("images/en_US/folder.gif");
			URL map_url = ico.getResource("images/en_US/cmapfile.gif");
			URL myCmap_url = ico.getResource("images/en_US/myCmaps.gif");
			URL places_url = ico.getResource("images/en_US/places.gif");

			_folderIcon = new ImageIcon(folder_url);
			_mapIcon = new ImageIcon(map_url);
			_myCmapIcon = new ImageIcon(myCmap_url);
			_placesIcon = new ImageIcon(places_url);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Method used to return the WND type.
	public String getContainerType() {
		return "LinkValidatorWnd";
	}

	/**
	 * Creates the table models and sets up the resource link and map tables
	 */
	public void postInitComponents() {
		// Names for the columns headers
		String subcol1 = _i18n.getString("badResourceLink");
		String subcol2 = _i18n.getString("badMap");

		/* Model for the resource link table */
		String[] headers = { " ", subcol1 };
		_model = new DefaultTableModel(headers, 0);

		/* Model for the resource properties */
		String[] headers2 = { _i18n.getString("resourceproperties") };
		_descModel = new DefaultTableModel(headers2, 0);

		/* Model for the second table. It contains information about the errors in maps */
		String[] headers3 = { " ", subcol2 };
		_mapsModel = new DefaultTableModel(headers3, 0);

		/* Renderer that shows either an icon or the text of the cell */
		DefaultTableCellRenderer tableCellRenderer = new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean isFocused, int row, int column) {

				// Focus is always passed as false, so the focused cell gets no focus border.
				Component c = super.getTableCellRendererComponent(table, value, isSelected, false, row, column);

				// Icons are shown without text, everything else as text
				if (value instanceof ImageIcon) {
					((JLabel) c).setIcon((ImageIcon) value);
					((JLabel) c).setText("");
				} else {
					((JLabel) c).setIcon(null);
					((JLabel) c).setText(value == null ? "" : value.toString());
				}

				return c;
			}
		};

		/* Creation of two non editable tables */
		_agentTable = new JTable(_model) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};

		_mapsTable = new JTable(_mapsModel) {
			public boolean isCellEditable(int row, int col) {
				return false;
			}
		};

		// Column size
		_agentTable.setBorder(null);
		for (int i = 0; i <= 1; i++) {
			TableColumn tcol = _agentTable.getColumnModel().getColumn(i);
			TableColumn colmaps = _mapsTable.getColumnModel().getColumn(i);

			switch (i) {
			// The icon column is fixed at 20 pixels in both tables.
			case 0:
				tcol.setPreferredWidth(20);
				tcol.setMinWidth(20);
				tcol.setMaxWidth(20);

				colmaps.setPreferredWidth(20);
				colmaps.setMinWidth(20);
				colmaps.setMaxWidth(20);
				break;

			// Column Two Width Handling Variations
			case 1:
				tcol.setPreferredWidth(100);
				tcol.setMinWidth(25);
				tcol.setMaxWidth(1500);

				colmaps.setPreferredWidth(100);
				colmaps.setMinWidth(25);
				colmaps.setMaxWidth(1500);
				break;
			}
		}

		// Columns are looked up by their header text, so the header values must match the names
		// given to the models above.
		_agentTable.getColumn(" ").setCellRenderer(tableCellRenderer);
		_agentTable.getColumn(subcol1).setCellRenderer(tableCellRenderer);
		_agentTable.setCellSelectionEnabled(false);

		_agentTable.setShowHorizontalLines(false);
		_agentTable.setIntercellSpacing(new Dimension(0, 0));
		_agentTable.setRowSelectionAllowed(true);
		_agentTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_agentTable.setMinimumSize(new Dimension(10, 0));
		_agentTable.getTableHeader().setReorderingAllowed(false);
		_agentTable.setBackground(new Color(255, 255, 255));
		_agentTable.setPreferredScrollableViewportSize(_agentTable.getPreferredSize());
		_agentTable.setShowVerticalLines(false);

		// Add clickable listener on the table
		_agentTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				_agentTableMouseClicked(evt);
			}
		});

		// The table with all the rlinks is inserted with the corner corresponding to the first one
		_tablePanel.getViewport().setView(_agentTable);
		_tablePanel.getViewport().setBackground(_agentTable.getBackground());
		_tablePanel.getViewport().setBorder(_agentTable.getBorder());

		JPanel topr = new JPanel();
		topr.setBorder(new BevelBorder(BevelBorder.RAISED));
		_tablePanel.setCorner("UPPER_RIGHT_CORNER", topr);

		// The second table
		_mapsTable.getColumn(" ").setCellRenderer(tableCellRenderer);
		_mapsTable.getColumn(subcol2).setCellRenderer(tableCellRenderer);
		_mapsTable.setCellSelectionEnabled(false);
		_mapsTable.setShowHorizontalLines(false);
		_mapsTable.setIntercellSpacing(new Dimension(0, 0));
		_mapsTable.setRowSelectionAllowed(true);
		_mapsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_mapsTable.setMinimumSize(new Dimension(10, 0));
		_mapsTable.getTableHeader().setReorderingAllowed(false);
		_mapsTable.setBackground(new Color(255, 255, 255));
		_mapsTable.setPreferredScrollableViewportSize(_mapsTable.getPreferredSize());
		_mapsTable.setShowVerticalLines(false);

		// Add clickable listener to the table
		_mapsTable.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				mapsTableMouseClicked(evt);
			}
		});

		_resourcePane.getViewport().setView(_mapsTable);
		_resourcePane.getViewport().setBackground(_mapsTable.getBackground());
	}

	/**
	 * Removes the resource link from its map, through the open map window if there is one, otherwise by changing and
	 * saving the map directly.
	 */
	protected void deleteResource(ResourceLink rlinkToRemove, int index) {
		ConceptMap cm = rlinkToRemove.getResourceGroupRef().getNodeRef().getConceptMapRef();
		ResourceInfo ri = cm.getResourceInfoRef();

		try {
			// When the map is open in a window, the deletion is sent as an event to that window's
			// map component, and this method returns without queueing a save.
			Enumeration cmapWnds = _core.getAllWndInstances("CMapWnd");
			CMapComponentWndInterface w = null;
			ResourceInfo ri2;
			while (true) {
				if (!(cmapWnds.hasMoreElements())) {
					break;
				}
				w = (CMapComponentWndInterface) cmapWnds.nextElement();
				ri2 = w.getCMapComponentInFocus().getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();

				if (ri2.getResourceId().equals(ri.getResourceId())) {
					CMapDeleteResourceLinkEvt ev2 = new CMapDeleteResourceLinkEvt(_mod);
					CMapComponent currentCMap = w.getCMapComponentInFocus();

					ev2._ge = rlinkToRemove.getSelectedGraphicalRepRef();
					ev2._cmapComp = currentCMap;
					ResourceGroup rg = rlinkToRemove.getResourceGroupRef();

					_core.postModuleEvt(ev2);
					// After the event is posted, a group left with no links is removed from its
					// node.
					ev2._ge = rg.getSelectedGraphicalRepRef();
					if (!rg.getResourceLinkRefs().hasMoreElements()) {
						rg.getNodeRef().removeResourceGroup(rg.getId());
					}
					removeRow(index);
					removeFromHoleList(rlinkToRemove.getResourceReferenceRef().getResourceId());
					return;
				}
			}

			// When no window has the map open, the model is changed directly and the map is queued
			// for saving.
			ResourceGroup rg = rlinkToRemove.getResourceGroupRef();
			rg.removeResourceLink(rlinkToRemove);

			if (!rg.getResourceLinkRefs().hasMoreElements()) {
				rg.getNodeRef().removeResourceGroup(rg.getId());
			}

			removeRow(index);

			// Only the first entry with the same referenced resource id is dropped. Without this,
			// ticking "all" would list the removed link again.
			removeFromHoleList(rlinkToRemove.getResourceReferenceRef().getResourceId());

			// The map is queued before the saver starts, and the queue is closed only after that.
			_linksWorkshop.putMapsToSave(rlinkToRemove);
			new MapSaver(_linksWorkshop, _mod, _core).start();
			_linksWorkshop.setEndPuttingMaps();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens a resource chooser for the selected link and, if the user picks a resource, repoints
	 * the link to it. A row must be selected, because index is used in _resVector without a check.
	 */
	public void chooseOther() {
		FolderFetcher ff = new FolderFetcher(_core, _mod);
		OpenDialog openDlg = new OpenDialog(ff);

		int index = _agentTable.getSelectedRow();
		Object[] values = (Object[]) _resVector.get(index);
		ResourceLinkBuilder rlb = (ResourceLinkBuilder) values[1];

		ResourceLink rlink;

		// The order in _lastSelection is server, project, resource, and it matches the arguments
		// of go.
		if (_lastSelection != null) {
			// After selecting the target resource sets the serverId, projectId andResourceId
			ObjectId sId = _lastSelection[0];
			ObjectId pId = _lastSelection[1];
			ObjectId rId = _lastSelection[2];

			openDlg.go(sId, pId, rId);
		} else {
			// First time the user tries to choose other resource the opened folder should
			// contain the current map.
			ResourceInfo ri = Utilities.findKnolegeModel(_mod, _core, rlb.getCmapServerId(), rlb.getCmapProjectId(),
					rlb.getCmapResourceId());
			if (ri != null) {
				ObjectId sId = ri.getCachedServerId();
				ObjectId pId = ri.getCachedProjectId();
				ObjectId rId = ri.getResourceId();
				openDlg.go(sId, pId, rId);
			}
		}

		openDlg.centerOnCoreWnd();
		rlink = null;

		try {
			rlink = rlb.getResourceLink(_core, _mod);
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		openDlg.setTitle(_i18n.getString("Choose_Resource"));
		openDlg.setName(_i18n.getString("Resource_Chooser"));
		openDlg.centerOnCoreWnd();

		// Only a dialog result of 1 applies the choice. Any other result leaves the link as it is.
		if (openDlg.showDlg() == OpenDialog.OK_SELECTED) {

			ResourceInfo ri = openDlg.getSelectedItem();
			if (ri != null) {
				// The chosen location is kept so that the next chooser opens at the same place.
				_lastSelection = new ObjectId[3];
				_lastSelection[0] = ri.getCachedServerId();
				_lastSelection[1] = ri.getCachedProjectId();
				_lastSelection[2] = ri.getResourceId();

				// This id is read before fixLink runs, and it is matched against the stored list
				// entries.
				ObjectId old = rlink.getResourceReferenceRef().getResourceId();

				new LinksFixer(_linksWorkshop, _mod, _core).fixLink(rlink, ri);
				_linksWorkshop.putMapsToSave(rlink);

				new MapSaver(_linksWorkshop, _mod, _core).start();
				_linksWorkshop.setEndPuttingMaps();

				removeRow(index);

				removeFromHoleList(old);
			}
		}

		// If removing the row left nothing selected, the actions are disabled because they all
		// need a selected row.
		if (_agentTable.getSelectedRow() < 0) {
			_fixLinkButton.setEnabled(false);
			_removeResourceBtn.setEnabled(false);
			_chooseBtn.setEnabled(false);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		jPanel1 = new JPanel();

		jPanel11 = new JPanel();

		_iconLabel = new JLabel();

		jPanel2 = new JPanel();

		jPanel9 = new JPanel();

		jPanel3 = new JPanel();

		_fixLinkButton = new JButton();

		_chooseBtn = new JButton();

		jPanel10 = new JPanel();

		_removeResourceBtn = new JButton();

		_doneBtn = new JButton();

		jPanel4 = new JPanel();

		jPanel5 = new JPanel();

		jPanel6 = new JPanel();

		jPanel15 = new JPanel();

		jSplitPane1 = new JSplitPane();

		jPanel7 = new JPanel();

		jPanel12 = new JPanel();

		jSplitPane2 = new JSplitPane();

		jPanel14 = new JPanel();

		_tablePanel = new JScrollPane();

		jPanel16 = new JPanel();

		_allListCheck = new JCheckBox();

		_resourcePane = new JScrollPane();

		jPanel13 = new JPanel();

		jPanel8 = new JPanel();

		jSeparator2 = new JSeparator();

		jPanel20 = new JPanel();

		jPanel21 = new JPanel();

		jPanel19 = new JPanel();

		_rlinkNameLbl = new JLabel();

		_htmlPanel = new JScrollPane();

		/* To avoid Tables scrolling */
		_htmlArea = new JEditorPane() {
			public void scrollRectToVisible(Rectangle r) {
			}
		};

		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				exitForm(evt);
			}
		});

		jPanel1.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		jPanel1.setMinimumSize(new Dimension(0, 0));
		jPanel1.setPreferredSize(new Dimension(75, 13));
		jPanel11.setAlignmentX(1.0F);

		jPanel11.add(_iconLabel);

		jPanel1.add(jPanel11);

		getContentPane().add(jPanel1, BorderLayout.NORTH);

		jPanel2.setLayout(new GridBagLayout());

		jPanel2.setFont(new Font("Dialog", Font.PLAIN, 11));
		jPanel2.setFont(_font11);
		jPanel2.setPreferredSize(new Dimension(292, 45));

		jPanel9.setLayout(new GridBagLayout());

		jPanel9.setFont(_font13);
		jPanel3.setLayout(new GridBagLayout());

		jPanel3.setFont(_font13);
		// The Dialog font is replaced at once by the shared font on the next line. The same
		// pattern repeats for the other buttons.
		_fixLinkButton.setFont(new Font("Dialog", Font.PLAIN, 11));
		_fixLinkButton.setFont(_font11);
		_fixLinkButton.setText(_i18n.getString("fixLinkBtn"));

		_fixLinkButton.setEnabled(false);
		_fixLinkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_fixLinkButtonActionPerformed(evt);
			}
		});

		GridBagConstraints gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 11);
		jPanel3.add(_fixLinkButton, gridBagConstraints);

		_chooseBtn.setFont(new Font("Dialog", Font.PLAIN, 11));
		_chooseBtn.setFont(_font11);
		_chooseBtn.setText(_i18n.getString("choose"));
		_chooseBtn.setEnabled(false);
		_chooseBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_chooseBtnActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 0.05;
		jPanel3.add(_chooseBtn, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		jPanel9.add(jPanel3, gridBagConstraints);

		jPanel10.setLayout(new GridBagLayout());

		jPanel10.setFont(_font13);
		_removeResourceBtn.setFont(new Font("Dialog", Font.PLAIN, 11));
		_removeResourceBtn.setFont(_font11);
		_removeResourceBtn.setText(_i18n.getString("remove_resource"));
		_removeResourceBtn.setEnabled(false);
		_removeResourceBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_removeResourceBtnActionPerformed(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.insets = new Insets(0, 0, 0, 11);
		jPanel10.add(_removeResourceBtn, gridBagConstraints);

		_doneBtn.setFont(new Font("Dialog", Font.PLAIN, 11));
		_doneBtn.setFont(_font11);
		_doneBtn.setText(_i18n.getString("doneBtn"));
		_doneBtn.setToolTipText("");
		_doneBtn.setMaximumSize(new Dimension(81, 26));
		_doneBtn.setMinimumSize(new Dimension(81, 26));
		_doneBtn.setPreferredSize(new Dimension(81, 26));
		_doneBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_doneBtnActionPerformed(evt);
			}
		});

		jPanel10.add(_doneBtn, new GridBagConstraints());

		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		jPanel9.add(jPanel10, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 13, 0, 13);
		jPanel2.add(jPanel9, gridBagConstraints);

		getContentPane().add(jPanel2, BorderLayout.SOUTH);

		jPanel4.setPreferredSize(new Dimension(13, 10));
		getContentPane().add(jPanel4, BorderLayout.EAST);

		jPanel5.setPreferredSize(new Dimension(13, 10));
		getContentPane().add(jPanel5, BorderLayout.WEST);

		jPanel6.setLayout(new BoxLayout(jPanel6, BoxLayout.Y_AXIS));

		jPanel6.setPreferredSize(new Dimension(500, 391));
		jPanel15.setLayout(new BoxLayout(jPanel15, BoxLayout.Y_AXIS));

		jSplitPane1.setBorder(null);
		jSplitPane1.setDividerLocation(200);
		jSplitPane1.setOrientation(JSplitPane.VERTICAL_SPLIT);
		jSplitPane1.setAlignmentX(0.5f);
		jSplitPane1.setAlignmentY(0.5f);
		jSplitPane1.setContinuousLayout(true);
		jSplitPane1.setDebugGraphicsOptions(-1);
		jPanel7.setLayout(new BoxLayout(jPanel7, BoxLayout.Y_AXIS));

		jPanel12.setLayout(new BoxLayout(jPanel12, BoxLayout.X_AXIS));

		jSplitPane2.setDividerLocation(232);
		jSplitPane2.setDividerSize(11);
		jSplitPane2.setContinuousLayout(true);
		jPanel14.setLayout(new BoxLayout(jPanel14, BoxLayout.Y_AXIS));

		_tablePanel.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		_tablePanel.setFont(new Font("Dialog", Font.PLAIN, 11));
		jPanel14.add(_tablePanel);

		jPanel16.setLayout(new GridBagLayout());

		jPanel16.setBackground(new Color(218, 219, 220));
		jPanel16.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		jPanel16.setFont(new Font("Arial", Font.PLAIN, 12));
		jPanel16.setMaximumSize(new Dimension(32767, 22));
		jPanel16.setMinimumSize(new Dimension(10, 22));
		jPanel16.setPreferredSize(new Dimension(10, 22));
		_allListCheck.setBackground(new Color(218, 219, 220));
		_allListCheck.setFont(new Font("Dialog", Font.PLAIN, 9));
		_allListCheck.setSelected(true);
		_allListCheck.setText(_i18n.getString("wndCheckList"));
		_allListCheck.setAlignmentX(0.5f);
		_allListCheck.setBorder(null);
		_allListCheck.setMargin(new Insets(0, 0, 0, 0));
		_allListCheck.setMaximumSize(new Dimension(250, 17));
		_allListCheck.setMinimumSize(new Dimension(250, 17));
		_allListCheck.setPreferredSize(new Dimension(250, 17));

		_allListCheck.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				_allListCheckItemStateChanged(evt);
			}
		});

		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 3, 0, 0);
		jPanel16.add(_allListCheck, gridBagConstraints);

		jPanel14.add(jPanel16);

		jSplitPane2.setRightComponent(jPanel14);

		_resourcePane.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1)));
		_resourcePane.setFont(new Font("Dialog", Font.PLAIN, 11));
		jSplitPane2.setLeftComponent(_resourcePane);

		jPanel12.add(jSplitPane2);

		jPanel7.add(jPanel12);

		jPanel13.setLayout(new BoxLayout(jPanel13, BoxLayout.X_AXIS));

		jPanel13.setMinimumSize(new Dimension(243, 40));
		jPanel13.setPreferredSize(new Dimension(243, 8));
		jPanel7.add(jPanel13);

		jSplitPane1.setLeftComponent(jPanel7);

		jPanel8.setLayout(new BoxLayout(jPanel8, BoxLayout.Y_AXIS));

		jSeparator2.setMaximumSize(new Dimension(32767, 2));
		jPanel8.add(jSeparator2);

		jPanel20.setMaximumSize(new Dimension(32767, 10));
		jPanel8.add(jPanel20);

		jPanel21.setLayout(new BoxLayout(jPanel21, BoxLayout.Y_AXIS));

		jPanel21.setBorder(new EtchedBorder());
		jPanel19.setLayout(new GridBagLayout());

		jPanel19.setFont(new Font("Dialog", Font.PLAIN, 11));
		jPanel19.setMaximumSize(new Dimension(32767, 20));
		jPanel19.setMinimumSize(new Dimension(10, 20));
		jPanel19.setPreferredSize(new Dimension(10, 20));
		_rlinkNameLbl.setFont(new Font("Dialog", Font.PLAIN, 11));
		_rlinkNameLbl.setMaximumSize(new Dimension(3000, 15));
		_rlinkNameLbl.setPreferredSize(new Dimension(200, 15));
		gridBagConstraints = new GridBagConstraints();

		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);
		jPanel19.add(_rlinkNameLbl, gridBagConstraints);

		jPanel21.add(jPanel19);

		_htmlPanel.setBorder(null);
		_htmlArea.setEditable(false);
		_htmlArea.setContentType("text/html");
		_htmlArea.setAutoscrolls(false);
		_htmlPanel.setViewportView(_htmlArea);

		jPanel21.add(_htmlPanel);

		jPanel8.add(jPanel21);

		jSplitPane1.setRightComponent(jPanel8);

		jPanel15.add(jSplitPane1);

		jPanel6.add(jPanel15);

		getContentPane().add(jPanel6, BorderLayout.CENTER);

		pack();
	}

	private void _chooseBtnActionPerformed(ActionEvent evt) {
		chooseOther();
	}

	/**
	 * The user is asked for confirmation first. The default option is "Don't Remove", and only
	 * option 0 goes on to delete.
	 */
	private void _removeResourceBtnActionPerformed(ActionEvent evt) {
		int index = _agentTable.getSelectedRow();
		Object[] values = (Object[]) _resVector.get(index);
		ResourceLinkBuilder rlb = (ResourceLinkBuilder) values[1];

		String title = _i18n.getString("removeDlgTitle");
		String body1 = _i18n.getString("removeDlgBdy1");
		String body2 = _i18n.getString("removeDlgBdy2");
		String body = body1 + rlb.getResourceLinkLabel() + body2 + rlb.getCmapName() + "\"?";

		String[] options = new String[2];
		String remove = "Remove";
		String dontRemove = "Don't Remove";
		options[0] = remove;
		options[1] = dontRemove;

		CoreOptionPane pane = new CoreOptionPane(title, body, this, options, dontRemove);
		int selection = pane.showMessage();

		if (selection != 0) {
			return;
		}

		// The buttons are disabled during the deletion so the same row cannot be acted on twice.
		_fixLinkButton.setEnabled(false);
		_removeResourceBtn.setEnabled(false);
		ResourceLink rlink = null;

		try {
			rlink = rlb.getResourceLink(_core, _mod);
			deleteResource(rlink, index);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (_agentTable.getSelectedRow() < 0) {
			_fixLinkButton.setEnabled(false);
			_removeResourceBtn.setEnabled(false);
			_chooseBtn.setEnabled(false);
		}
	}

	/**
	 * Only the checked state rebuilds the full list. Unchecking happens when a map is clicked, and
	 * that path refills the table itself.
	 */
	private void _allListCheckItemStateChanged(ItemEvent evt) {
		if (_allListCheck.isSelected()) {
			while (_model.getRowCount() > 0) {
				_model.removeRow(0);
			}
			// The map vector is rebuilt as well, so mapNum values line up with the maps table
			// again.
			createTables(_holeRsrsList, true);
			fillResourceTable();
		}
	}

	/**
	 * The fix runs on its own thread while the progress dialog is shown. The thread reads _dlg to
	 * check for aborts, so _dlg is assigned before the thread is started.
	 */
	private void _fixLinkButtonActionPerformed(ActionEvent evt) {
		FixLinks fl = new FixLinks();

		_dlg = new CoreProgressDialog(_i18n.getString("title_progress_dialog"),
				_i18n.getString("Trying_to_fix_Broken_Link"), "", 1, this, false, 2, 3, _i18n.getString("stop"));
		fl.start();

		_dlg.showDialog(1, true);
		_dlg.addCancelActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Cancelling closes every workshop queue before cancelAll, so workers waiting on a
				// queue can finish.
				_linksWorkshop.setEndPuttingResourcesToValidate();
				_linksWorkshop.setEndPuttingResourcesToFix();
				_linksWorkshop.setEndPuttingMaps();
				_linksWorkshop.cancelAll();
			}
		});
	}

	/**
	 * Shows only the links of the clicked map. _resVector is first rebuilt from the full list, so
	 * that its mapNum values equal rows of the maps table before filtering.
	 */
	private void mapsTableMouseClicked(MouseEvent evt) {
		_fixLinkButton.setEnabled(false);
		_removeResourceBtn.setEnabled(false);
		_chooseBtn.setEnabled(false);

		createTables(_holeRsrsList, false);
		int mapIndex = _mapsTable.getSelectedRow();

		if (mapIndex >= 0) {
			_allListCheck.setSelected(false);
			Vector resources = new Vector();

			for (int i = 0; i < _resVector.size(); i++) {
				Object[] resource = (Object[]) _resVector.get(i);
				int tempMapIndex = ((Integer) resource[0]).intValue();

				if (tempMapIndex == mapIndex) {
					// Entries are packed back into the input layout {code, name,
					// ResourceLinkBuilder} that createTables expects.
					Object[] obj = { resource[2], resource[3], resource[1] };
					resources.add(obj);
				}
			}

			int rows = _model.getRowCount();

			while (_model.getRowCount() > 0) {
				_model.removeRow(0);
			}

			// After this call _resVector holds only the chosen map's links, and all of them have
			// mapNum 0.
			createTables(resources, false);
			fillResourceTable();
		}
	}

	/**
	 * When the user chooses one resource link the HTML area shows detailed information about it and, if all links are
	 * listed, the map containing it is selected. Also, some buttons (like fix link) will then be enabled
	 */
	private void _agentTableMouseClicked(MouseEvent evt) {
		if (_agentTable.getSelectedRow() >= 0) {
			_fixLinkButton.setEnabled(true);
			_removeResourceBtn.setEnabled(true);
			_chooseBtn.setEnabled(true);
			int index = _agentTable.getSelectedRow();
			Object[] values = (Object[]) _resVector.get(index);

			ResourceLinkBuilder rlb = (ResourceLinkBuilder) values[1];

			// Only in the full list does mapNum equal a maps table row, so the map is only
			// selected to match in that case.
			if (_allListCheck.isSelected()) {
				int mapIndex = ((Integer) values[0]).intValue();
				_mapsTable.setRowSelectionInterval(mapIndex, mapIndex);
			}

			MIMEType mtype = rlb.getRlinkMIMEType();

			String type = IconMapper.getUserFriendlyName(mtype.toString());

			int code = ((Integer) values[2]).intValue();
			LinkValidatorHelper helper = new LinkValidatorHelper();

			String errorMsg = helper.setErrorMessage(values[3].toString(), code);
			String realName = rlb.getRlinkResourceName();

			realName = realName != null ? realName : "unknown";
			String targetResource = _i18n.getString("tergetResource");
			String resourceLabel = _i18n.getString("resourceLabel");
			String resourceRealName = _i18n.getString("resourceRealName");
			String resourceType = _i18n.getString("resourceType");
			String problemDescription = _i18n.getString("problemDescription");
			String badConceptMap = _i18n.getString("badConceptMap");
			String name = _i18n.getString("name");
			String badConcept = _i18n.getString("badConcept");

			_rlinkNameLbl.setText(rlb.getResourceLinkLabel());
			_htmlArea.setBorder(new EmptyBorder(new Insets(5, 2, 5, 2)));

			// Label and name texts are joined into the HTML as they are. The translated strings
			// are expected to carry their own separators.
			_htmlArea.setText("<font face='Tahoma' size='3'>" + targetResource + "<BR>" + resourceLabel
					+ rlb.getResourceLinkLabel() + "<BR>" + resourceRealName + realName + "<BR>" + resourceType + type
					+ "<BR>" + problemDescription + "<i>" + errorMsg + "</i><BR><BR>" + badConceptMap + "<BR>" + name
					+ rlb.getCmapName() + "<BR>" + badConcept + rlb.getConceptLabel());
		}

	}

	/**
	 * 
	 * Gets all local hits and all the remote ones too, then creates a RLinkChooser. If there's only one hit and it has
	 * the same name then that one will be chosen.
	 * 
	 * @param rl
	 */
	public boolean showReplacements(ResourceLink rl) {
		String query = new String();
		String resourceName = rl.getCachedResourceName();

		if (resourceName == null) {
			resourceName = rl.getResourceName();
		}
		// Everything up to and including the first ':' is dropped. For example, "abc:Notes.txt"
		// gives the query title:"Notes.txt".
		if (resourceName.indexOf(':') >= 0) {
			int bIdx = resourceName.indexOf(':') + 1;
			int eIdx = resourceName.length();

			query = "title:\"" + resourceName.substring(bIdx, eIdx) + "\"";
		} else {
			query = "title:\"" + resourceName + "\"";
		}

		System.out.println("=======================QUERY: " + query);
		ISRHClient isc = CMIndex.getISClient();
		Vector rHits = null;

		// The remote search is optional. When there is no client, no connection, or an error,
		// rHits stays null and only local hits are used.
		if (isc != null) {
			try {
				isc.init();
				if (isc.connected()) {
					rHits = isc.query(query);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// An abort is checked between the slow steps so that cancelling stops the search early.
		if (_dlg.checkAbort()) {
			return false;
		}

		CMIndex.setReady(true);

		if (_dlg.checkAbort()) {
			return false;
		}
		
		CMQuery.init();
		Vector hits = CMQuery.submitLocal(query);
		RLinkChooser rc = new RLinkChooser(this, _mod, _core, rl, true);

		if (_dlg.checkAbort()) {
			return false;
		}

		// The try only guards the log line when hits is null.
		try {
			System.out.println("=====Got  " + hits.size() + " local hits");
		} catch (Exception e) {
			System.out.println("=====Got 0 local hits. hits = " + hits);
		}

		if (hits != null) {
			rc.addToList(hits, rl.getResourceName(), rl.getCachedResourceMIMEType().getMajorType());
		}

		try {
			System.out.println("=====Got  " + rHits.size() + " remote hits");
		} catch (Exception e) {
			System.out.println("=====Got 0 remote hits. hits = " + rHits);
		}

		if (rHits != null) {
			// Remote hits are compared with the lowercased name, and local hits with the name as
			// stored.
			rc.addToList(rHits, rl.getResourceName().toLowerCase(), rl.getCachedResourceMIMEType().getMajorType());
		}

		Toolkit.getDefaultToolkit().getScreenSize();

		// With no hits the user can pick a resource by hand. Either way, false is returned and the
		// row stays.
		if (rc._resourceTable.getRowCount() == 0) {

			String[] options = { "Choose Another", "Cancel" };
			String noMatchesTit = _i18n.getString("noMatchesTit");
			String noMatchesMsg = _i18n.getString("noMatchesMsg");

			CoreOptionPane pane = new CoreOptionPane(noMatchesTit, noMatchesMsg, this, options, options[0]);

			int selection = pane.showMessage();

			if (selection == 0) {
				chooseOther();
			}

			_dlg.dispose();
			return false;
		} else if (rc._resourceTable.getRowCount() == 1
				&& resourceName.toLowerCase().equals(rc.getlastRR().getResourceInfo().getResourceName().toLowerCase())) {
			new LinksFixer(_linksWorkshop, _mod, _core).fixLink(rl, rc.getRInfo(0));
			_linksWorkshop.putMapsToSave(rl);

			new MapSaver(_linksWorkshop, _mod, _core).start();
			_linksWorkshop.setEndPuttingMaps();
			_dlg.dispose();

			return true;
		} else {
			rc.setTableFocus();
			// fixBest returns -1 when no hit qualifies, and the chooser is then shown to the user.
			int fixBest = rc.fixBest(rl.getCachedResourceName(), getPath(rl.getCachedPathToResource()));

			if (fixBest != -1) {
				new LinksFixer(_linksWorkshop, _mod, _core).fixLink(rl, rc.getRInfo(fixBest));
				_linksWorkshop.putMapsToSave(rl);

				new MapSaver(_linksWorkshop, _mod, _core).start();
				_linksWorkshop.setEndPuttingMaps();
				_dlg.dispose();

				return true;
			}

			if (_dlg.checkAbort()) {
				return false;
			}

			// The progress dialog is closed before the chooser opens.
			_dlg.dispose();
			rc.setVisible(true);

			if (rc._selection != null) {
				new LinksFixer(_linksWorkshop, _mod, _core).fixLink(rl, rc._selection);
				_linksWorkshop.putMapsToSave(rl);

				new MapSaver(_linksWorkshop, _mod, _core).start();
				_linksWorkshop.setEndPuttingMaps();

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * FixLinks does an automatic fix of the selected broken link. If the map is remote and the resource is local and
	 * exists in the server, the link is fixed to My Maps; otherwise, if the resource reader representation can be
	 * loaded, it is used to fix the link. If neither works, showReplacements is called to look for a replacement
	 * (RLinkChooser).
	 */
	class FixLinks extends Thread {
		private LinkValidatorWnd _lvw; /* not used */

		public void run() {
			int index = _agentTable.getSelectedRow();
			Object[] values = (Object[]) _resVector.get(index);

			ResourceLinkBuilder rlb = (ResourceLinkBuilder) values[1];
			ResourceLink rlink = null;

			try {
				rlink = rlb.getResourceLink(_core, _mod);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ObjectId old = rlink.getResourceReferenceRef().getResourceId();
			GetResourceReaderRepEvt grevt = _mod.getResourceReaderRep(rlb);
			// The tables, their vectors and the buttons are changed on the Swing thread, which reads them.
			Runnable removeIt = new Runnable() {
				public void run() {
					removeRow(index);
					removeFromHoleList(old);
				}
			};

			// The fix to My Maps needs all three conditions: the map is not local, the resource is
			// local, and the resource exists on the server.
			if (!_mod.isLocalMap(rlb) && _mod.isLocalResource(rlb) && _mod.isResourceInServer(rlb)) {
				// In the two automatic paths the row's removal is queued before the link is fixed,
				// and the entry is dropped from _holeRsrsList with it.
				SwingUtilities.invokeLater(removeIt);

				new LinksFixer(_linksWorkshop, _mod, _core).fixLinkToMyMaps(rlink);
				_linksWorkshop.putMapsToSave(rlink);

				new MapSaver(_linksWorkshop, _mod, _core).start();
				_linksWorkshop.setEndPuttingMaps();
				_dlg.dispose();
			} else if (grevt != null && grevt._resourceReader != null) {
				SwingUtilities.invokeLater(removeIt);
				new LinksFixer(_linksWorkshop, _mod, _core).fixLink(rlink, grevt);
				_linksWorkshop.putMapsToSave(rlink);

				new MapSaver(_linksWorkshop, _mod, _core).start();
				_linksWorkshop.setEndPuttingMaps();
				_dlg.dispose();
			} else {
				// Only a successful replacement removes the row and drops the first matching entry
				// from the full list.
				if (showReplacements(rlink)) {
					SwingUtilities.invokeLater(removeIt);
				}
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (_agentTable.getSelectedRow() < 0) {
						_fixLinkButton.setEnabled(false);
						_removeResourceBtn.setEnabled(false);
						_chooseBtn.setEnabled(false);
					}
				}
			});
		}
	}

	/**
	 * The Done button closes the window
	 */
	private void _doneBtnActionPerformed(ActionEvent evt) {
		exitForm(null);
	}

	/**
	 * Closes the window.
	 */
	private void exitForm(WindowEvent evt) {
		// _dlg is cleared and workshop queues are cancelled before the window is destroyed. If
		// anything fails, destroy is the fallback.
		try {
			_dlg = null;
			_linksWorkshop.cancelAll();
			_mapsVector.removeAllElements();
			_core.destroyWnd(this);
		} catch (Exception e) {
			destroy();
		}
	}

	/**
	 * Returns the row of the map with the given name, or -1 if it is not in the table.
	 */
	public int getMapIndex(String name) {
		int k = 0;

		while (k < _mapsVector.size() && !name.equals(((ResourceLinkBuilder) _mapsVector.get(k)).getCmapName())) {
			k++;
		}

		if (k < _mapsVector.size()) {
			return k;
		} else {
			System.out.println("***");
			System.out.println("LinkValidator: the map can not be found in the table");
			System.out.println("***");

			return -1;
		}
	}

	/**
	 * After fixing the resource, it's removed from the table to indicate the user that the resource has been fixed. If
	 * it's the last resource in the map, then it's removed too (the map).
	 */
	public void removeRow(int index) {
		Object[] values = (Object[]) _resVector.get(index);
		int indexMap = ((Integer) values[0]).intValue();
		_resVector.remove(index);
		_model.removeRow(index);

		if (!moreResources(indexMap)) {
			// The map row is found by map id, because filtered entries all carry mapNum 0. Later
			// map numbers are shifted down so they match the maps table again.
			ResourceLinkBuilder rlb = (ResourceLinkBuilder) values[1];
			int mapRow = indexMap;
			for (int k = 0; k < _mapsVector.size(); k++) {
				if (((ResourceLinkBuilder) _mapsVector.get(k)).getMapId().equals(rlb.getMapId())) {
					mapRow = k;
					break;
				}
			}
			_mapsVector.remove(mapRow);
			_mapsModel.removeRow(mapRow);
			for (int k = 0; k < _resVector.size(); k++) {
				Object[] rest = (Object[]) _resVector.get(k);
				int num = ((Integer) rest[0]).intValue();
				if (num > indexMap) {
					rest[0] = Integer.valueOf(num - 1);
				}
			}
		}
	}

	/**
	 * This method is only called from remove row. It checks if there're more resources located in that map. If not,
	 * the map must be deleted.
	 */
	public boolean moreResources(int indexMap) {
		for (int i = 0; i < _resVector.size(); i++) {
			Object[] values = (Object[]) _resVector.get(i);
			int indexThisMap = ((Integer) values[0]).intValue();

			if (indexThisMap == indexMap) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Drops the first entry of the full list whose referenced resource id equals the given id.
	 */
	private void removeFromHoleList(ObjectId id) {
		for (int k = 0; k < _holeRsrsList.size(); k++) {
			Object[] entry = (Object[]) _holeRsrsList.get(k);
			if (((ResourceLinkBuilder) entry[2]).getResRefResId().equals(id)) {
				_holeRsrsList.remove(k);
				break;
			}
		}
	}

	/**
	 * Joins the elements of the vector into a path, each followed by '/'.
	 */
	public String getPath(Vector v) {
		Object[] vect = v.toArray();
		String path = "";

		for (int i = 0; i < vect.length; i++) {
			path += (String) vect[i] + "/";
		}

		return path;
	}

	private JButton _chooseBtn;
	private JButton _removeResourceBtn;
	private JButton _doneBtn;
	private JButton _fixLinkButton;
	private JLabel _iconLabel;
	private JCheckBox _allListCheck;
	private JEditorPane _htmlArea;
	private JLabel _rlinkNameLbl;
	private JPanel jPanel1;
	private JPanel jPanel10;
	private JPanel jPanel11;
	private JPanel jPanel12;
	private JPanel jPanel13;
	private JPanel jPanel14;
	private JPanel jPanel15;
	private JPanel jPanel16;
	private JPanel jPanel19;
	private JPanel jPanel2;
	private JPanel jPanel20;
	private JPanel jPanel21;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JPanel jPanel7;
	private JPanel jPanel8;
	private JPanel jPanel9;
	private JSeparator jSeparator2;
	private JSplitPane jSplitPane1;
	private JSplitPane jSplitPane2;
	private JScrollPane _htmlPanel;
	private JScrollPane _tablePanel;
	private JScrollPane _resourcePane;

	/**
	 * Creates new form LinkValidatorWnd
	 * 
	 * @param core
	 */
	public LinkValidatorWnd(Core core) {
		super(core);
		// The order matters. Icons and i18n are set up first, then the components, then the tables
		// that go into the created panes.
		preInitComponents();
		initComponents();
		setSize(500, 450);
		postInitComponents();
		setTitle(_i18n.getString("wndTitle"));
	}
}
