/*
 * Builds the admin panel for one server place: a read-only configuration block with action
 * buttons, a sortable table of services with start and stop controls, a list of root folder
 * administrator accounts, and a log area. Data arrives through the public setters
 * (setConfiguration, setRFAccounts, addService or updateService, addLogMessage), which the owning
 * AdminServiceWnd calls. Each button handler reads the current state back from the labels, the
 * table or the account map, then sends its request through that same window, which also shows the
 * error dialogs. The label texts serve as the stored configuration, so the Edit handler, which
 * parses the port labels, needs setConfiguration to have filled them first. Account edits are made
 * on a copy of the map and are shown only after the window accepts them.
 */
package nlk.adminservice.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import us.quadenia.admintool.common.FileInfo;
import us.quadenia.admintool.gui.LogTextArea;
import us.quadenia.admintool.gui.SendMailDlg;
import us.quadenia.admintool.gui.SortableTableModel;
import us.quadenia.admintool.util.SysUtils;
import us.quadenia.swing.SafeJFrame;

/**
 * Panel placed inside an AdminServiceWnd; its inner listener classes reach the panel's components
 * and the window through the enclosing instance.
 */
public class CmapServerGUI extends JPanel {

	/**
	 * Receives the whole log text from addLogMessage; created in createLogPane with the parent
	 * frame.
	 */
	LogTextArea     _logTextArea;
	
	/**
	 * Value labels for the configuration; setConfiguration writes them, and the Edit, Send E-Mail,
	 * settings and shutdown handlers read their text back as the current values.
	 */
	JLabel          _nameLbl;
	JLabel          _organizationLbl;
	JLabel          _versionLbl;
	JLabel          _ipAddressLbl;
	JLabel          _hostnameLbl;
	JLabel          _portNumberLbl;
	JLabel          _wsPortNumberLbl;
	JLabel          _startupLbl;
	JLabel          _serverIdLbl;
	JLabel          _serviceTypeLbl;
	JLabel          _scopesLbl;
	JLabel          _broadcastLbl;
	/**
	 * Directory places shown for display; enabled only when registerWith is true, and its entries
	 * are copied back out by the Edit handler.
	 */
	JList<Object>           _dirPlacesList;
	
	JButton         _editBtn;
	JButton         _admUsrBtn;
	JButton         _refreshBtn;
	JButton         _sendEmailBtn;
	JButton         _shutdownBtn;

	/**
	 * Two-column table of service name and running flag, matched by name in updateRow.
	 */
	ServicesTable   _servicesTbl;
	JButton         _startServiceBtn;
	JButton         _stopServiceBtn;
	JButton         _serviceSettingsBtn;

	/**
	 * Change and Remove start disabled and are enabled by AccListSelectionListener once an account
	 * is selected.
	 */
	JButton         _addAccBtn;
	JButton         _changeAccBtn;
	JButton         _removeAccBtn;
	JList<Object>           _accList;
	
	/**
	 * Account name to password map behind _accList; setRFAccounts replaces it as a whole, and the
	 * account handlers only change clones of it.
	 */
	Hashtable       _rfAccounts;

	/**
	 * Built once by initDlgs and reused on every Edit click, being refilled from the labels each
	 * time.
	 */
	CmapServerGUIConfigDlg  _csConfigDlg;

	/**
	 * Owning window; it supplies the parent frame and receives every server request and error
	 * report.
	 */
	AdminServiceWnd         _asWnd;
	
	public CmapServerGUI(AdminServiceWnd asWnd)
	{
		// Must be assigned before initComponents, because createLogPane asks this window for its
		// parent frame.
		_asWnd = asWnd;

		initComponents();
		// The configuration dialog is created after the components, with the same parent frame.
		initDlgs(asWnd.getParentWindow());

		//Set icon
		Class<?> cl = this.getClass();
		// The icon path is resolved relative to this class's package, and the image is set on the
		// parent frame.
		ImageIcon icon = new ImageIcon(cl.getResource("images/16pxPlaceIcon.gif"));

		if(icon != null && _asWnd != null)
			_asWnd.getParentWindow().setIconImage(icon.getImage());

		// Starts with an empty map so the Add handler can clone it even before setRFAccounts has
		// been called.
		_rfAccounts = new Hashtable<Object,Object>();
	}

	/**
	 * Called by the shutdown handler's thread; turns off every button, the services table and the
	 * accounts list so that no further request can be started from this panel.
	 */
	public void disableAll()
	{
		_editBtn.setEnabled(false);
		_admUsrBtn.setEnabled(false);
		_refreshBtn.setEnabled(false);
		_sendEmailBtn.setEnabled(false);
		_shutdownBtn.setEnabled(false);
		_servicesTbl.setEnabled(false);
		_startServiceBtn.setEnabled(false);
		_stopServiceBtn.setEnabled(false);
		_serviceSettingsBtn.setEnabled(false);
		_addAccBtn.setEnabled(false);
		_changeAccBtn.setEnabled(false);
		_removeAccBtn.setEnabled(false);
		_accList.setEnabled(false);	
	}
	
	/**
	 * Both addService and updateService go through updateRow, which updates a row with a matching
	 * name or appends one, so calling either twice with the same name never creates a duplicate
	 * row.
	 */
	public void addService(String name, boolean status)
	{
		_servicesTbl.updateRow(name, status);
	}
	
	public void updateService(String name, boolean status)
	{
		_servicesTbl.updateRow(name, status);
	}
	
	/**
	 * Returns the name in model column 0 of the selected row, or null when no row is selected.
	 */
	public String getSelectedService()
	{
		String service = null;

		if(_servicesTbl.getSelectedRow() >= 0)
			service = (String) _servicesTbl.getModel().getValueAt(_servicesTbl.getSelectedRow(), 0);
		
		return service;
	}

