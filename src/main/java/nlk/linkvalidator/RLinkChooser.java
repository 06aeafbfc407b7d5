/*
 * Shows a dialog that offers replacement resources for one broken resource link and leaves the
 * user's choice in _selection. The caller builds it from the broken ResourceLink, fills the table
 * through either addToList overload (Lucene search hits or a Vector of ResourceSearchResult), may
 * call setTableFocus, shows it, and then reads the choice. Each table row has a matching AllInfo
 * at the same index in _resources, and the selection handler, preview and Accept all look up
 * _resources by the selected row. Folder paths and resource readers come from the core as
 * synchronous request and reply events. Cancel and window close set _selection to null, Accept
 * stores the row's _info, and Browse stores a ResourceInfo picked in an OpenDialog.
 */
package nlk.linkvalidator;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.EventSynchronizer;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Hashtable;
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
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import nlk.base.ConceptMap;
import nlk.base.ExtImageIcon;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReader;
import nlk.event.resourceManager.GetFolderPathToResourceEvt;
import nlk.event.resourceManager.GetFolderPathToResourceRepEvt;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.indexer.ResourceSearchResult;
import nlk.resourceViewers.imageViewer.ImageViewerComponent;
import nlk.resourceViewers.textViewer.TextViewerComponent;
import nlk.util.FolderFetcher;
import nlk.util.GeneralUtils;
import nlk.util.IconMapper;
import nlk.util.resourceChoosers.OpenDialog;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.Hits;

/**
 * RLinkChooser is a resource link chooser dialog for selecting and changing the
 * a broken rlink to a new and existing one.
 * 
 * @extends CoreDialog
 */
public class RLinkChooser extends CoreDialog {

	/** This is a variable used to send the selection back */
	protected Object _selection;

	/** The main module instantiating this one. */
	private LinkValidatorMod _mod;

	/** Reference to the core (needed to send events). */
	private Core _core;

	/** The button used to choose the resource. */
	private JButton _acceptButton;

	/** The button used to cancel the dialog. */
	private JButton _cancellBtn;

	/** The text area displaying the properties of the broken link. */
	private JTextArea _rlinkDesc;

	/** The 'Browse' button. */
	private JButton _browse;

	/**
	 * Turns the preview pane on and off; it stays disabled until the selection handler has run for
	 * a selected row.
	 */
	private JCheckBox _viewCheckBox;

	/** The table displaying the resources to choose from. */
	protected JTable _resourceTable;

	/**
	 * Localized strings; the constructor creates it before any lookup, and initComponents reads
	 * labels from it.
	 */
	private I18N _i18n;

	/**
	 * AllInfo entries kept at the same index as the table rows, so a row number from the table can
	 * index this Vector directly.
	 */
	private Vector _resources;

	/** The table model. */
	private DefaultTableModel _tableModel;

	/**
	 * Top half of the split pane; the constructor puts _resourceTable into its viewport after
	 * initComponents has created it.
	 */
	private JScrollPane _tablePane;

	/**
	 * Scroll pane around _descArea, which shows the HTML properties of the selected row.
	 */
	private JScrollPane _descPane;

	/**
	 * HTML view of the selected resource's properties, rewritten on every row press.
	 */
	private JEditorPane _descArea;

	/**
	 * Preview viewport; its view is cleared on each row press and replaced by an image panel or a
	 * text viewer.
	 */
	private JScrollPane _viewJSPane;

	/**
	 * Layout containers created and arranged in initComponents and not used anywhere else.
	 */
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanel5;
	private JPanel jPanel6;
	private JPanel jPanel7;
	private JPanel jPanel8;
	private JPanel jPanel9;
	private JPanel jPanel10;
	private JLabel jLabel1;
	private JPanel jPanel11;
	private JSeparator jSeparator1;
	private JPanel jPanel12;
	private JPanel jPanel31;

	/**
	 * Vertical split with the result table on top and the properties, preview and preview checkbox
	 * below.
	 */
	private JSplitPane _downPanel;