	/**
	 * Fills every value label. registerWith is kept in a field rather than a label, and the
	 * broadcast flag becomes the text Yes or No, which the Edit handler converts back.
	 */
	public void setConfiguration(String name, String organization, String version, String ipAddress, String hostname, int portNumber, int wsPortNumber, long startup, String serverId, String serviceType, String scopes, boolean broadcast, boolean registerWith, Vector dirPlaces)
	{
		// Default pattern and locale; startup is read as milliseconds since the epoch, so 0 shows
		// the epoch instant itself.
		SimpleDateFormat dateFormat = new SimpleDateFormat();

		_nameLbl.setText(name);
		_organizationLbl.setText(organization);
		_versionLbl.setText(version);
		_ipAddressLbl.setText(ipAddress);
		_hostnameLbl.setText(hostname);
		_portNumberLbl.setText(String.valueOf(portNumber));
		_wsPortNumberLbl.setText(String.valueOf(wsPortNumber));
		_startupLbl.setText(dateFormat.format(new Date(startup)));
		_serverIdLbl.setText(serverId);
		_serviceTypeLbl.setText(serviceType);
		_scopesLbl.setText(scopes);
		_broadcastLbl.setText(broadcast ? "Yes" : "No");
		_registerWith = registerWith;
		// When registering is off, the list still shows its entries, but greyed out.
		_dirPlacesList.setListData(dirPlaces);
		_dirPlacesList.setEnabled(registerWith);
	}
	
	/**
	 * Keeps the given map itself rather than a copy and rebuilds the list from its keys, so
	 * account names appear in the Hashtable's enumeration order, which is not sorted.
	 */
	public void setRFAccounts(Hashtable accounts)
	{
		_rfAccounts = accounts;

		Vector<Object> listData = new Vector<Object>();
		Enumeration en = _rfAccounts.keys();

		while(en.hasMoreElements())
			listData.add(en.nextElement());

		// The old selection is dropped before the new keys are shown, so no selected index carries
		// over from the previous list.
		_accList.clearSelection();
		_accList.setListData(listData);
	}

	/**
	 * Returns the same map instance the panel holds, not a copy.
	 */
	public Hashtable getRFAccounts()
	{
		return _rfAccounts;
	}

	/**
	 * Replaces the whole log text with the given string rather than appending to it.
	 */
	public void addLogMessage(String text)
	{
		_logTextArea.setText(text);
	}

	/***************************** Private *****************************/

	private void initDlgs(JFrame parent)
	{
		_csConfigDlg = new CmapServerGUIConfigDlg(parent);
	}

	private void initComponents()
	{
		// Outer grid: the configuration pane and the right pane share row 0, and the log spans row
		// 1.
		setLayout(new GridBagLayout());

		// The create methods also assign the label, list, table and button fields that disableAll
		// and the listeners use, so they must run before any of those are touched.
		JPanel configPane   = createConfigPane();
		JPanel servicesPane = createServicesPane();
		JPanel rfAccountsPane = createRFAccountsPane();
		JPanel logPane      = createLogPane();

		JPanel rightPane = new JPanel();
		
		rightPane.setLayout(new GridBagLayout());

		// In the right column the services pane takes all extra space, while the accounts pane
		// below it stretches only sideways.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
	
		rightPane.add(servicesPane, gbc);
		gbc.insets = new Insets(7,2,2,2);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 1;
		gbc.weighty = 0.0;
		rightPane.add(rfAccountsPane, gbc);

		// Fresh constraints for the outer grid. The configuration pane at column 0 and the right
		// pane at column 1 keep their preferred size, while the log in row 1 spans both columns
		// and takes all extra width and height.
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;

		gbc.insets = new Insets(5,5,5,5);

		add(configPane, gbc);

		gbc.gridx = 1;
		add(rightPane, gbc);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridy = 1;
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		add(logPane, gbc);
	}
		