	/**
	 * Needs the broken link to reach a concept map through its resource group and node, because
	 * the info text names that map; rl must not be null.
	 */
	public RLinkChooser(CoreWnd parent, LinkValidatorMod mod, Core core,
			ResourceLink rl, boolean modal) {

		super(parent, modal);
		_tableModel = new DefaultTableModel();
		_mod = mod;
		_core = core;

		_selection = null;
		_image = null;

		// _i18n has no initializer, so this check always creates it here, before the header and
		// initComponents read strings.
		if (_i18n == null)
			_i18n = new I18N("nlk.linkvalidator.encodings.RLinkChooser");

		_resources = new Vector();

		// The blank first header is the key later passed to getColumn(" ") to attach the icon
		// renderer, so the two strings must stay equal.
		String[] header = { " ", _i18n.getString("Resource_Name"),
				_i18n.getString("Location") };
		// Replaces the model created above with one that has these three columns and no rows; rows
		// are added only by addToList.
		_tableModel = new DefaultTableModel(header, 0);

		// Must run before the next lines, which use _descPane, _tablePane and _viewJSPane created
		// there.
		initComponents();
		setTitle(_i18n.getString("Try_to_Fix_Broken_Resource"));

		_descPane.setAutoscrolls(false);
		// Cells are never editable, so pressing a row only selects it and runs the selection
		// handler.
		_resourceTable = new JTable(_tableModel) {
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};

		// Column 0 holds only the type icon and is fixed at 30 pixels; the name and location
		// columns may be resized between 25 and 500.
		for (int col = 0; col < 3; col++) {
			TableColumn tableMod = _resourceTable.getColumnModel()
					.getColumn(col);
			switch (col) {
			case 0:
				tableMod.setPreferredWidth(30);
				tableMod.setMaxWidth(30);
				tableMod.setResizable(false);
				break;
			case 1:
				tableMod.setPreferredWidth(100);
				tableMod.setMaxWidth(500);
				tableMod.setMinWidth(25);
				break;
			case 2:
				tableMod.setPreferredWidth(100);
				tableMod.setMaxWidth(500);
				tableMod.setMinWidth(25);
				break;
			}
		}

		// For an ExtImageIcon value, shows the icon with empty text instead of the value's string
		// form; other values render normally. The focus flag is always passed as false, so no
		// focus border is drawn on a cell.
		DefaultTableCellRenderer iconRenderer = new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean isFocused,
					int row, int column) {
				if (value instanceof ExtImageIcon) {
					Component component = super.getTableCellRendererComponent(
							table, value, isSelected, false, row, column);
					this.setIcon((ExtImageIcon) value);
					this.setText("");
					return component;
				}
				return super.getTableCellRendererComponent(table, value,
						isSelected, false, row, column);
			}
		};

		// Same as the default renderer except that the focus flag is forced to false, matching the
		// icon column.
		DefaultTableCellRenderer columnRenderer = new DefaultTableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table,
					Object value, boolean isSelected, boolean isFocused,
					int row, int column) {
				return super.getTableCellRendererComponent(table, value,
						isSelected, false, row, column);
			}
		};

		// events are described to be catched
		_resourceTable.addMouseListener(new MouseAdapter() {
			// Runs on press rather than click, so the properties update as soon as the button goes
			// down.
			public void mousePressed(MouseEvent evt) {
				_resourceTableMouseClicked(evt);
			}
		});

		_resourceTable.getColumn(" ").setCellRenderer(iconRenderer);
		_resourceTable.getColumnModel().getColumn(1).setCellRenderer(
				columnRenderer);
		_resourceTable.getColumnModel().getColumn(2).setCellRenderer(
				columnRenderer);

		// setting up the look of the table
		_resourceTable.setRowHeight(20);
		_resourceTable.getTableHeader().setReorderingAllowed(false);
		_resourceTable.setShowHorizontalLines(false);
		_resourceTable.setShowVerticalLines(false);
		_resourceTable.setAlignmentY(10);
		// Two pixels of vertical spacing between rows, with the grid lines hidden above.
		_resourceTable.setIntercellSpacing(new java.awt.Dimension(0, 2));
		_resourceTable.setRowSelectionAllowed(true);
		_resourceTable.setBorder(new EmptyBorder(1, 1, 1, 1));
		// Single selection means getSelectedRow gives the only selected row, which every handler
		// uses as the _resources index.
		_resourceTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_tablePane.getViewport().setView(_resourceTable);
		_tablePane.getViewport().setBackground(_resourceTable.getBackground());
		_viewJSPane.getViewport().setBackground(new Color(255, 255, 255));

		rl.getResourceReferenceRef();
		// The concept map is found through the link's group and node, and its name heads the
		// description below.
		ConceptMap cmap = rl.getResourceGroupRef().getNodeRef()
				.getConceptMapRef();
		// The expected location is built by format, which lists the cached path from its last
		// element to its first with backslashes, or shows "--" if there is no cached path.
		String rlinkDesc = _i18n.getString("Concept_map")
				+ cmap.getResourceInfoRef().getResourceName()
				+ "\n"
				+ _i18n.getString("Resource_Name:_")
				+ rl.getResourceName()
				+ "\n"
				+ _i18n.getString("Type:_")
				+ IconMapper.getUserFriendlyName(rl
						.getCachedResourceMIMEType().toString()) + "\n"
				+ _i18n.getString("Expected_location")
				+ format(rl.getCachedPathToResource());
		_rlinkDesc.setText(rlinkDesc);

		// centers the dialog
		SysUtils.centerDialog(this);
		// Keeps the dialog at least MIN_WIDTH by MIN_HEIGHT: dragging it to 400 by 300 resizes it
		// back to 550 by 480, while 700 by 300 becomes 700 by 480.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent evt) {
				int w = getWidth();
				int h = getHeight();
				if (w < MIN_WIDTH)
					w = MIN_WIDTH;
				if (h < MIN_HEIGHT)
					h = MIN_HEIGHT;
				setSize(w, h);
			}
		});
	}

	/**
	 * Add the items in the given search hits to the resource list.
	 * 
	 * @param list
	 *            The search hits to be added to the resource list.
	 * @param oldName
	 *            the original name of the missing resource
	 * @param oldType
	 *            the original type of the missing resource
	 */
	public void addToList(Hits list, String oldName, String oldType) {
		// Each hit is handled in its own try, so a hit with missing fields or a failed lookup is
		// skipped and the rest are still added.
		for (int i = 0; i < list.length(); i++) {
			try {
				Document doc = list.doc(i);
				// Every 'a' in the stored server id becomes ':' before the ObjectId is built, the
				// same conversion the selection handler applies.
				ObjectId sid = new ObjectId(doc.get("sid").replace('a', ':'));
				ObjectId pid = new ObjectId(doc.get("pid"));
				// The resource id comes from "origrid"; a hit without that field fails here and is
				// skipped.
				ObjectId rid = new ObjectId(doc.get("origrid"));
				String name = doc.get("title");
				MIMEType mimeType = new MIMEType(doc.get("mimeType"));

				// Hits of these two MIME types are never listed.
				if (mimeType.toString().equals("x-nlk-project/x-binary")
						|| mimeType.toString().equals(
								"x-cmapstylesheet/x-storable"))
					continue; // projects are not resources

				// A failed lookup returns the localized "Unknown" text, which is not empty, so
				// such a hit is still listed with that text as its location.
				String path = this.getPath(sid, pid, rid);

				if (path.length() <= 0) // si la ruta es vacia no se incluye
					continue;
				ResourceReader rr = getResourceReader(sid, pid, rid);
				// Overwritten for every listed hit, so getlastRR returns the reader of the last
				// row added by either overload.
				_lastRR = rr;
				AllInfo allInfo = new AllInfo();
				Vector vect = new Vector();
				// The row order icon, name, path must match the three header columns and the
				// indexes fixBest reads.
				IconMapper im = new IconMapper();
				vect.add(im.getAssociatedIcon(mimeType));
				vect.add(name);
				vect.add(path);
				// The reader URL is read before the row is added; if rr is null the exception
				// skips both the table row and its AllInfo, so the two lists stay in step.
				allInfo._aUrl = rr.getURLToResource();
				_tableModel.addRow(vect);

				// A Lucene Document here tells preview and the selection handler to read fields by
				// name rather than through ResourceSearchResult getters.
				allInfo._info = doc;
				allInfo._location = path;

				_resources.add(allInfo);
			} catch (Exception e) {
				System.out.println("============Exception in addtoList(Hits,...)"
						+ list);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Add the items in the given vector to the resource list.
	 * 
	 * @param info
	 *            The vector of items to be added to the resource list.
	 * @param oldName
	 *            the original name of the missing resource
	 * @param oldType
	 *            the original type of the missing resource
	 */
	public void addToList(Vector info, String oldName, String oldType) {
		// A null Vector adds nothing; any element that is not a ResourceSearchResult fails the
		// cast and is skipped by the catch below.
		if (info != null) {
			for (int i = 0; i < info.size(); i++) {
				try {
					ResourceSearchResult rs = (ResourceSearchResult) info
							.elementAt(i);
					// Search results already carry the server id in its ObjectId form.
					ObjectId sid = new ObjectId(rs.getSid());
					ObjectId pid = new ObjectId(rs.getPid());
					ObjectId rid = new ObjectId(rs.getRid());

					// The folder path is looked up before the type check, so skipped project and
					// stylesheet entries still cost one round trip to the core.
					String path = this.getPath(sid, pid, rid);
					String name = rs.getName();
					MIMEType mimeType = rs.getMIMEType();

					if (mimeType.toString().equals("x-nlk-project/x-binary")
							|| mimeType.toString().equals(
									"x-cmapstylesheet/x-storable"))
						continue; // projects are not resources
					// An empty path, which getPath returns when the reply has no folder path,
					// leaves the entry out of the table.
					if (path.length() > 0) {
						ResourceReader rr = getResourceReader(sid, pid, rid);
						// As in the Hits version, getlastRR hands out the reader of the last row added.
						_lastRR = rr;

						AllInfo allInfo = new AllInfo();
						Vector vect = new Vector();
						IconMapper im = new IconMapper();
						vect.add(im.getAssociatedIcon(mimeType));
						vect.add(name);
						vect.add(path);

						allInfo._aUrl = rr.getURLToResource();
						_tableModel.addRow(vect);

						// Storing the search result itself makes it the object handed back as
						// _selection if this row is accepted.
						allInfo._info = rs;
						allInfo._location = path;

						_resources.add(allInfo);
					}
				} catch (Exception e) {
					// Any failure skips only this entry; neither the table row nor the AllInfo is
					// added once addRow has not been reached.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Return the folder path of the resource with given ids. Sends an event to
	 * the core and waits for the response.
	 * 
	 * @param sid
	 *            The server id.
	 * @param pid
	 *            The folder id.
	 * @param rid
	 *            The resource id.
	 * @return The path, or the "Unknown" text on failure.
	 */
	public String getPath(ObjectId sid, ObjectId pid, ObjectId rid) {

		// Posts one path request for the given ids with fixed "guest" credentials and blocks until
		// the single reply arrives.
		try {
			GetFolderPathToResourceEvt gfprEvt = new GetFolderPathToResourceEvt(
					this._mod, sid, pid, rid, "guest", "guest", false);

			EventSynchronizer evtSync = new EventSynchronizer(_core, _mod);
			evtSync.addEventToPost(gfprEvt);
			evtSync.addExpectedReplyEvent(new GetFolderPathToResourceRepEvt());
			evtSync.setNrExpectedReplies(1);
			evtSync.setTimeout(-1);
			// Runs synchronously on a non-Swing thread through the core; the reply is read only
			// after go returns.
			evtSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			GetFolderPathToResourceRepEvt gfr = (GetFolderPathToResourceRepEvt) evtSync
					.getReplyEvent();
			// The reply's folder path is read from its last element to its first, with each name
			// followed by "/": a reply of ["Sub", "Top"] gives "Top/Sub/". A null folder path
			// gives the empty string.
			String tmpPath = new String();
			if (gfr._folderPath != null) {
				for (int i = gfr._folderPath.size() - 1; i >= 0; i--)
					tmpPath = tmpPath + gfr._folderPath.elementAt(i) + "/";
			}
			return tmpPath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached only when building, posting or reading the reply throws.
		return _i18n.getString("Unknown");
	}

	/**
	 * Return the ResourceReader of the resource with the given ids. Sends an
	 * event to the core and waits for the response.
	 * 
	 * @param curSid
	 *            The server id.
	 * @param curPid
	 *            The folder id.
	 * @param curRid
	 *            The resource id.
	 * @return The ResourceReader for the given ids, null on failure.
	 */
	public ResourceReader getResourceReader(ObjectId curSid, ObjectId curPid,
			ObjectId curRid) {

		// Same synchronous pattern as getPath, with a reader request instead of a path request.
		GetResourceReaderEvt gosr = null;
		GetResourceReaderRepEvt grr = null;
		gosr = new GetResourceReaderEvt(this._mod, curSid, curPid, curRid,
				"guest", "guest", null);
		try {
			EventSynchronizer evtSync = new EventSynchronizer(_core, _mod);
			evtSync.reset();
			evtSync.addEventToPost(gosr);
			evtSync.addExpectedReplyEvent(new GetResourceReaderRepEvt());
			evtSync.setNrExpectedReplies(1);
			evtSync.setTimeout(-1);
			evtSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
			grr = (GetResourceReaderRepEvt) evtSync.getReplyEvent();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A null reply or reader comes back as null; both addToList overloads then throw when
		// reading its URL, and that entry is skipped.
		try {
			if (grr == null)
				return null;
			return grr._resourceReader;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Needs a selected row, since getSelectedRow returns -1 without one and the lookup in
	 * _resources would throw.
	 */
	public void preview() {
		AllInfo temp = (AllInfo) _resources.elementAt(_resourceTable
				.getSelectedRow());

		String type = null;
		// The stored object decides how the MIME type is read: through a getter for search
		// results, or by parsing the "mimeType" field of a Document.
		if (temp._info instanceof ResourceSearchResult) {
			ResourceSearchResult rs = (ResourceSearchResult) temp._info;
			type = rs.getMIMEType().getMajorType();
		} else {
			try {
				Document doc = (Document) temp._info;
				type = (new MIMEType(doc.get("mimeType"))).getMajorType();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The major type is compared, ignoring case, with the localized "image" and "text"
		// strings; any other type leaves the preview pane as the selection handler left it.
		if (type.compareToIgnoreCase(_i18n.getString("image")) == 0) {
			showImage(temp);
		} else if (type.compareToIgnoreCase(_i18n.getString("text")) == 0) {
			showText(temp);
		}
	}

	/**
	 * Replaces the preview with a panel that paints the image at the top left, shrunk to fit the
	 * preview pane.
	 */
	public void showImage(AllInfo info) {
		try {

			final ImageIcon icon = new ImageIcon(info._aUrl);
			JPanel imagePanel = new JPanel() {
				public void paintComponent(Graphics g) {
					// Recomputed on every paint from the pane's current size, so the image follows
					// resizes of the split pane.
					double scale = 1;
					g.setColor(Color.white);
					int h = _viewJSPane.getHeight();
					int w = _viewJSPane.getWidth();
					g.fillRect(0, 0, _viewJSPane.getWidth(), _viewJSPane
							.getHeight()); // clean the background
					Graphics2D g2d = (Graphics2D) g;
					g2d.scale(1, 1);
					double ih = icon.getIconHeight();
					double iw = icon.getIconWidth();
					// shrink the image until it fits in the view
					while (ih > h || iw > w) {
						if (ih > h)
							scale = h / ih;
						else if (iw > w)
							scale = w / iw;
						ih *= scale;
						iw *= scale;
					}
					// Draws the image stretched to the computed width and height.
					g2d.drawImage(icon.getImage(), 0, 0, (int) iw, (int) ih,
							this);
					g2d.scale(1 / scale, 1 / scale);
				}
			};

			_viewJSPane.getViewport().setView(imagePanel);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the preview with a text viewer reading from the row's URL; a failure prints the
	 * trace and leaves the preview empty.
	 */
	public void showText(AllInfo info) {
		try {
			double scale = 0.03;

			TextViewerComponent text = new TextViewerComponent(info._aUrl);
			_viewJSPane.getViewport().setView(text);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If the table has elements, set focus on the first element by default and
	 * show the corresponding preview
	 */
	public void setTableFocus() {
		// Does nothing on an empty table; otherwise the first row's properties are shown as if it
		// had been pressed.
		if (_resourceTable.getRowCount() > 0) {
			_resourceTable.setRowSelectionInterval(0, 0);
			_acceptButton.setEnabled(true);
			// The selection handler never reads its event, so null is accepted here.
			_resourceTableMouseClicked(null);
		}
	}

	/**
	 * Same reversal as getPath but with backslashes: ["Sub", "Top"] gives "Top\Sub\".
	 */
	private String format(Vector path) {
		if (path == null)
			return "--";
		String spath = new String();
		for (int i = path.size() - 1; i >= 0; i--) {
			spath = spath + path.elementAt(i) + "\\";
		}
		return spath;
	}

	/**
	 * This method is called from within the constructor to
	 * initialize the form.
	 * WARNING: Do NOT modify this code. The content of this method is
	 * always regenerated by the Form Editor.
	 */
	private void initComponents()// GEN-BEGIN:initComponents
	{
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		jPanel5 = new JPanel();
		_rlinkDesc = new JTextArea();
		jLabel1 = new JLabel();
		jPanel6 = new JPanel();
		_downPanel = new JSplitPane();
		_tablePane = new JScrollPane();
		jPanel4 = new JPanel();
		jPanel12 = new JPanel();
		jSeparator1 = new JSeparator();
		jPanel7 = new JPanel();
		_descPane = new JScrollPane();
		// scrollRectToVisible does nothing here, so setting new HTML text does not scroll the
		// properties view.
		_descArea = new JEditorPane() {
			public void scrollRectToVisible(Rectangle r) {
			}
			;
		};
		_viewJSPane = new JScrollPane();
		jPanel8 = new JPanel();
		jPanel3 = new JPanel();
		_viewCheckBox = new JCheckBox();
		jPanel10 = new JPanel();
		jPanel31 = new JPanel();
		jPanel9 = new JPanel();
		_browse = new JButton();
		jPanel11 = new JPanel();
		_acceptButton = new JButton();
		_cancellBtn = new JButton();
		// The content pane has two rows: jPanel1 with the link info, table and preview, and
		// jPanel31 with Browse, Accept and Cancel.
		getContentPane().setLayout(new GridBagLayout());

		// The second setFont call replaces the first, so _font, set by a field initializer before
		// this method runs, is the font used; the same pairs repeat below.
		setFont(new Font("Tahoma", Font.PLAIN, 10));
		setFont(_font);
		// Closing with the window control goes through closeDialog, which leaves _selection null
		// just like Cancel.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				closeDialog(evt);
			}
		});

		jPanel1.setLayout(new GridBagLayout());

		jPanel1.setFont(new Font("Tahoma", Font.PLAIN, 13));
		jPanel1.setFont(_font);
		jPanel1.setMinimumSize(new Dimension(520, 310));
		jPanel1.setPreferredSize(new Dimension(520, 415));
		jPanel2.setLayout(new GridBagLayout());

		jPanel2.setFont(new Font("Andalus", Font.PLAIN, 12));
		jPanel2.setFont(_font);
		jPanel2.setMaximumSize(new Dimension(32767, 32000));
		jPanel2.setMinimumSize(new Dimension(400, 100));
		jPanel2.setPreferredSize(new Dimension(510, 150));
		jPanel5.setLayout(new GridBagLayout());

		// Titled frame around the read-only description of the broken link.
		jPanel5.setBorder(new TitledBorder(null, _i18n
				.getString("Info_on_broken_rlinks"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Tahoma",
				Font.PLAIN, 12)));
		jPanel5.setAlignmentX(0.0F);
		jPanel5.setAlignmentY(0.0F);
		jPanel5.setFont(new Font("Dialog", Font.PLAIN, 11));
		jPanel5.setFont(_font);
		jPanel5.setMaximumSize(new Dimension(32000, 25000));
		jPanel5.setMinimumSize(new Dimension(506, 101));
		jPanel5.setPreferredSize(new Dimension(506, 133));
		// The button background makes the non-editable text area look like part of the dialog
		// rather than an input field.
		_rlinkDesc.setBackground(UIManager.getDefaults().getColor(
				"Button.background"));
		_rlinkDesc.setEditable(false);
		_rlinkDesc.setFont(new Font("Tahoma", Font.PLAIN, 11));
		_rlinkDesc.setFont(_font);
		_rlinkDesc.setLineWrap(true);
		_rlinkDesc.setWrapStyleWord(true);
		_rlinkDesc.setAlignmentX(0.0F);
		_rlinkDesc.setAlignmentY(0.0F);
		_rlinkDesc.setMinimumSize(new Dimension(0, 0));
		_rlinkDesc.setPreferredSize(new Dimension(80, 16));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 10, 5, 10);
		jPanel5.add(_rlinkDesc, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(13, 0, 0, 0);
		jPanel2.add(jPanel5, gridBagConstraints);

		jLabel1.setFont(new Font("Tahoma", Font.PLAIN, 11));
		jLabel1.setFont(_font);
		jLabel1.setText(_i18n.getString("Possible_replacements"));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.ipadx = 4;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		jPanel2.add(jLabel1, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weighty = 1.0;
		jPanel1.add(jPanel2, gridBagConstraints);

		jPanel6.setLayout(new GridBagLayout());

		jPanel6.setFont(_font);
		jPanel6.setMaximumSize(new Dimension(Integer.MAX_VALUE, 600));
		jPanel6.setMinimumSize(new Dimension(400, 202));
		jPanel6.setPreferredSize(new Dimension(510, 265));
		jPanel6.setOpaque(false);
		_downPanel.setBorder(new EtchedBorder());
		// The table starts 100 pixels tall; the user can drag the divider to change how much
		// height the properties and preview get.
		_downPanel.setDividerLocation(100);
		_downPanel.setOrientation(JSplitPane.VERTICAL_SPLIT);
		_downPanel.setContinuousLayout(true);
		_downPanel.setFont(_font);
		_downPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 400));
		_downPanel.setPreferredSize(new Dimension(500, 300));
		_tablePane.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		_tablePane.setFont(new Font("Dialog", Font.PLAIN, 11));
		_tablePane.setFont(_font);
		_tablePane.setMinimumSize(new Dimension(21, 100));
		_tablePane.setPreferredSize(new Dimension(500, 100));
		_downPanel.setTopComponent(_tablePane);

		// Stacks vertically an empty panel, a separator, the properties and preview side by side,
		// and the bar with the preview checkbox.
		jPanel4.setLayout(new BoxLayout(jPanel4, BoxLayout.Y_AXIS));
		jPanel4.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		jPanel4.setFont(_font);
		jPanel4.setPreferredSize(new Dimension(502, 100));
		jPanel12.setFont(_font);
		jPanel4.add(jPanel12);

		jSeparator1.setFont(_font);
		jPanel4.add(jSeparator1);

		jPanel7.setLayout(new GridBagLayout());
		jPanel7.setBackground(new Color(255, 255, 255));
		jPanel7.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1)));
		jPanel7.setFont(_font);
		jPanel7.setMaximumSize(new Dimension(32000, 32000));
		jPanel7.setMinimumSize(new Dimension(200, 100));
		jPanel7.setPreferredSize(new Dimension(500, 1000));
		_descPane.setBorder(null);
		_descPane.setFont(_font);
		_descPane.setPreferredSize(new Dimension(260, 170));
		_descArea.setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
		_descArea.setEditable(false);
		_descArea.setFont(_font);
		_descArea.setContentType("text/html");
		_descPane.setViewportView(_descArea);

		// The properties and the preview both have weight 1.0, so they share the width of jPanel7
		// equally, the preview placed to the right.
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		jPanel7.add(_descPane, gridBagConstraints);

		_viewJSPane.setBackground(new Color(255, 255, 255));
		_viewJSPane.setBorder(null);
		_viewJSPane.setFont(new Font("Dialog", Font.PLAIN, 11));
		_viewJSPane.setFont(_font);
		_viewJSPane.setPreferredSize(new Dimension(215, 150));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		jPanel7.add(_viewJSPane, gridBagConstraints);

		jPanel4.add(jPanel7);

		jPanel8.setLayout(new GridBagLayout());
		jPanel8.setBackground(new Color(218, 219, 220));
		jPanel8.setBorder(new EmptyBorder(new Insets(1, 1, 1, 1)));
		jPanel8.setFont(_font);
		jPanel8.setMaximumSize(new Dimension(324566, 22));
		jPanel8.setMinimumSize(new Dimension(500, 22));
		jPanel8.setPreferredSize(new Dimension(500, 22));
		jPanel3.setLayout(new GridBagLayout());
		jPanel3.setBackground(new Color(218, 219, 220));
		jPanel3.setFont(_font);
		_viewCheckBox.setBackground(new Color(218, 219, 220));
		_viewCheckBox.setFont(new Font("Dialog", Font.PLAIN, 11));
		_viewCheckBox.setFont(_font);
		_viewCheckBox.setText(_i18n.getString("Show_Preview"));
		_viewCheckBox.setAlignmentX(0.5F);
		_viewCheckBox.setAlignmentY(5.0F);
		_viewCheckBox.setMargin(new Insets(0, 0, 0, 0));
		_viewCheckBox.setMaximumSize(new Dimension(150, 17));
		_viewCheckBox.setMinimumSize(new Dimension(150, 17));
		_viewCheckBox.setPreferredSize(new Dimension(150, 17));
		// Enabled by the selection handler once a row is selected, which keeps preview from
		// running with no row.
		_viewCheckBox.setEnabled(false);
		_viewCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_viewCheckBoxActionPerformed(evt);
			}
		});
		// The item listener does the work on each check or uncheck; the action listener above
		// calls an empty handler.
		_viewCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) {
				_viewCheckBoxItemStateChanged(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 2, 0, 0);
		jPanel3.add(_viewCheckBox, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		// The checkbox area takes 1.3 parts of the spare width in the bottom bar against 0.5 for
		// the empty panel to its right.
		gridBagConstraints.weightx = 1.3;
		jPanel8.add(jPanel3, gridBagConstraints);

		jPanel10.setLayout(new GridBagLayout());
		jPanel10.setBackground(new Color(218, 219, 220));
		jPanel10.setFont(_font);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 0.5;
		jPanel8.add(jPanel10, gridBagConstraints);

		jPanel4.add(jPanel8);

		_downPanel.setBottomComponent(jPanel4);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		jPanel6.add(_downPanel, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(5, 0, 0, 0);
		jPanel1.add(jPanel6, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(0, 13, 0, 13);
		getContentPane().add(jPanel1, gridBagConstraints);

		jPanel31.setLayout(new GridBagLayout());
		jPanel31.setAlignmentX(0.0F);
		jPanel31.setAlignmentY(0.0F);
		jPanel31.setFont(_font);
		jPanel31.setMinimumSize(new Dimension(520, 35));
		jPanel31.setPreferredSize(new Dimension(520, 35));
		jPanel9.setLayout(new GridBagLayout());
		jPanel9.setFont(_font);
		_browse.setFont(new Font("Tahoma", Font.PLAIN, 11));
		_browse.setFont(_font);
		_browse.setText(_i18n.getString("Browse"));
		_browse.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				_browseActionPerformed(evt);
			}
		});

		jPanel9.add(_browse, new GridBagConstraints());

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(10, 13, 0, 0);
		jPanel31.add(jPanel9, gridBagConstraints);

		jPanel11.setLayout(new GridBagLayout());
		jPanel11.setFont(_font);
		_acceptButton.setFont(new Font("Tahoma", Font.PLAIN, 11));
		_acceptButton.setFont(_font);
		_acceptButton.setText(_i18n.getString("acceptBtn"));
		_acceptButton.setToolTipText("");
		// Stays disabled until a row is pressed or setTableFocus selects the first row.
		_acceptButton.setEnabled(false);
		_acceptButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_acceptButtonActionPerformed(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 0, 0, 11);
		jPanel11.add(_acceptButton, gridBagConstraints);
		_cancellBtn.setFont(new Font("Tahoma", Font.PLAIN, 11));
		_cancellBtn.setFont(_font);
		_cancellBtn.setText(_i18n.getString("_cancellButon"));
		_cancellBtn.setToolTipText("");
		_cancellBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_cancellBtnActionPerformed(evt);
			}
		});
		jPanel11.add(_cancellBtn, new GridBagConstraints());

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.EAST;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 1.0;
		gridBagConstraints.insets = new Insets(10, 13, 0, 13);
		jPanel31.add(jPanel11, gridBagConstraints);

		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.insets = new Insets(0, 0, 13, 0);
		getContentPane().add(jPanel31, gridBagConstraints);

		// Sizes the dialog from the preferred sizes set above; the constructor centers it
		// afterwards.
		pack();
	}// GEN-END:initComponents

	private void _viewCheckBoxActionPerformed(ActionEvent evt) {// GEN-FIRST:event__viewCheckBoxActionPerformed

	}// GEN-LAST:event__viewCheckBoxActionPerformed

	/**
	 * Checking shows the pane, builds the preview for the selected row and repacks; unchecking
	 * only hides the pane and keeps its content.
	 */
	private void _viewCheckBoxItemStateChanged(ItemEvent evt)// GEN-FIRST:event__viewCheckBoxItemStateChanged
	{

		if (_viewCheckBox.isSelected()) {
			_viewJSPane.setVisible(true);

			preview();

			pack();
			repaint();
		} else {
			_viewJSPane.setVisible(false);
		}

	}// GEN-LAST:event__viewCheckBoxItemStateChanged

	/**
	 * Lets the user pick any resource through a folder browser instead of the list. An OK with an
	 * item closes this dialog with that ResourceInfo in _selection; otherwise this dialog stays
	 * open and unchanged.
	 */
	private void _browseActionPerformed(ActionEvent evt)// GEN-FIRST:event__browseActionPerformed
	{
		FolderFetcher ff = new FolderFetcher(this._core, this._mod);
		OpenDialog dd = new OpenDialog(ff);
		dd.setTitle(_i18n.getString("Choose_Resource"));
		dd.setName(_i18n.getString("Resource_Chooser"));
		dd.centerOnCoreWnd();
		if (dd.showDlg() == OpenDialog.OK_SELECTED) {
			ResourceInfo newRi = dd.getSelectedItem();
			if (newRi != null) {
				// _selection may thus hold a ResourceInfo, a Document or a ResourceSearchResult,
				// so callers have to check its type.
				_selection = newRi;
				this.setVisible(false);
				this.dispose();
			}
		}
	}

	/**
	 * Handles a row press: enables Accept, clears the preview, writes the row's properties as HTML
	 * and, for URL resources, adds a warning when the page cannot be reached.
	 */
	private void _resourceTableMouseClicked(java.awt.event.MouseEvent evt) {
		try {
			this._acceptButton.setEnabled(true);

			_viewJSPane.getViewport().setView(null);
			_image = null;

			// With no selected row the index is -1, this lookup throws, and the catch below leaves
			// only Accept enabled and the preview cleared.
			AllInfo info = (AllInfo) _resources.elementAt(this._resourceTable
					.getSelectedRow());

			if (this._resourceTable.getSelectedRow() >= 0)
				_viewCheckBox.setEnabled(true);

			String name = null;
			String mimeType = null;
			String desc = null;
			ObjectId sid = null;
			ObjectId pid = null;
			ObjectId rid = null;

			// write down the resource properties
			if (info._info instanceof ResourceSearchResult) {
				ResourceSearchResult rs = (ResourceSearchResult) info._info;
				name = rs.getName();
				IconMapper im = new IconMapper();
				mimeType = IconMapper.getUserFriendlyName(rs.getMIMEType()
						.toString());
				desc = rs.getDesc();
				sid = new ObjectId(rs.getSid());
				pid = new ObjectId(rs.getPid());
				rid = new ObjectId(rs.getRid());
			} else {
				Document doc = (Document) info._info;
				name = doc.get("title");
				desc = doc.get("desc");
				IconMapper im = new IconMapper();
				mimeType = IconMapper.getUserFriendlyName(new MIMEType(doc
						.get("mimeType")).toString());
				// The stored server id has its separators written as 'a'; turning them back into
				// ':' restores the ObjectId form. Search results of the Vector path come with it restored.
				sid = new ObjectId(doc.get("sid").replace('a', ':'));
				pid = new ObjectId(doc.get("pid"));
				// Rows from search hits carry "origrid"; documents without it fall back to their
				// "rid" field.
				String ridStr = doc.get("origrid");
				if (ridStr == null)
					ridStr = doc.get("rid"); // in case is a indexed document

				rid = new ObjectId(ridStr);
			}
			String urlWarning = new String();
			// Only resources whose friendly type name is "URL", in any case, get the reachability
			// check.
			if (mimeType.equalsIgnoreCase("URL")) {
				String urlMsg = null;
				// URLs are checked once and the result is remembered
				String urlStatus = (String) _checkedUrls.get(rid);
				if (urlStatus == null) { // not listed yet
					ResourceReader rr = this.getResourceReader(sid, pid, rid);
					// checkURL returns null for a page that can be reached; any message marks it
					// as not reachable.
					urlMsg = UrlValidator.checkURL(rr.getURLToResource());
				} else { // it was in the list, so see if it was ok or not
					if (!urlStatus.equals("ok")) // lets asume that only 2 status are saved ok, bad
						urlMsg = "bad page";
				}
				// Both fresh results and a cached "bad" status end here, so the status is written
				// back every time.
				if (urlMsg != null) {
					_checkedUrls.put(rid, "bad");
					URL icon = getClass().getClassLoader().getResource(
							"nlk/util/images/icons/warningSmall.gif");
					// The warning icon is loaded from the classpath and its path placed in an HTML
					// img tag ahead of the properties.
					urlWarning = "<img src='" + icon.getPath() + "'>"
							+ " The web page associated with this resource is not avalible<P><br>";
				} else {
					_checkedUrls.put(rid, "ok");
				}
			}
			String description = new String();
			// A missing description field becomes the text "null" in the HTML.
			description = "<Font face='Arial' size='3'>" + urlWarning
					+ "<B>Resource Properties</B><BR>"
					+ _i18n.getString("Resource_Name:_") + name + "<BR>"
					+ _i18n.getString("Resource_Type:_") + mimeType + "<BR>"
					+ _i18n.getString("Location:_") + info._location + "<BR>"
					+ _i18n.getString("Description:_") + desc;

			_descArea.setText(description);

			// Matching "mage" and "ext" catches both "Image" and "image", "Text" and "text";
			// preview runs only when the checkbox is checked.
			if ((mimeType.indexOf("mage") >= 0 || mimeType.indexOf("ext") >= 0)
					&& this._viewCheckBox.isSelected())
				preview();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// If we cancel, leave everything unchanged
	private void _cancellBtnActionPerformed(ActionEvent evt)// GEN-FIRST:event__cancellBtnActionPerformed
	{// GEN-HEADEREND:event__cancellBtnActionPerformed
		// A null selection tells the caller that the broken link should stay as it is.
		this._selection = null;
		this.setVisible(false);
		this.dispose();
	}// GEN-LAST:event__cancellBtnActionPerformed

	private void _acceptButtonActionPerformed(ActionEvent evt)// GEN-FIRST:event__acceptButtonActionPerformed
	{// GEN-HEADEREND:event__acceptButtonActionPerformed
		// Hands back the stored _info of the selected row, a Document or a ResourceSearchResult
		// depending on which addToList added it.
		int sel = _resourceTable.getSelectedRow();
		if (sel > -1)
			_selection = ((AllInfo) _resources.elementAt(sel))._info;
		else
			_selection = null;

		this.setVisible(false);
		this.dispose();

	}// GEN-LAST:event__acceptButtonActionPerformed

	/** Closes the dialog */
	private void closeDialog(WindowEvent evt)// GEN-FIRST:event_closeDialog
	{// GEN-HEADEREND:event_closeDialog
		// Same effect as Cancel.
		_selection = null;
		this.setVisible(false);
		this.dispose();
	}// GEN-LAST:event_closeDialog

	/**
	 * Returns the live Vector of AllInfo entries, not a copy, so changes by the caller affect the
	 * dialog.
	 */
	public Vector getResources() {
		return _resources;
	}

	/**
	 * Also sets _selection, so calling it has the same effect on the result as accepting row pos;
	 * pos must be a valid row index.
	 */
	public Object getRInfo(int pos) {
		_selection = ((AllInfo) _resources.elementAt(pos))._info;
		return _selection;
	}

	/**
	 * Null until an addToList call has listed at least one row.
	 */
	public ResourceReader getlastRR() {
		return _lastRR;
	}

	/**
	 * Looks for the index of the row whose name and path match theName and
	 * thePath, without using the ObjectIds of the resource.
	 * 
	 * @param theName
	 *            the resource name
	 * @param thePath
	 *            path of the resource
	 * 
	 * @return the index of the row with the same name and path or -1 if not
	 *         found
	 */
	public int fixBest(String theName, String thePath) {
		// Compares the displayed name and location exactly, with the location in getPath's form,
		// such as "Top/Sub/"; the first matching row wins. Every row compared is printed to
		// standard output.
		for (int i = 0; i < this._tableModel.getRowCount(); i++) {
			String name = (String) _tableModel.getValueAt(i, 1);
			String path = (String) _tableModel.getValueAt(i, 2);
			System.out.println("theName: " + theName);
			System.out.println("thePath: " + thePath);
			System.out.println("name: " + name);
			System.out.println("path: " + path);
			System.out.println("-----------------");
			if (name.equals(theName) && path.equals(thePath)) {
				System.out.println("Can be fixed automatly");
				return i;
			}
		}

		return -1;
	}

	/**
	 * Field initializers run right after the superclass constructor, so this font is ready when
	 * initComponents uses it.
	 */
	protected Font _font = GeneralUtils.FONT_TAHOMA_11;

	/**
	 * One per table row: the found Document or ResourceSearchResult, the URL read from its reader
	 * when the row was added, and the location text shown in the row.
	 */
	public class AllInfo {
		public Object _info;
		public URL _aUrl;
		public String _location;
	}

	private boolean _resising;

	private ImageViewerComponent _image;

	/**
	 * Smallest width and height the resize listener allows.
	 */
	private static final int MIN_WIDTH = 550;

	private static final int MIN_HEIGHT = 480;

	/**
	 * Maps a resource id to "ok" or "bad" for the life of this dialog, so pressing a URL row again
	 * does not check the page again.
	 */
	private Hashtable _checkedUrls = new Hashtable();

	/**
	 * Reader of the last row added by either addToList overload, returned by getlastRR.
	 */
	private ResourceReader _lastRR;

} // *** END OF RLinkChooser ***