	/**
	 * Builds a two-column grid of captions and values, with a grid of five buttons under it,
	 * inside a titled border.
	 */
	private JPanel createConfigPane()
	{
		JPanel configPane = new JPanel();
		configPane.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		
		//CmapServer configuration labels
		JPanel lblsPane = new JPanel();
		lblsPane.setLayout(new GridBagLayout());

		JLabel nmLbl   = new JLabel("Name:");
		JLabel orgLbl  = new JLabel("Organization:");
		JLabel vLbl    = new JLabel("Version:");
		JLabel iaLbl   = new JLabel("IP Address:");
		JLabel hnLbl   = new JLabel("Host Name:");
		JLabel pnLbl   = new JLabel("Port Number:");
		JLabel wspnLbl = new JLabel("Web Server Port Number:");
		JLabel stpLbl  = new JLabel("Running Since:");
		JLabel sidLbl  = new JLabel("Server ID:");
		JLabel stLbl   = new JLabel("Service Type:");
		JLabel slLbl   = new JLabel("Scopes:");
		JLabel bcLbl   = new JLabel("Visible in Local Network:");
		JLabel dpLbl   = new JLabel("Directories of Places:");
		
		// leftLbls and rightLbls are matched by index: row i gets caption i and value i, so both
		// lists must hold the same 13 entries in the same order.
		Vector<JLabel> leftLbls = new Vector<JLabel>();
		leftLbls.add(nmLbl);
		leftLbls.add(orgLbl);
		leftLbls.add(vLbl);
		leftLbls.add(iaLbl);
		leftLbls.add(hnLbl);
		leftLbls.add(pnLbl);
		leftLbls.add(wspnLbl);
		leftLbls.add(stpLbl);
		leftLbls.add(sidLbl);
		leftLbls.add(stLbl);
		leftLbls.add(slLbl);
		leftLbls.add(bcLbl);
		leftLbls.add(dpLbl);
		
		_nameLbl        = new JLabel();
		_organizationLbl= new JLabel();
		_versionLbl     = new JLabel();
		_ipAddressLbl   = new JLabel();
		_hostnameLbl    = new JLabel();
		_portNumberLbl  = new JLabel();
		_wsPortNumberLbl= new JLabel();
		_startupLbl     = new JLabel();
		_serverIdLbl    = new JLabel();
		_serviceTypeLbl = new JLabel();
		_scopesLbl      = new JLabel();
		_broadcastLbl   = new JLabel();

		// Single selection with a white selection background, so a clicked entry shows no
		// highlight and the list reads as a plain display.
		_dirPlacesList = new JList<Object>();
		_dirPlacesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_dirPlacesList.setSelectionBackground(Color.WHITE);
		_dirPlacesList.setVisibleRowCount(4);
		
		// Fixed 175 by 40 pixel scroll area, used as the value of the last row.
		JScrollPane sp = new JScrollPane();
		sp.setViewportView(_dirPlacesList);
		sp.setPreferredSize(new Dimension(175, 40));
		sp.setMinimumSize(new Dimension(175, 40));
		
		Vector<Component> rightLbls = new Vector<Component>();
		rightLbls.add(_nameLbl);
		rightLbls.add(_organizationLbl);
		rightLbls.add(_versionLbl);
		rightLbls.add(_ipAddressLbl);
		rightLbls.add(_hostnameLbl);
		rightLbls.add(_portNumberLbl);
		rightLbls.add(_wsPortNumberLbl);
		rightLbls.add(_startupLbl);
		rightLbls.add(_serverIdLbl);
		rightLbls.add(_serviceTypeLbl);
		rightLbls.add(_scopesLbl);
		rightLbls.add(_broadcastLbl);
		rightLbls.add(sp);

		configPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), " Place Configuration "));

		//Align labels
		gbc.anchor = GridBagConstraints.NORTHEAST;
		// Captions align top-right with 5 pixels before the value column; gridx stays relative, so
		// each caption lands at column 0 of its own row.
		gbc.insets = new Insets(0, 0, 4, 5);

		for(int i = 0; i < leftLbls.size(); i++)
		{
			gbc.gridy = i;
			lblsPane.add(leftLbls.get(i), gbc);
		}

		// Values go in column 1, aligned left, starting again at row 0.
		gbc.gridx = 1;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 4, 0);
		gbc.anchor = GridBagConstraints.WEST;
		
		for(int j = 0; j < rightLbls.size(); j++)
		{
			gbc.gridy = j;
			lblsPane.add(rightLbls.get(j), gbc);
		}

		JPanel btnsPane = new JPanel();
		btnsPane.setLayout(new GridBagLayout());

		_editBtn = new JButton("Edit...");
		_editBtn.addActionListener(new EditActionListener());

		_admUsrBtn = new JButton("Admin User...");
		_admUsrBtn.addActionListener(new AdminUserActionListener());

		_refreshBtn = new JButton("Refresh");
		_refreshBtn.addActionListener(new RefreshActionListener());

		_sendEmailBtn = new JButton("Send E-Mail...");
		_sendEmailBtn.addActionListener(new SendEmailActionListener());

		_shutdownBtn = new JButton("Shut Down");
		_shutdownBtn.addActionListener(new ShutdownActionListener());

		// Button grid: row 0 holds Edit and Refresh in columns 1 and 2 with column 0 empty; row 1,
		// 11 pixels lower, holds Admin User, Send E-Mail and Shut Down in columns 0 to 2.
		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0,6,0,0);
		gbc.gridx = 1;
		btnsPane.add(_editBtn, gbc);
		gbc.gridx = 2;
		btnsPane.add(_refreshBtn, gbc);
		gbc.insets = new Insets(11,0,0,0);
		gbc.gridy = 1;
		gbc.gridx = 0;
		btnsPane.add(_admUsrBtn, gbc);
		gbc.insets = new Insets(11,6,0,0);
		gbc.gridx = 1;
		btnsPane.add(_sendEmailBtn, gbc);
		gbc.gridx = 2;
		btnsPane.add(_shutdownBtn, gbc);	

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(13,13,20,13);
		configPane.add(lblsPane, gbc);
		gbc.insets = new Insets(0,13,13,13);
		gbc.gridy = 1;
		configPane.add(btnsPane, gbc);

		return configPane;
	}

	/**
	 * Builds the titled services box: the scrolling table on top and the Start, Stop and Settings
	 * buttons below it.
	 */
	private JPanel createServicesPane()
	{
		JPanel servicesPane = new JPanel();
		servicesPane.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), " Place Services List "));
		servicesPane.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		_servicesTbl = new ServicesTable();
		_servicesTbl.setIntercellSpacing(new Dimension(0,0));

		// The buttons follow the Status cell of the clicked row. A running service enables Stop
		// and Settings and disables Start, and a stopped one does the opposite. Only mouse clicks
		// update them.
		_servicesTbl.addMouseListener
		(
			new MouseAdapter()
			{
				public void mouseClicked(MouseEvent e)
				{
					int row = _servicesTbl.getSelectedRow();

					if(row >= 0)
					{
						// Column 1 holds the Boolean that addRow and updateRow store.
						boolean running = ((Boolean) _servicesTbl.getModel().getValueAt(row, 1)).booleanValue();

						_stopServiceBtn.setEnabled(running);
						_startServiceBtn.setEnabled(!running);
						_serviceSettingsBtn.setEnabled(running);
					}
				}
			}
		);

		JPanel btnsPane = new JPanel();
		btnsPane.setLayout(new GridBagLayout());

		// All three buttons start disabled until a row is clicked. Start and Stop share one
		// listener class, and its constructor flag sets the requested state.
		_startServiceBtn = new JButton("Start Service");
		_startServiceBtn.addActionListener(new StatusActionListener(true));
		_startServiceBtn.setEnabled(false);

		_stopServiceBtn = new JButton("Stop Service");
		_stopServiceBtn.addActionListener(new StatusActionListener(false));
		_stopServiceBtn.setEnabled(false);

		_serviceSettingsBtn = new JButton("Service Settings...");
		_serviceSettingsBtn.addActionListener(new ServiceSettingsActionListener());
		_serviceSettingsBtn.setEnabled(false);

		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.insets = new Insets(0,0,0,11);
		gbc.gridx = 0;
		btnsPane.add(_startServiceBtn, gbc);
		gbc.gridx = 1;
		btnsPane.add(_stopServiceBtn, gbc);
		gbc.insets = new Insets(0,0,0,0);
		gbc.gridx = 2;
		btnsPane.add(_serviceSettingsBtn, gbc);	

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(13,13,10,13);
		// Preferred, minimum and maximum viewport size are all 400 by 100 pixels.
		JScrollPane sp = new JScrollPane(_servicesTbl);
		sp.setBorder(BorderFactory.createEtchedBorder());
		sp.getViewport().setPreferredSize(new Dimension(400, 100));
		sp.getViewport().setMinimumSize(new Dimension(400, 100));
		sp.getViewport().setMaximumSize(new Dimension(400, 100));

		servicesPane.add(sp, gbc);
		
		gbc.insets = new Insets(0,13,13,13);
		gbc.gridy = 1;
		gbc.weighty = 0.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		servicesPane.add(btnsPane, gbc);

		return servicesPane;
	}

	/**
	 * Bordered box with a title and the account list, spanning three rows on the left, and the
	 * three account buttons stacked in column 1.
	 */
	private JPanel createRFAccountsPane()
	{
		JPanel pane = new JPanel();
		pane.setLayout(new GridBagLayout());

		JPanel accPane = new JPanel();
		accPane.setLayout(new GridBagLayout());
		accPane.setBorder(BorderFactory.createEtchedBorder());

		// One listener serves all three buttons and branches on the action command string: add,
		// change or remove.
		ActionListener accActionListener = new AccActionListener();

		_addAccBtn = new JButton("Add Account...");
		_addAccBtn.setActionCommand("add");
		_addAccBtn.addActionListener(accActionListener);

		_changeAccBtn = new JButton("Change Password...");
		_changeAccBtn.setActionCommand("change");
		_changeAccBtn.addActionListener(accActionListener);
		_changeAccBtn.setEnabled(false);

		_removeAccBtn = new JButton("Remove Account");
		_removeAccBtn.setActionCommand("remove");
		_removeAccBtn.setEnabled(false);
		_removeAccBtn.addActionListener(accActionListener);

		_accList = new JList<Object>();
		_accList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		_accList.addListSelectionListener(new AccListSelectionListener());
		JLabel titleLbl = new JLabel("Root Folder Administrator Accounts");
		titleLbl.setHorizontalAlignment(JLabel.CENTER);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3,0,3,0);
		accPane.add(titleLbl, gbc);

		JScrollPane sp = new JScrollPane(_accList);
		sp.setBorder(BorderFactory.createEmptyBorder());
		sp.getViewport().setPreferredSize(new Dimension(50, 50));
		sp.getViewport().setMinimumSize(new Dimension(50, 50));
		sp.getViewport().setMaximumSize(new Dimension(50, 50));

		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0,0,0,0);
		gbc.gridy = 1;
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		accPane.add(sp, gbc);

		gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 3;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		pane.add(accPane, gbc);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 0.0;
		gbc.weighty = 0.0;
		gbc.gridheight = 1;
		gbc.gridx = 1;
		gbc.insets = new Insets(0, 11, 9, 0);
		pane.add(_addAccBtn, gbc);
		gbc.gridy = 1;
		pane.add(_changeAccBtn, gbc);
		gbc.gridy = 2;
		gbc.insets = new Insets(0, 11, 0, 0);
		pane.add(_removeAccBtn, gbc);
	
		return pane;
	}
	
	/**
	 * Builds the bordered log box: a centered title over a scrolling, read-only log area.
	 */
	private JPanel createLogPane()
	{
		JPanel logPane = new JPanel();
		logPane.setLayout(new GridBagLayout());
		logPane.setBorder(BorderFactory.createEtchedBorder());

		JLabel titleLbl = new JLabel("Log");
		titleLbl.setHorizontalAlignment(JLabel.CENTER);
		
		// Bound to the parent frame, so this relies on _asWnd already being set by the
		// constructor.
		_logTextArea = new LogTextArea(_asWnd.getParentWindow(), 10000);
		_logTextArea.setEditable(false);
		_logTextArea.setMargin(new Insets(2, 2, 2, 2));

		JScrollPane sp = new JScrollPane(_logTextArea);
		sp.setBorder(BorderFactory.createEmptyBorder());
		// A left-button press on the vertical scroll bar calls lock(true) on the log area.
		sp.getVerticalScrollBar().addMouseListener
		(
			new MouseAdapter()
			{
				public void mousePressed(MouseEvent me)
				{
					if(SysUtils.isLeftClick(me))
						_logTextArea.lock(true);	
				}
			}
		);
		// The viewport is pinned at 150 pixels tall as its preferred, minimum and maximum height;
		// the 50 pixel width is stretched by the BOTH fill below.
		sp.getViewport().setPreferredSize(new Dimension(50, 150));
		sp.getViewport().setMinimumSize(new Dimension(50, 150));
		sp.getViewport().setMaximumSize(new Dimension(50, 150));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(3,0,3,0);
		logPane.add(titleLbl, gbc);

		gbc.fill = GridBagConstraints.BOTH;
		gbc.insets = new Insets(0,0,0,0);
		gbc.gridy = 1;
		gbc.weighty = 1.0;
		gbc.weightx = 1.0;
		logPane.add(sp, gbc);
		
		return logPane;
	}
	
	private void fixWin2kFonts(String fontName, int size)
	{
		String osName = System.getProperties().getProperty("os.name");

		if(osName.equals("Windows NT") || osName.equals("Windows 2000") || osName.equals("Windows XP"))
		{
			fixFont("CheckBox.font", fontName, size);
	    	fixFont("Tree.font", fontName, size);
	    	fixFont("Viewport.font", fontName, size);
	    	fixFont("ProgressBar.font", fontName, size);
	    	fixFont("ToggleButton.font", fontName, size);
	    	fixFont("Panel.font", fontName, size);
	    	fixFont("TableHeader.font", fontName, size);
	    	fixFont("TextField.font", fontName, size);
	    	fixFont("Button.font", fontName, size);
	    	fixFont("Label.font", fontName, size);
	    	fixFont("ScrollPane.font", fontName, size);
	    	fixFont("List.font", fontName, size);
	    	fixFont("EditorPane.font", fontName, size);
	    	fixFont("Table.font", fontName, size);
	    	fixFont("TabbedPane.font", fontName, size);
	    	fixFont("RadioButton.font", fontName, size);
	    	fixFont("TextPane.font", fontName, size);
	    	fixFont("TitledBorder.font", fontName, size);
	    	fixFont("ComboBox.font", fontName, size);
	    	fixFont("TextArea.font", fontName, size);
	    	fixFont("MenuBar.font", fontName, size);
	    	fixFont("Menu.font", fontName, size);
	    	fixFont("MenuItem.font", fontName, size);
	    	fixFont("CheckBoxMenuItem.font", fontName, size);
	    }
	}
	
	private void fixFont(String key, String fontName, int size)
	{
		Object value = UIManager.get(key);

		if(value instanceof FontUIResource)
		{
			FontUIResource oldFont = (FontUIResource) value;

			UIManager.put(key, new FontUIResource(fontName, Font.PLAIN, size));
		}
	}


	/**
	 * Register-with-directories flag from the last setConfiguration call; no label shows it, and
	 * the Edit handler passes it back into the configuration dialog.
	 */
	boolean _registerWith = false;

	/**
	 * JTable with its own two-column model and column model, sortable by clicking a header, whose
	 * rows are matched by service name.
	 */
	class ServicesTable extends JTable
	{
		ServicesTableModel _tableModel;

		public ServicesTable()
		{
			// No grid lines and a white background; together with
			// getScrollableTracksViewportHeight, the white area fills the whole viewport.
			setShowHorizontalLines(false);
			setShowVerticalLines(false);
			setBorder(null);
			setBackground(Color.WHITE);

			// The model must be set before the header listener below is created, because that
			// listener casts getModel() once, when it is constructed.
			_tableModel = new ServicesTableModel(new Vector<Object>());
			setModel(_tableModel);

			// Explicit column model: column 0 is Service Name and column 1 is Status, both fixed
			// width and drawn by MyTableCellRenderer. Reordering is off, so view and model column
			// indexes stay equal, which the renderer's col test relies on.
			DefaultTableColumnModel dtcm = new DefaultTableColumnModel();
			
		    JTableHeader tableHeader  = new JTableHeader(dtcm);

		    tableHeader.setReorderingAllowed(false);
		    
			setTableHeader(tableHeader);
			
			TableColumn serviceNameTblClm = new TableColumn();
			serviceNameTblClm.setHeaderValue("Service Name");
			serviceNameTblClm.setModelIndex(0);
			serviceNameTblClm.setResizable(false);
			serviceNameTblClm.setCellRenderer(new MyTableCellRenderer());
			dtcm.addColumn(serviceNameTblClm);
			
			TableColumn statusTblClm = new TableColumn();
			statusTblClm.setHeaderValue("Status");
			statusTblClm.setModelIndex(1);
			statusTblClm.setResizable(false);
			statusTblClm.setCellRenderer(new MyTableCellRenderer());
			dtcm.addColumn(statusTblClm);		

			setColumnModel(dtcm);
			getColumnModel().setColumnSelectionAllowed(false);
			
			setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);	

			setRowSelectionAllowed(true);
			
			setRowHeight(18);

			getTableHeader().addMouseListener
			(
				new MouseAdapter()
				{
					// Both are captured once, when the listener is built, so a later setModel call
					// would not be seen here.
					ServicesTable		   table     = ServicesTable.this;
					SortableTableModel stModel    = (SortableTableModel) table.getModel();
					
					public void mousePressed(MouseEvent e)
					{
						int viewColumn = table.getColumnModel().getColumnIndexAtX(e.getX());
						int column     = table.convertColumnIndexToModel(viewColumn);
						// A plain press sorts ascending and a Ctrl press descending, on the single
						// clicked column mapped to its model index; for example, a Ctrl press on
						// Status sorts by model column 1, descending.
						int ctrlPressed= e.getModifiers() & InputEvent.CTRL_MASK;
						
						if (ctrlPressed == 0)
							stModel.setAscendingOrder(true);
						else
							stModel.setAscendingOrder(false);

						stModel.setSortPriority(new int[]{column});
						stModel.sort();
					}
				}
			);

			// Leaves SINGLE_SELECTION as the final mode, replacing the interval mode set above.
			setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		}

		/**
		 * True when the parent is taller than the rows need, so the table stretches to the
		 * viewport height. Example: a 100 pixel viewport and 3 rows of 18 pixels (54 total) give
		 * true. With no parent it returns false.
		 */
		public boolean getScrollableTracksViewportHeight()
		{
			Container parent = getParent();

			if(parent != null)
			{
				return parent.getHeight() > getPreferredSize().height; 
			}

			return false;
		}

		/**
		 * Appends a row as a Vector holding the name and a Boolean, the layout every model method
		 * expects.
		 */
		public void addRow(String serviceName, boolean status)
		{
			Vector<Object> row = new Vector<Object>();
			row.add(serviceName);
			row.add(Boolean.valueOf(status));

			_tableModel.addRow(row);
		}

		/**
		 * Linear search by exact name: the first match gets its Status cell replaced and the
		 * search stops; otherwise a new row is appended. Example: with rows [A,true] and
		 * [B,false], updateRow(B,true) sets row 1 to true, and updateRow(C,false) appends row 2.
		 */
		public void updateRow(String serviceName, boolean status)
		{
			int rowCount = _tableModel.getRowCount();
			boolean found = false;

			for(int i = 0; i < rowCount && !found; i++)
			{
				String name = (String) _tableModel.getValueAt(i, 0);

				if(name.equals(serviceName))
				{
					_tableModel.setValueAt(Boolean.valueOf(status), i, 1);
					found = true;
				}
			}

			if(!found)
				addRow(serviceName, status);
		}

		/**
		 * Model over the data vector inherited from SortableTableModel; each row is a Vector with
		 * the name at index 0 and the Boolean status at index 1.
		 */
		class ServicesTableModel extends SortableTableModel
		{
			private ServicesTableModel(Vector dataList)
			{
				super(dataList);
			}

			public int getRowCount()
			{
				return getDataVector().size();
			}
	
			public int getColumnCount()
			{
				// Fixed at two columns whatever the rows contain.
				return 2;
			}
	
			public Object getValueAt(int row, int col)
			{
				return ((Vector) getDataVector().get(row)).get(col);
			}
		
			public void setValueAt(Object value, int row, int col)
			{
				((Vector) getDataVector().get(row)).set(col, value);
				
				// The update event lets the table repaint just the changed cell.
				fireTableCellUpdated(row, col);
			}
			
			public void addRow(Vector row)
			{	
				getDataVector().add(row);
				// The new row always goes at the end, so the insert event covers only index size
				// minus 1.
				fireTableRowsInserted(getDataVector().size() - 1, getDataVector().size() - 1);
			}
			
			public void addRow(int index, Vector row)
			{
				getDataVector().add(index, row);
				fireTableRowsInserted(index, index);
			}
			
			public void removeRow(int row)
			{
	
				getDataVector().remove(row);
				fireTableRowsDeleted(row, row);
			}
		
			/**
			 * indexOf compares by equals, so any Vector with the same name and status matches;
			 * nothing happens when no row matches.
			 */
			public void removeRow(Vector row)
			{
				int index = getDataVector().indexOf(row);
		
				if(index >= 0)
					removeRow(index);
			}
			
			public void removeLastRow()
			{
				// Does nothing on an empty model.
				if(getDataVector().size() > 0)
					removeRow(getDataVector().size() - 1);
			}
		}
	}

	/**
	 * One reusable label draws every cell: Status values as Running or Stopped, and other values
	 * by toString.
	 */
	class MyTableCellRenderer extends JLabel implements TableCellRenderer
	{
		boolean isSelected;
		boolean hasFocus;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			this.isSelected = isSelected;
			this.hasFocus   = hasFocus;
			
			if(col == 1)
				setText(((Boolean) value).booleanValue() ? "Running" : "Stopped");
			else
				setText(value.toString());

			return this;
		}

		/**
		 * JLabel is not opaque by default, so the background is filled by hand, cyan for a
		 * selected row and white otherwise, before the text is drawn on top.
		 */
		public void paint(Graphics g)
		{
			Color bColor;
			
			if(isSelected)
				bColor = Color.cyan;
			else
				bColor = Color.white;
			
			g.setColor(bColor);
			g.fillRect(0, 0, getWidth() - 1, getHeight() - 1);
			super.paint(g);
		}
	}

	/***************************** Button ActionListeners *****************************/

	class ServiceSettingsActionListener implements ActionListener
	{
		/**
		 * A false return from showServiceSettings and an exception both end in the same error
		 * dialog; only the exception case passes a cause.
		 */
		public void actionPerformed(ActionEvent ae)
		{
			int row = _servicesTbl.getSelectedRow();

			if(row >= 0)
			{
				String service = (String) _servicesTbl.getModel().getValueAt(row, 0);
				String title   = _nameLbl.getText() + " - Service Settings";
				String msg     = "";
				boolean failure = false;
				Throwable cause = null;

				try
				{
					//Show service settings if possible
					if(!_asWnd.showServiceSettings(service))
					{
						msg     = "The " + service + " service has no settings window.";
						failure = true;
					}
				}
				catch(Exception xcp)
				{
					cause   = xcp;
					msg     = "The settings window for the " + service + " service cannot be opened.";
					failure = true;
				}

				if(failure)
					_asWnd.showErrorMessage(title, msg, cause);
			}	
		}
	}
	
	class StatusActionListener implements ActionListener
	{
		boolean mode;

		public StatusActionListener(boolean mode)
		{ 
			this.mode = mode;
		}

		/**
		 * mode true asks the server to start the selected service, and false to stop it. The
		 * buttons and the table row change only after changeServiceStatus returns without a
		 * ConnectorXcp.
		 */
		public void actionPerformed(ActionEvent ae)
		{	
			int row = _servicesTbl.getSelectedRow();
			
			if(row >= 0)
			{
				String service = (String) _servicesTbl.getModel().getValueAt(row, 0);
				
				try
				{
					//Change service status
					_asWnd.changeServiceStatus(service, mode);
		
					//Enable/disable buttons and update
					_stopServiceBtn.setEnabled(mode);
					_serviceSettingsBtn.setEnabled(mode);
					_startServiceBtn.setEnabled(!mode);
		
					updateService(service, mode);
				}
				catch(ConnectorXcp cXcp)
				{
					String msg;
					String title = _nameLbl.getText() + " - ";
					
					// A failed start shows an error with the exception details, while a failed
					// stop shows a plain message without them; in both cases the table keeps its
					// old status.
					if(mode)
					{
						msg = "The " + service + " service could not be started.";
						title += "Start Service";
						_asWnd.showErrorMessage(title, msg, cXcp);
					}
					else
					{
						msg = "The " + service + " service cannot be stopped.";
						title += "Stop Service";
						_asWnd.showMessage(title, msg);
					}
				}
			}
		}
	}
	
	class ShutdownActionListener implements ActionListener
	{
		/**
		 * Asks for confirmation with the place name from the label; any answer but Yes ends the
		 * handler.
		 */
		public void actionPerformed(ActionEvent e)
		{
			//Ask for confirmation
			int option = JOptionPane.showConfirmDialog(_asWnd.getParentWindow(),
			                                           "Do you want to shut down \"" + _nameLbl.getText() + "\"?",
			                                           "Shut Down",
			                                           JOptionPane.YES_NO_OPTION
			                                           );

			if(option != JOptionPane.YES_OPTION)
				return;

			//Disable all and shut down in the background
			Runnable r = new Runnable()
			{
				public void run()
				{
					disableAll();
					_asWnd.shutdownServer();
				}
			};
			
			// disableAll and shutdownServer run on a new thread, so the click handler returns at
			// once.
			new Thread(r).start();
		}
	}

	class SendEmailActionListener implements ActionListener
	{
		/**
		 * Attachments come from the server's log file list. If that list cannot be fetched, the
		 * error is shown and the dialog still opens, with no attachments set.
		 */
		public void actionPerformed(ActionEvent e)
		{
			String title = _nameLbl.getText() + " - Send E-Mail";
			SendMailDlg smDlg = new SendMailDlg(_asWnd.getParentWindow(), title, false);
			FileInfo[] logFiles = new FileInfo[0];

			//Set the log files
			try
			{
				logFiles = _asWnd.getLogFileInfos();
				smDlg.setAttachFiles(logFiles);
			}
			catch(ConnectorXcp cXcp)
			{
				_asWnd.showErrorMessage(title, "Could not get list of log files.", cXcp);
			}

			// A host name with no dot gets .ws appended before it is joined to the fixed sender
			// prefix, so the sender domain always contains a dot; a host that has a dot is used as
			// it is.
			String host = _hostnameLbl.getText();

			if(host.indexOf('.') < 0)
				host += ".ws";

			String sender = "mailer@adminservice." + host;

			try
			{
				// Mail is sent only when the dialog returns true, with the recipients, subject,
				// body and attachments chosen there.
				if(smDlg.showSendMailDialog())
				{
					//Send the mail to recipient list
					_asWnd.sendEmail(smDlg.getTo(),
					                 sender,
					                 smDlg.getSubject(),
					                 smDlg.getMessage(),
					                 smDlg.getSelectedAttachFiles()
					                 );
				}
			}
			catch(ConnectorXcp cXcp)
			{
				_asWnd.showErrorMessage(title, "Could not send mail.", cXcp);
			}	
		}
	}

	class RefreshActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// Asks the window to reload the values; a failure is reported with no title.
				_asWnd.setValues();
			}
			catch(ConnectorXcp cXcp)
			{
				_asWnd.showErrorMessage(null, "Could not refresh settings.", cXcp);
			}
		}
	}

	class EditActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// Delegates, so that any ConnectorXcp from the dialog setup or from changeSettings
				// ends in one error dialog.
				actionPerformedImpl(e);
			}
			catch(ConnectorXcp cXcp)
			{
				_asWnd.showErrorMessage(null, "Could not edit settings.", cXcp);
			}
		}

		/**
		 * Refills the dialog from the label texts every time. The port labels must hold integers,
		 * as setConfiguration writes them, or parseInt throws NumberFormatException.
		 */
		private void actionPerformedImpl(ActionEvent ae) throws ConnectorXcp
		{
			//Initial configuration
			_csConfigDlg.setConfiguration(_nameLbl.getText(), _organizationLbl.getText(), _hostnameLbl.getText(), Integer.parseInt(_portNumberLbl.getText()), Integer.parseInt(_wsPortNumberLbl.getText()));
			Vector dirPlaces = new Vector();
			
			for(int i = 0; i < _dirPlacesList.getModel().getSize(); i++)
				dirPlaces.add(_dirPlacesList.getModel().getElementAt(i));

			// Broadcast is recovered from the Yes or No label text.
			boolean broadcast = _broadcastLbl.getText().equalsIgnoreCase("Yes");
			_csConfigDlg.setSLPConfiguration(_scopesLbl.getText(), _registerWith, dirPlaces, broadcast);
			_csConfigDlg.setTitle(_organizationLbl.getText() + " - Place Configuration");

			//Public / commercial version setup
			if(_asWnd._connector.isPublicVersion())
			{
				// For the public version the scope field is locked.
				_csConfigDlg.setScopeEnabled(false);
			}
			else if(_asWnd._connector.isCommercialVersion())
			{
				// For the commercial version the scope is checked against the server's default
				// public scope.
				String publicScope = _asWnd._connector.getDefaultPublicScope();

				_csConfigDlg.validateScope(publicScope);
			}

			if(_csConfigDlg.showDialog())
			{
				// Only changed values are sent: an unchanged name, organization or scope list
				// becomes null, and an unchanged port becomes -1. Example: with the label at 4447,
				// a dialog port of 4447 gives -1 and a dialog port of 5000 gives 5000.
				String placeName  = _csConfigDlg.getPlaceName().equals(_nameLbl.getText()) ? null : _csConfigDlg.getPlaceName();
				String placeOrg   = _csConfigDlg.getPlaceOrg().equals(_organizationLbl.getText()) ? null : _csConfigDlg.getPlaceOrg();
				int portNumber    = _csConfigDlg.getPortNumber() == Integer.parseInt(_portNumberLbl.getText()) ? -1 : _csConfigDlg.getPortNumber();
				int wsPortNumber  = _csConfigDlg.getWsPortNumber() == Integer.parseInt(_wsPortNumberLbl.getText()) ? -1 : _csConfigDlg.getWsPortNumber();
				String scopeList  = _csConfigDlg.getScopesList().equals(_scopesLbl.getText()) ? null : _csConfigDlg.getScopesList();
				// The directory list counts as unchanged when the sizes match and every old entry
				// is in the dialog's list, whatever the order; it is then sent as null.
				Vector dps        = (dirPlaces.size() == _csConfigDlg.getDPs().size()) && dirPlaces.containsAll(_csConfigDlg.getDPs()) ? null : _csConfigDlg.getDPs();
				boolean doChange  = true;
				
				// A changed port needs a manual server restart, so the user must confirm;
				// answering No cancels the other changes as well.
				if(portNumber > 0 || wsPortNumber > 0)
				{
					int option = JOptionPane.showConfirmDialog(CmapServerGUI.this,
					                                           "The server must be restarted manually to apply the new configuration.\nDo you want to continue?",
					                                           "Edit Configuration",
					                                           JOptionPane.YES_NO_OPTION,
					                                           JOptionPane.INFORMATION_MESSAGE
					                                           );

					if(option != JOptionPane.YES_OPTION)
						doChange = false;
				}
				
				// When the change goes ahead, the broadcast and register flags are always sent as
				// chosen in the dialog.
				if(doChange)
					_asWnd.changeSettings(placeName, placeOrg, portNumber, wsPortNumber, _csConfigDlg.useBroadcast(), _csConfigDlg.registerWithDPs(), scopeList, dps);
			}
		}
	}

	class AdminUserActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				actionPerformedImpl(e);
			}
			catch(ConnectorXcp cXcp)
			{
				_asWnd.showErrorMessage(null, "Could not edit administrator user information.", cXcp);
			}
		}

		private void actionPerformedImpl(ActionEvent e) throws ConnectorXcp
		{
			//Get the admin user info
			Vector auInfo = _asWnd.getAdminUserInfo();
			// The window returns a Vector holding username, email and password at indexes 0 to 2.
			String username = (String) auInfo.get(0);
			String email    = (String) auInfo.get(1);
			String password = (String) auInfo.get(2);
			us.quadenia.admintool.gui.UserPassDlg auDlg = new us.quadenia.admintool.gui.UserPassDlg(_asWnd.getParentWindow(), "Administrator User Information", true);

			auDlg.setUserName(username);
			auDlg.setEmail(email);
			auDlg.setPassword(password);

			//Show the dialog
			if(auDlg.showDialog() == UserPassDlg.OK_OPTION)
			{
				//Apply new info
				if(!username.equalsIgnoreCase(auDlg.getUserName()) || !email.equalsIgnoreCase(auDlg.getEmail()) || !password.equals(auDlg.getPassword()))
				{
					// Reached only when something differs: the name and email are compared
					// ignoring case and the password exactly, so a change in the letter case of
					// the name or email alone sends nothing.
					Vector newInfo = new Vector();
					
					newInfo.add(auDlg.getUserName());
					newInfo.add(auDlg.getEmail());
					newInfo.add(auDlg.getPassword());

					_asWnd.setAdminUserInfo(newInfo);
				}
			}
		}
	}

	class AccActionListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			String ac = e.getActionCommand();

			// The three if blocks are independent, but each button sets only one command, so one
			// branch runs per click.
			if(ac.equals("add"))
			{
				UserPassDlg userPassDlg = new UserPassDlg(_asWnd.getParentWindow(), "Add Administrator", false);

				if(userPassDlg.showDialog() == UserPassDlg.OK_OPTION)
				{
					String newAccount = userPassDlg.getUserName();
					// Works on a clone so _rfAccounts stays unchanged if the window's update
					// throws; setRFAccounts installs the clone only after success. A name that is
					// already present gets the new password.
					Hashtable newAccounts = (Hashtable) _rfAccounts.clone();

					newAccounts.put(newAccount, userPassDlg.getPassword());

					//Try to update accounts
					try
					{
						_asWnd.updateRFAccounts(newAccounts);
						setRFAccounts(newAccounts);
					}
					catch(ConnectorXcp cXcp)
					{
						_asWnd.showErrorMessage("Add administrator", "Could not add the new administrator.", cXcp);
					}
				}	
			}
			if(ac.equals("change"))
			{
				String account = (String) _accList.getSelectedValue();

				if(account != null)
				{
					String password = (String) _rfAccounts.get(account);
					UserPassDlg userPassDlg = new UserPassDlg(_asWnd.getParentWindow(), "Change Password", true);

					userPassDlg.setUserName(account);

					// Nothing is sent when the dialog is cancelled or the password is unchanged.
					if(userPassDlg.showDialog() == UserPassDlg.OK_OPTION && !password.equals(userPassDlg.getPassword()))
					{
						Hashtable newAccounts = (Hashtable) _rfAccounts.clone();

						newAccounts.put(account, userPassDlg.getPassword());

						//Try to update accounts
						try
						{
							_asWnd.updateRFAccounts(newAccounts);
							setRFAccounts(newAccounts);
						}
						catch(ConnectorXcp cXcp)
						{
							_asWnd.showErrorMessage("Change Password", "Could not change the password for the selected administrator.", cXcp);
						}
					}	
				}
			}
			if(ac.equals("remove"))
			{
				// Refuses when the list holds exactly one account, so the last administrator is
				// never removed from here.
				if(_accList.getModel().getSize() == 1)
				{
					_asWnd.showMessage("Remove Administrator", "There must be at least one root folder administrator.");
				}
				else
				{
					String account = (String) _accList.getSelectedValue();

					if(account != null)
					{
						int option = JOptionPane.showConfirmDialog(_asWnd.getParentWindow(),
						                                           "Do you want to remove the selected administrator?",
						                                           "Remove Administrator",
						                                           JOptionPane.YES_NO_OPTION
						                                           );

						if(option == JOptionPane.YES_OPTION)
						{
							Hashtable newAccounts = (Hashtable) _rfAccounts.clone();

							newAccounts.remove(account);

							//Try to update accounts
							try
							{
								_asWnd.updateRFAccounts(newAccounts);
								setRFAccounts(newAccounts);
							}
							catch(ConnectorXcp cXcp)
							{
								_asWnd.showErrorMessage("Remove Administrator", "Could not remove selected administrator", cXcp);
							}
						}		
					}
				}
			}

			// Every command ends with no selection and Change and Remove disabled, including
			// cancels and failures.
			_accList.clearSelection();
			_removeAccBtn.setEnabled(false);
			_changeAccBtn.setEnabled(false);
		}
	}
	
	class AccListSelectionListener implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent e)
		{
			// Ignores the intermediate events of a selection in progress; both buttons are enabled
			// when the event's first index is 0 or more.
			if(!e.getValueIsAdjusting())
			{
				int row = e.getFirstIndex();

				if(row >= 0)
				{
					_removeAccBtn.setEnabled(true);
					_changeAccBtn.setEnabled(true);
				}
				else
				{
					_removeAccBtn.setEnabled(false);
					_changeAccBtn.setEnabled(false);
				}
			}
		}

	}

	/***************************** Main method *****************************/
	
	/**
	 * Opens the window on the admin service of the CmapServer at host and port (arguments; by
	 * default 127.0.0.1 4447). The panel needs its AdminServiceWnd, which builds it.
	 */
	public static void main(String[] args)
	{
		// The first argument is the host and the second the port; a non-numeric port throws
		// NumberFormatException.
		String host = (args.length > 0) ? args[0] : "127.0.0.1";
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : 4447;
		AdminServiceWnd asWnd = new AdminServiceWnd();
		asWnd.setCommunication(new edu.cyverix.net.HostConnectionInfo(host, port));
		asWnd.setBounds(0, 0, 740, 600);
		asWnd.open();
	}

}
