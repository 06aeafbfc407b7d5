/*
 * Builds and drives a Swing panel with two claim lists: the user's own claims, sorted
 * alphabetically, and the published claims, sorted by sequence number, plus a checkbox for
 * anonymous participation. The panel registers itself with a SoupClientHandler, gets the initial
 * claims back from that call, and receives later list updates through the SoupClientDisplay
 * methods at the end. Publish, unpublish, delete, add-discussion-thread and refresh each run on a
 * new thread started by a button, key or popup action; they call the handler and then set the
 * toolbar buttons from how many claims succeeded. enableMyClaimsButtons and
 * enableSoupClaimsButtons hold the enable rules, and the right-click popups copy each button's
 * enabled state as a menu vote. A shared flag, _runRefreshThread, links a refresh to the icon
 * animation that runs while it is in progress.
 */
package nlk.soup.client.gui;

import core.base.Core;
import core.base.CorePopup;
import core.base.CoreWnd;
import core.exception.ImageNotFoundXcp;
import core.exception.InvalidMenuItemXcp;
import core.exception.InvalidModuleXcp;
import core.util.I18N;
import core.util.ImageLoader;
import core.util.SysUtils;

import edu.cyverix.exception.GenericXcp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.ExtHashtable;
import nlk.soup.client.SoupClient;
import nlk.soup.client.SoupClientHandler;
import nlk.soup.client.SoupClientMod;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupUserPublicInfo;
import nlk.soup.common.UserSoupClaim;
import nlk.soup.utils.SoupDNDList;
import nlk.soup.utils.SoupOptionDialog;
import nlk.soup.utils.SoupUtils;

/** 
 * The main panel that displays a user's SOUP claims, all the 
 * SOUP claims currently in SOUP, and options pertaining to both.
 * 
 * @see nlk.soup.client.gui.SoupClientDisplay
 */
public class SoupClientPanel extends JPanel implements SoupClientDisplay
{
    /**
     * True from the moment a SwitchRefreshIconThread is built until the refresh that started it
     * finishes. It keeps the icon animation looping and makes any further refresh request do
     * nothing meanwhile.
     */
    private boolean _runRefreshThread = false;
	private I18N _i18n;
    private JList _userClaimsList;
    private JList _soupClaimsList;
    private SoupClaimsListModel _userClaimsListModel;
    private SoupClaimsListModel _soupClaimsListModel;
    private JCheckBox _anonymousParticipationCheckbox;
    private JButton _publishClaimButton;
    private JButton _unpublishClaimButton;
    private JButton _deleteClaimButton;
    private JButton _addDTtoClaimButton;
    private JButton _viewClaimPublishersButton;
    private JButton _refreshSoupClaimsButton;
    private JButton _onOffSoupClaimsButton;
    private ImageIcon _publishButtonIcon;
    private ImageIcon _unpublishButtonIcon;
    private ImageIcon _deleteButtonIcon;
    private ImageIcon _deleteRolloverButtonIcon;
    private ImageIcon _publishersButtonIcon;
    private ImageIcon _publishersRolloverButtonIcon;
    private ImageIcon _dtButtonIcon;
    /**
     * The two refresh icons swap every 250 ms while a refresh runs; icon 1 is also the resting
     * icon, and its rollover image is removed during the animation.
     */
    private ImageIcon _refreshButtonIcon1;
    private ImageIcon _refreshButtonIcon2;
    private ImageIcon _refreshRolloverButtonIcon1;
    /**
     * The on/off button shows one of these two icons, and handleSoupClaimsMousePressed compares
     * the current icon against them to tell the connection state, so only these two instances may
     * be set on that button.
     */
    private ImageIcon _onButtonIcon;
    private ImageIcon _offButtonIcon;
    /**
     * Drawn as a separate label before each toolbar button, so every button is preceded by one of
     * these labels.
     */
    private ImageIcon _borderIcon;
	private Core _core;
	private CoreWnd _wnd;
	private SoupClientHandler _clientHandler;
	/**
	 * Set once in the constructor and never recomputed. It gates both adding a discussion thread
	 * and opening one on double click.
	 */
	private boolean _isDTModuleAvailable;

	/**
	 * Shared by the title panels, the buttons and the checkbox, so the transparent buttons blend
	 * into their bar.
	 */
	private static final Color BACKGROUND_COLOR = new Color(225, 231, 237);
    /**
     * Used both as the white fill of the two lists and as the line border around each title bar.
     */
    private static final Color BORDER_COLOR = Color.white;

	/**
	 * Rejects a null core, window or handler with a NullPointerException that names the argument,
	 * before any field is set or any component is built.
	 */
	public SoupClientPanel(Core core,
						   CoreWnd wnd,
						   SoupClientHandler clientHandler)
	{
		if (core == null)
			throw new NullPointerException("core");
		if (wnd == null)
			throw new NullPointerException("wnd");
		if (clientHandler == null)
			throw new NullPointerException("clientHandler");


		// The fields must be assigned before initComponents runs, because building the lists and
		// buttons reads _clientHandler, _core and _i18n.
		_core = core;
		_wnd = wnd;
		_clientHandler = clientHandler;

		// Taken once here, so a DT module that becomes available later does not enable the DT
		// features of an existing panel.
		_isDTModuleAvailable = SoupUtils.isDTModuleAvailable(core);
        _i18n = new I18N("nlk.soup.client.gui.encodings.SoupClientPanel");

		initComponents();
	}
    
    /**
     * Loads the icons, registers this panel as the handler's display, and lays out three rows in a
     * GridBagLayout: my claims, published claims, and the anonymous checkbox.
     */
    private void initComponents()
    {	
        // Must run first: each title panel sizes its buttons from these icons' dimensions.
        loadIcons();

        setLayout(new GridBagLayout());
        setBackground(BACKGROUND_COLOR);
        
		//create myClaims panel
        Hashtable claims = _clientHandler.registerSoupClientDisplay(this);

		// The registration result is a Hashtable keyed by "user_soup_claims" and
		// "published_soup_claims"; each value is cast to ExtHashtable, so any other type there
		// throws a ClassCastException.
		ExtHashtable userClaims = (ExtHashtable) claims.get("user_soup_claims");
		ExtHashtable soupClaims = (ExtHashtable) claims.get("published_soup_claims");
		
		// The same two sort orders are used again in refreshUserSoupClaims and
		// refreshPublishedSoupClaims, so the lists keep their order after an update.
		Vector sortedUserClaims = SoupUtils.sortSoupClaimsAlphabetically(userClaims);
		Vector sortedSoupClaims = SoupUtils.sortSoupClaimsBySequenceNumber(soupClaims);
		
        JPanel myClaimsPanel = createMyClaimsPanel(sortedUserClaims);
        // Rows 0 and 1 both have weight 1.0, so extra height is split evenly between the two
        // lists; the 6 and 8 pixel bottom insets space the rows apart.
        add(myClaimsPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 6, 0), 0, 0));
                
        //create soupClaimsPanel
        JPanel soupClaimsPanel = createSoupClaimsPanel(sortedSoupClaims);
        add(soupClaimsPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 8, 0), 0, 0));
        
        //create the anonymousParticipationCheckbox
        createAnonymousParticipationCheckbox();
        // Weight 0 and fill NONE keep the checkbox at its natural size, anchored to the left edge
        // of the last row.
        add(_anonymousParticipationCheckbox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * All icons load in one try block. If an image is not found, the stack trace is printed and
     * loading stops there, so that icon and every icon after it in this list stay null.
     */
    private void loadIcons()
    {
        try
        {
            _publishButtonIcon = ImageLoader.getImageAsImageIcon(this, "publishButton.gif");
            _unpublishButtonIcon = ImageLoader.getImageAsImageIcon(this, "unpublishButton.gif");
            _deleteButtonIcon = ImageLoader.getImageAsImageIcon(this, "deleteButton.gif");
            _deleteRolloverButtonIcon = ImageLoader.getImageAsImageIcon(this, "deleteButton_rollover.gif");
            _publishersButtonIcon = ImageLoader.getImageAsImageIcon(this, "publishersButton.gif");
            _publishersRolloverButtonIcon = ImageLoader.getImageAsImageIcon(this, "publishersButton_rollover.gif");
            _dtButtonIcon = ImageLoader.getImageAsImageIcon(this, "dtButton.gif");
            _refreshButtonIcon1 = ImageLoader.getImageAsImageIcon(this, "refreshButton1.gif");
            _refreshButtonIcon2 = ImageLoader.getImageAsImageIcon(this, "refreshButton2.gif");
            _refreshRolloverButtonIcon1 = ImageLoader.getImageAsImageIcon(this, "refreshButton1_rollover.gif");
            _onButtonIcon = ImageLoader.getImageAsImageIcon(this, "onButton.gif");
            _offButtonIcon = ImageLoader.getImageAsImageIcon(this, "offButton.gif");
            _borderIcon = ImageLoader.getImageAsImageIcon(this, "border.gif");
        }
        catch (ImageNotFoundXcp infx)
        {
            // The exception is printed and not rethrown, so construction goes on with whatever
            // icons have loaded.
            infx.printStackTrace();
        }
    } 

    /**
     * Places the title bar with its buttons above the scrollable list in a BorderLayout with no
     * gaps.
     */
    public JPanel createMyClaimsPanel(Vector userClaims)
    {
        JPanel titlePanel = createMyClaimsTitlePanel();
        JPanel listPanel = createMyClaimsListPanel(userClaims);
        
        JPanel myClaimsPanel = new JPanel();
        myClaimsPanel.setLayout(new BorderLayout(0, 0));
        myClaimsPanel.add(titlePanel, BorderLayout.NORTH);
        myClaimsPanel.add(listPanel, BorderLayout.CENTER);   
    
        return myClaimsPanel;
    }

    /**
     * Builds the title label and the publish, unpublish and delete buttons. Each button is
     * transparent and shows only its icon, and each starts disabled until a selection calls
     * enableMyClaimsButtons.
     */
    public JPanel createMyClaimsTitlePanel()
    {
        JLabel titleLabel = new JLabel(" " + _i18n.getString("myClaimsTitle"));
        titleLabel.setBackground(BACKGROUND_COLOR);
        titleLabel.setFont(SoupUtils.LARGE_FONT);
        titleLabel.setBorder(null);
        
        JPanel utilButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        utilButtonPanel.setBackground(BACKGROUND_COLOR);
        _publishClaimButton = new JButton(_publishButtonIcon);
        _publishClaimButton.setToolTipText(_i18n.getString("publishButtonToolTipText"));
        // The preferred size equals the icon size, so the button takes up no more space than its
        // image; this reads the icon, so the icon must already be loaded.
        _publishClaimButton.setPreferredSize(new Dimension(_publishButtonIcon.getIconWidth(), _publishButtonIcon.getIconHeight()));
        _publishClaimButton.setBackground(BACKGROUND_COLOR);
        _publishClaimButton.setFocusPainted(false);
        _publishClaimButton.setBorder(null);
        _publishClaimButton.setContentAreaFilled(false);
        // Starts disabled because no claim is selected when the panel is built.
        _publishClaimButton.setEnabled(false);
        _publishClaimButton.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				publishSelectedUserClaims();
			}
		});
            
        _unpublishClaimButton = new JButton(_unpublishButtonIcon);
        _unpublishClaimButton.setToolTipText(_i18n.getString("unpublishButtonToolTipText"));
        _unpublishClaimButton.setPreferredSize(new Dimension(_unpublishButtonIcon.getIconWidth(), _unpublishButtonIcon.getIconHeight()));
        _unpublishClaimButton.setBackground(BACKGROUND_COLOR);
        _unpublishClaimButton.setFocusPainted(false);
        _unpublishClaimButton.setBorder(null);
        _unpublishClaimButton.setContentAreaFilled(false);
        _unpublishClaimButton.setEnabled(false);
        _unpublishClaimButton.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				unpublishSelectedUserClaim();
			}
		});
        
       _deleteClaimButton = new JButton(_deleteButtonIcon);
        _deleteClaimButton.setToolTipText(_i18n.getString("deleteButtonToolTipText"));
        _deleteClaimButton.setRolloverIcon(_deleteRolloverButtonIcon);
        _deleteClaimButton.setPreferredSize(new Dimension(_deleteButtonIcon.getIconWidth(), _deleteButtonIcon.getIconHeight()));
        _deleteClaimButton.setBackground(BACKGROUND_COLOR);
        _deleteClaimButton.setFocusPainted(false);
        _deleteClaimButton.setBorder(null);
        _deleteClaimButton.setContentAreaFilled(false);
        _deleteClaimButton.setEnabled(false);
        _deleteClaimButton.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				deleteSelectedUserClaim();
			}
		});

        // Border labels and buttons alternate, border first, left-aligned with no gaps in a
        // FlowLayout.
        utilButtonPanel.add(new JLabel(_borderIcon));
        utilButtonPanel.add(_publishClaimButton);
        utilButtonPanel.add(new JLabel(_borderIcon));
        utilButtonPanel.add(_unpublishClaimButton);
        utilButtonPanel.add(new JLabel(_borderIcon));
        utilButtonPanel.add(_deleteClaimButton);
          
        // The label takes the CENTER and the buttons sit in the EAST, 3 pixels apart, so extra
        // width goes to the title and the buttons stay at the right.
        JPanel titlePanel = new JPanel(new BorderLayout(3, 0));
        titlePanel.setBackground(BACKGROUND_COLOR);
        titlePanel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        
        titlePanel.add(titleLabel, BorderLayout.CENTER);
        titlePanel.add(utilButtonPanel, BorderLayout.EAST);
        
        return titlePanel;
    }
    
    /**
     * The user list keeps JList's default multiple-selection mode, so publish, unpublish and
     * delete all work on an array of the selected values.
     */
    protected JPanel createMyClaimsListPanel(Vector userSoupClaims)
    {
        // The model is kept in a field so the SoupClientDisplay methods can add, insert, remove or
        // replace claims later.
        _userClaimsListModel = new SoupClaimsListModel(userSoupClaims);
        _userClaimsList = new JList(_userClaimsListModel);
        _userClaimsList.setFont(SoupUtils.LARGE_FONT);
        _userClaimsList.setCellRenderer(new SoupClaimsListCellRenderer(_clientHandler.getModule(), _clientHandler.getSoupClient().getSoupInfo()));
        _userClaimsList.setBackground(BORDER_COLOR);
        // Only the final selection event of a change is handled, so the buttons are recomputed
        // once per change and not at each step of a drag-select.
        _userClaimsList.addListSelectionListener(
		new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				//this condition will be satisfied once we select an item.
				if (!e.getValueIsAdjusting())
					enableMyClaimsButtons();
			}
		});
		//what happens if the user pressed one of the mouse buttons.
        _userClaimsList.addMouseListener(
		new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				handleMyClaimsMouseClicked(e);
			}
			public void mousePressed(MouseEvent e)
			{
				handleMyClaimsMousePressed(e);
			}
		});
        // Typing the character in the existing comment below starts a delete of every selected
        // claim, with no confirmation dialog, just as the delete button does.
        _userClaimsList.addKeyListener(
		new KeyAdapter()
		{
			public void keyTyped(KeyEvent kevt)
			{
                if(kevt.getKeyChar() == '\u007F') // keyCode for delete key
                    deleteSelectedUserClaim();
			}
		});
        
        // The empty-border scroll pane is wrapped in a plain BorderLayout panel so it fills the
        // CENTER area of the claims panel.
        JScrollPane scroll = new JScrollPane(_userClaimsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(null);
        
        JPanel tmp = new JPanel(new BorderLayout(0, 0));
        tmp.setBorder(null);
        tmp.add(scroll, BorderLayout.CENTER);
        
        return tmp;
    }

    /**
     * Builds the published-claims area with the same structure as createMyClaimsPanel.
     */
    public JPanel createSoupClaimsPanel(Vector soupClaims)
    {
        JPanel titlePanel = createSoupClaimsTitlePanel();
        JPanel listPanel = createSoupClaimsListPanel(soupClaims);
        
        JPanel soupClaimsPanel = new JPanel();
        soupClaimsPanel.setLayout(new BorderLayout(0, 0));
        soupClaimsPanel.add(titlePanel, BorderLayout.NORTH);
        soupClaimsPanel.add(listPanel, BorderLayout.CENTER);  
        
        return soupClaimsPanel;
    }
    
    /**
     * Builds the bar with the view-publishers, add-DT, refresh and on/off buttons; only the on/off
     * button is enabled regardless of selection, and refresh follows the connection state.
     */
    public JPanel createSoupClaimsTitlePanel()
    {
        JLabel titleLabel = new JLabel(" " + _i18n.getString("soupClaimsTitle"));
        titleLabel.setBackground(BACKGROUND_COLOR);
        titleLabel.setFont(SoupUtils.LARGE_FONT);
        titleLabel.setBorder(null);
        
        JPanel utilButtonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        utilButtonPanel.setBackground(BACKGROUND_COLOR);
        
        // Starts disabled and is enabled by enableSoupClaimsButtons once a published claim is
        // selected.
        _viewClaimPublishersButton = new JButton(_publishersButtonIcon);
        _viewClaimPublishersButton.setToolTipText(_i18n.getString("claimPublishersButtonToolTipText"));
        _viewClaimPublishersButton.setRolloverIcon(_publishersRolloverButtonIcon);
        _viewClaimPublishersButton.setPreferredSize(new Dimension(_publishersButtonIcon.getIconWidth(), _publishersButtonIcon.getIconHeight()));
        _viewClaimPublishersButton.setBackground(BACKGROUND_COLOR);
        _viewClaimPublishersButton.setFocusPainted(false);
        _viewClaimPublishersButton.setBorder(null);
        _viewClaimPublishersButton.setContentAreaFilled(false);
        _viewClaimPublishersButton.setEnabled(false);
        _viewClaimPublishersButton.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				viewClaimOwnersOfSelectedSoupClaim();
			}
		});
            
        _addDTtoClaimButton = new JButton(_dtButtonIcon);
        _addDTtoClaimButton.setToolTipText(_i18n.getString("dtButtonToolTipText"));
        _addDTtoClaimButton.setPreferredSize(new Dimension(_dtButtonIcon.getIconWidth(), _dtButtonIcon.getIconHeight()));
        _addDTtoClaimButton.setBackground(BACKGROUND_COLOR);
        _addDTtoClaimButton.setFocusPainted(false);
        _addDTtoClaimButton.setBorder(null);
        _addDTtoClaimButton.setContentAreaFilled(false);
        _addDTtoClaimButton.setEnabled(false);
        _addDTtoClaimButton.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addDTtoSelectedSoupClaim();
			}
		});
        
        _refreshSoupClaimsButton = new JButton(_refreshButtonIcon1);
        _refreshSoupClaimsButton.setToolTipText(_i18n.getString("refreshButtonToolTipText"));
        _refreshSoupClaimsButton.setRolloverIcon(_refreshRolloverButtonIcon1);
        _refreshSoupClaimsButton.setPreferredSize(new Dimension(_refreshButtonIcon1.getIconWidth(), _refreshButtonIcon1.getIconHeight()));
        _refreshSoupClaimsButton.setBackground(BACKGROUND_COLOR);
        _refreshSoupClaimsButton.setFocusPainted(false);
        _refreshSoupClaimsButton.setBorder(null);
        _refreshSoupClaimsButton.setContentAreaFilled(false);
        // Enabled only while connected; enableSoupClaimsButtons keeps it in step with the
        // connection later on.
        _refreshSoupClaimsButton.setEnabled(_clientHandler.getSoupClient().isConnectedToSoup());
        _refreshSoupClaimsButton.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				refreshSoupClaims();
			}
		});
        
        // The starting icon and tooltip show the connection state at build time; after that,
        // handleConnectToSoup and handleDisconnectedFromSoup update them.
        if (_clientHandler.getSoupClient().isConnectedToSoup())
        {
            _onOffSoupClaimsButton = new JButton(_onButtonIcon);
            _onOffSoupClaimsButton.setToolTipText(_i18n.getString("onButtonToolTipText"));
        }
        else
        {
            _onOffSoupClaimsButton = new JButton(_offButtonIcon);
            _onOffSoupClaimsButton.setToolTipText(_i18n.getString("offButtonToolTipText"));
        }
        // The size always comes from the on icon, even when the off icon is shown, so the button
        // keeps the same size in both states.
        _onOffSoupClaimsButton.setPreferredSize(new Dimension(_onButtonIcon.getIconWidth(), _onButtonIcon.getIconHeight()));
        _onOffSoupClaimsButton.setBackground(BACKGROUND_COLOR);
        _onOffSoupClaimsButton.setFocusPainted(false);
        _onOffSoupClaimsButton.setBorder(null);
        _onOffSoupClaimsButton.setContentAreaFilled(false);
        _onOffSoupClaimsButton.addActionListener
		(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				handleOnOffAction();
			}
		});
        
        // Same border-before-button pattern as the my-claims bar, with four buttons.
        utilButtonPanel.add(new JLabel(_borderIcon));
        utilButtonPanel.add(_viewClaimPublishersButton);
        utilButtonPanel.add(new JLabel(_borderIcon));
        utilButtonPanel.add(_addDTtoClaimButton);
        utilButtonPanel.add(new JLabel(_borderIcon));
        utilButtonPanel.add(_refreshSoupClaimsButton);
        utilButtonPanel.add(new JLabel(_borderIcon));
        utilButtonPanel.add(_onOffSoupClaimsButton);
                
        JPanel titlePanel = new JPanel(new BorderLayout(3, 0));
        titlePanel.setBackground(BACKGROUND_COLOR);
        titlePanel.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
        titlePanel.add(titleLabel, BorderLayout.CENTER);
        titlePanel.add(utilButtonPanel, BorderLayout.EAST);
        
        return titlePanel;
    }
   
    /**
     * The published list allows one selection at a time, since viewing publishers and adding a DT
     * each act on a single claim.
     */
    protected JPanel createSoupClaimsListPanel(Vector publishedSoupClaims)
    {
        _soupClaimsListModel = new SoupClaimsListModel(publishedSoupClaims);
        // Uses SoupDNDList in place of a plain JList, while the list model and cell renderer are
        // the same types as the user list's.
        _soupClaimsList = new SoupDNDList(_soupClaimsListModel);
        _soupClaimsList.setFont(SoupUtils.LARGE_FONT);
        _soupClaimsList.setCellRenderer(new SoupClaimsListCellRenderer(_clientHandler.getModule(), _clientHandler.getSoupClient().getSoupInfo()));
        _soupClaimsList.setBackground(BORDER_COLOR);
        _soupClaimsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Unlike the user list, this listener does not filter adjusting events, so the buttons are
        // recomputed on every selection event.
        _soupClaimsList.addListSelectionListener(
		new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
				enableSoupClaimsButtons();
			}
		});
		_soupClaimsList.addMouseListener(
		new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				handleSoupClaimsMouseClicked(e);
			}
			public void mousePressed(MouseEvent e)
			{
				handleSoupClaimsMousePressed(e);
			}
		});
		
        JScrollPane scroll = new JScrollPane(_soupClaimsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        scroll.setBorder(null);
        
        JPanel tmp = new JPanel(new BorderLayout(0, 0));
        tmp.setBorder(null);
        tmp.add(scroll, BorderLayout.CENTER);
        
        return tmp;
    }
    
    /**
     * Creates the checkbox, sets its starting state from the user's public info, and then attaches
     * the listener, so that setting the starting state does not run the listener.
     */
    public void createAnonymousParticipationCheckbox()
    {
        _anonymousParticipationCheckbox = new JCheckBox(_i18n.getString("anonymousParticipationCheckbox"));
        _anonymousParticipationCheckbox.setFont(SoupUtils.LARGE_FONT);
        _anonymousParticipationCheckbox.setBackground(BACKGROUND_COLOR);
        _anonymousParticipationCheckbox.setBorder(null);
        _anonymousParticipationCheckbox.setMargin(new Insets(0, 0, 0, 0));

		// Needs _anonymousParticipationCheckbox, which is assigned just above.
		setAnonymousParticipation();
            
        // Each toggle writes the new state directly into the current user's public info object;
        // nothing else is called here.
        _anonymousParticipationCheckbox.addActionListener(
		new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				SoupUserPublicInfo supi = _clientHandler.getSoupClient().getSoupUser().getPublicInfo();
				supi.setAnonymousParticipationMode(_anonymousParticipationCheckbox.isSelected());
			}
		});

    }

    /**
     * The checked state shows the user's current mode, while the enabled state comes from
     * SoupInfo's server-wide setting. A user who is already anonymous still sees the box checked
     * even when it is disabled.
     */
    public void setAnonymousParticipation()
	{
		//get info form the soupInfo.
		SoupInfo info = _clientHandler.getSoupClient().getSoupInfo();	
		SoupUserPublicInfo supi = _clientHandler.getSoupClient().getSoupUser().getPublicInfo();
		//reflect the user's current mode in the checkbox
		_anonymousParticipationCheckbox.setSelected(supi.isAnonymousParticipationMode());
		// changeAnonymousParticipationPermission changes only this enabled state later and leaves
		// the checked state as it is.
		_anonymousParticipationCheckbox.setEnabled(info.allowAnonymousUserParticipation());
	}
    
    /**
     * Starts the publish on a new thread, so the button's listener returns at once while the
     * confirmation dialogs and handler calls run.
     */
    public void publishSelectedUserClaims()
    {
        // getSelectedValues returns a snapshot array; the thread works on this array even if the
        // selection changes afterwards.
        Object[] objs = _userClaimsList.getSelectedValues();
	if (objs == null)
	    return;
		
	//creating a new thread because this event dispatches thread.
        Thread t = new Thread(new PublishUserClaimsThread(this, objs));
        // A thread is started for each call, and nothing here stops two publish threads from
        // running at once.
        t.start();
    }
	
 	/**
 	 * Holds the panel and the selected values, asks for confirmation if needed, publishes each
 	 * UserSoupClaim, and then sets the my-claims buttons from how many succeeded.
 	 */
 	private class PublishUserClaimsThread implements Runnable
	{
		private SoupClientPanel _scp;
		private Object[] _objs;

		public PublishUserClaimsThread(SoupClientPanel scp,
									   Object[] objs)
		{
			if (scp == null)
				throw new NullPointerException("scp");
			if (objs == null)
				throw new NullPointerException("objs");

			_scp = scp;
			_objs = objs;
		}

		/**
		 * Which dialog appears depends on whether claims can be unpublished: a yes/no confirmation
		 * if they can, a continue/abort warning if they cannot. Both stop the run when
		 * SoupOptionDialog.NO_BUTTON_CLICKED is returned.
		 */
		public void run()
		{
			SoupInfo info =
				_clientHandler.getSoupClient().getSoupInfo();
		  // When the user has turned this dialog off, publishing goes ahead with no prompt.
		  if (_clientHandler.getSoupClient().showPublishConfirmationDialog()) 
		  {
			  SoupOptionDialog sod;
				if (info.allowUsersToUnpublishClaims())
				{
					sod = new SoupOptionDialog(_wnd,
											   _i18n.getString("confirmPublishTitle"),
											   _i18n.getString("confirmPublishMessage"),
											   SoupOptionDialog.YES_NO_OPTION,
											   true);
					if (sod.showDlg() == SoupOptionDialog.NO_BUTTON_CLICKED) //user cancelled, so return
						return;
				}
				else
				{
				     sod = new SoupOptionDialog(_wnd,
												_i18n.getString("publishClaimTitle"),
												_i18n.getString("publishClaimWithoutUnpublishMessage"),
												SoupOptionDialog.CONTINUE_ABORT_OPTION,
												true);
				     if (sod.showDlg() == SoupOptionDialog.NO_BUTTON_CLICKED) //user cancelled, so return
				    	 return;
				}
				// A checked box in the dialog turns the publish confirmation off in the client, so
				// later publishes skip the dialog.
				if (sod.isCheckboxSelected()) {
					_clientHandler.getSoupClient().setShowPublishConfirmationDialog(false);
				}
			}
		  // All three buttons are disabled while publishing, so the same claims cannot be acted on
		  // again before the results are known.
		  _publishClaimButton.setEnabled(false);
		  _unpublishClaimButton.setEnabled(false);
		  _deleteClaimButton.setEnabled(false);
		  // Counts the claims that publish reports as done, including those that were already
		  // published. Selected values that are not UserSoupClaim instances are skipped and never
		  // counted.
		  int ctr = 0;
			for (int i = 0; i < _objs.length; i++)
			{
				if (_objs[i] instanceof UserSoupClaim)
				{
					if (publish((UserSoupClaim)_objs[i]))
						++ctr;
				}
			}				
			SoupClient client = _clientHandler.getSoupClient();
			// Example: with 3 selected and all 3 counted, unpublish is enabled if the server
			// allows it. With 2 of 3 counted, neither branch runs and all three buttons stay
			// disabled until the selection changes.
			if (ctr == _objs.length && client.getSoupInfo().allowUsersToUnpublishClaims()) //all of the claims have been published
		 		_unpublishClaimButton.setEnabled(true);
			// If nothing was published, publish and delete are enabled again so the user can
			// retry.
			if (ctr == 0) //no claims have been published, re-enable the button
			{
				_publishClaimButton.setEnabled(true);
				_deleteClaimButton.setEnabled(true);
			}		
		}

		/**
		 * Returns false for null or on failure. It returns true on success, and also for a claim
		 * that was already published, after showing an error dialog, so that claim counts toward
		 * the total.
		 */
		public boolean publish(UserSoupClaim claim)
		{
			if (claim == null) 
				return false;
			if (claim.isClaimPublished()) //claim is already published
			{
				JOptionPane.showMessageDialog(_scp,
											  _i18n.getString("claimAlreadyPublishedMessage"),
											  _i18n.getString("claimAlreadyPublishedTitle"),
											  JOptionPane.ERROR_MESSAGE);
				// Returning true here means an already-published claim does not stop the
				// all-published check in run from enabling unpublish.
				return true;
			}
			try
			{
				// On success only the user list is repainted; the claim object shows its own new
				// state, and the list model is not changed.
				_clientHandler.publishClaim(claim); 
				_userClaimsList.repaint();	   //forces a repaint of the components			
				return true;
			}
			catch (GenericXcp xcp)
			{
				// An error message that is null or empty is replaced with the localized default,
				// so the dialog always has some text.
				String errMsg = xcp.getErrMsg();
				if (errMsg == null || errMsg.equalsIgnoreCase(""))
					errMsg = _i18n.getString("publishDefaultExceptionMessage");
				JOptionPane.showMessageDialog(_scp,
											  errMsg,
											  _i18n.getString("publishExceptionTitle"),
											  JOptionPane.ERROR_MESSAGE);
				xcp.printStackTrace();
			}

			return false;
		}
	  }
    
	/**
	 * Works like publishSelectedUserClaims, but for unpublishing: the dialogs and handler calls
	 * run on a new thread.
	 */
	public void unpublishSelectedUserClaim()
	{
		Object[] objs = _userClaimsList.getSelectedValues();
		if (objs == null) //no selected items
			return;
		//creating a new thread because this event dispatches thread.
		Thread t = new Thread(new UnpublishUserClaimThread(this, objs));
		t.start();
	}
	 
	/**
	 * Refuses to run when the server forbids unpublishing. Otherwise it confirms, unpublishes each
	 * selected UserSoupClaim, and sets the buttons from the count.
	 */
	private class UnpublishUserClaimThread implements Runnable
	{
		private SoupClientPanel _scp;
		private Object[] _objs;
	
		public UnpublishUserClaimThread(SoupClientPanel scp,
						Object[] objs)
		{
			if (scp == null)
				throw new NullPointerException("scp");
			if (objs == null)
				throw new NullPointerException("claim");

			_scp = scp;
			_objs = objs; 
		}

		/**
		 * The permission check comes before the confirmation dialog, so a forbidden unpublish only
		 * shows the information message and changes no buttons.
		 */
		public void run()
		{
			SoupInfo info = _clientHandler.getSoupClient().getSoupInfo();
			
			// This returns before the buttons are disabled, so the button states stay as they
			// were.
			if (info.allowUsersToUnpublishClaims() == false)
			{
				JOptionPane.showMessageDialog(_scp,
											  _i18n.getString("unpublishErrorMessage"),
											  _i18n.getString("unpublishErrorTitle"),
											  JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			// The same pattern as publishing: a dialog that can be turned off, where a checked box
			// turns off later unpublish confirmations.
			if (_clientHandler.getSoupClient().showUnpublishConfirmationDialog()) 
			{
				SoupOptionDialog sop = new SoupOptionDialog(_wnd,
											 _i18n.getString("confirmUnpublishTitle"),
											 _i18n.getString("confirmUnpublishMessage"),
				
											 SoupOptionDialog.YES_NO_OPTION,
											 true);	
                
				if (sop.showDlg() == SoupOptionDialog.NO_BUTTON_CLICKED) //user cancelled, so return
					return;
				if (sop.isCheckboxSelected()) //user does not want to see this dialog again
					_clientHandler.getSoupClient().setShowUnpublishConfirmationDialog(false);                                            
			}
			// All three buttons are disabled while the unpublish calls run.
			_publishClaimButton.setEnabled(false);
			_unpublishClaimButton.setEnabled(false);
			_deleteClaimButton.setEnabled(false);
			int ctr = 0;
			for (int i = 0; i < _objs.length; i++)
			{
				if (_objs[i] instanceof UserSoupClaim)
				{
					if (unpublish((UserSoupClaim)_objs[i]))
						++ctr;
				}
			}
			
			// Example: 2 selected and both unpublished gives ctr 2, so publish and delete are
			// enabled; unpublish stays disabled because those claims are no longer published.
			if (ctr == _objs.length) //all of the claims have been unpublished.
			{
				_publishClaimButton.setEnabled(true);
				_deleteClaimButton.setEnabled(true);
			}
			// With a partial result such as 1 of 2, all three buttons stay disabled until the
			// selection changes.
			if (ctr == 0) //no claims have been unpublished
				_unpublishClaimButton.setEnabled(true);
		}

		/**
		 * Returns true for a claim that is not published, after an error dialog, as well as on a
		 * successful unpublish; returns false only when the handler throws.
		 */
		public boolean unpublish(UserSoupClaim usc)
		{
			if (usc.isClaimPublished() == false)
			{
				JOptionPane.showMessageDialog(_scp,
											  _i18n.getString("claimNotPublishedMessage"),
											  _i18n.getString("unpublishErrorTitle"),
											  JOptionPane.ERROR_MESSAGE);
				// Counting an unpublished claim as done lets run treat it as part of an
				// all-unpublished result.
				return true;
			}

			try
			{
				_clientHandler.unpublishClaim(usc);
				_userClaimsList.repaint();
				return true;
			}
			catch (GenericXcp xcp)
			{
				String errMsg = xcp.getErrMsg();
				if (errMsg == null || errMsg.equalsIgnoreCase(""))
					errMsg = _i18n.getString("unpublishDefaultExceptionMessage");
				JOptionPane.showMessageDialog(_scp,
											  errMsg,
											  _i18n.getString("unpublishExceptionTitle"),
											  JOptionPane.ERROR_MESSAGE);
				xcp.printStackTrace();
			}
			
			return false;
		}
	}
    
	/**
	 * Deletes on a new thread with no confirmation dialog; the delete key in the user list ends up
	 * here too.
	 */
	public void deleteSelectedUserClaim()
	{
		Object[] objs = _userClaimsList.getSelectedValues();
		if (objs == null) //no selected items
			return;
	
		// Nothing here blocks a second delete thread if the key or button is used again before the
		// first thread disables the buttons.
		Thread t = new Thread(new DeleteUserClaimThread(this, objs));
		t.start();
	}

	/**
	 * Deletes each selected UserSoupClaim through the handler and sets the publish and delete
	 * buttons from how many succeeded.
	 */
	private class DeleteUserClaimThread implements Runnable
	{
		private SoupClientPanel _scp;
		private Object[] _objs;

		public DeleteUserClaimThread(SoupClientPanel scp, Object[] objs)
		{
			if (scp == null)
				throw new NullPointerException("scp");
			if (objs == null)
				throw new NullPointerException("objs");

			_scp = scp;
			_objs = objs;
		}

		/**
		 * Unpublish is disabled at the start and is never enabled again in this method; it changes
		 * only when the selection changes.
		 */
		public void run()
		{
			_publishClaimButton.setEnabled(false);
			_unpublishClaimButton.setEnabled(false);
			_deleteClaimButton.setEnabled(false);
			int ctr = 0;
			for (int i = 0; i < _objs.length; i++)
			{
				
				if (_objs[i] instanceof UserSoupClaim)
				{
					if (delete((UserSoupClaim)_objs[i]))
						++ctr;
				}					
			}	
			// Example: 2 selected, 2 deleted gives ctr 2, so publish and delete stay disabled. 0
			// deleted re-enables both, and a partial result leaves them disabled.
			if (ctr == _objs.length) //all claims have been successfully deleted
			{
				_publishClaimButton.setEnabled(false);
				_deleteClaimButton.setEnabled(false);
			}
			if (ctr == 0) //no claims have been deleted, re-enable buttons
			{
				_publishClaimButton.setEnabled(true);
				_deleteClaimButton.setEnabled(true);
			}			
		}
    
		/**
		 * Returns true only when the handler's deleteClaim does not throw. On a GenericXcp it
		 * shows the error message, or the localized default, and returns false.
		 */
		public boolean delete(UserSoupClaim usc)
		{
			try
			{
				_clientHandler.deleteClaim(usc);
				_userClaimsList.repaint();
				return true;
			}
			catch (GenericXcp xcp)
			{
				String errMsg = xcp.getErrMsg();
				if (errMsg == null || errMsg.equalsIgnoreCase(""))
					errMsg = _i18n.getString("deleteDefaultExceptionMessage");
				JOptionPane.showMessageDialog(_scp,
											  errMsg,
											  _i18n.getString("deleteExceptionTitle"),
											  JOptionPane.ERROR_MESSAGE);
				xcp.printStackTrace();
			}
			return false;
		}
	}
	 
	/**
	 * Runs on the event thread, without a worker thread, since it only formats the selected
	 * claim's publisher names and shows them in an information dialog.
	 */
	public void viewClaimOwnersOfSelectedSoupClaim()
	{
		PublishedSoupClaim claim = (PublishedSoupClaim) _soupClaimsList.getSelectedValue();
		if (claim == null) //no claim has been selected
			return;

		SoupInfo info = _clientHandler.getSoupClient().getSoupInfo();
		
		// Passing the anonymous-participation flag lets the claim decide how to render names when
		// anonymous users are allowed.
		String owners = claim.convertClaimPublishersNamesToString(info.allowAnonymousUserParticipation());
		JOptionPane.showMessageDialog(this, _i18n.getString("claimOwnersMessage") + " " + owners, 
									  _i18n.getString("claimOwnersTitle"), JOptionPane.INFORMATION_MESSAGE);
	}
 
	/**
	 * Acts on the single selected published claim and does nothing when no claim is selected.
	 */
	public void addDTtoSelectedSoupClaim()
	{
		PublishedSoupClaim claim = (PublishedSoupClaim) _soupClaimsList.getSelectedValue();
		if (claim == null) //no claim has been selected
			return;

		//creating a new thread because this event dispatches thread.
		Thread t = new Thread(new AddDTtoSoupClaimThread(this, claim));
		t.start();
	 }

	/**
	 * Asks the handler to add a discussion thread to one published claim, passing the panel's
	 * window as the parent.
	 */
	private class AddDTtoSoupClaimThread implements Runnable
	{
		private SoupClientPanel _scp;
		private PublishedSoupClaim _claim;

		public AddDTtoSoupClaimThread(SoupClientPanel scp,
									  PublishedSoupClaim claim)
		{
			if (scp == null)
				throw new NullPointerException("scp");
			if (claim == null)
				throw new NullPointerException("claim");

			_scp = scp;
			_claim = claim;
		}

		/**
		 * No confirmation dialog is shown here; any dialog comes from addDiscussionThread, which
		 * receives the window.
		 */
		public void run()
		{
			try
			{
				// The window is read through _scp, which refers to this same panel instance.
				_clientHandler.addDiscussionThread(_claim, _scp._wnd);
				// Disabled right after success; the next selection event re-applies the rules in
				// enableSoupClaimsButtons.
				_addDTtoClaimButton.setEnabled(false);
				_soupClaimsList.repaint();
			}
			catch (GenericXcp xcp)
			{
				String errMsg = xcp.getErrMsg();
				if (errMsg == null || errMsg.equalsIgnoreCase(""))
					errMsg = _i18n.getString("addDTDefaultExceptionMessage");
				JOptionPane.showMessageDialog(_scp,
											  errMsg,
											  _i18n.getString("addDTExceptionTitle"),
											  JOptionPane.ERROR_MESSAGE);
				xcp.printStackTrace();
			}
		}
	}

   /**
    * Each call starts a new thread; RefreshSoupClaimsThread itself ignores the request if a
    * refresh is already running.
    */
   public void refreshSoupClaims()
	{
      //creating a new thread because this event dispatches thread.
      Thread t = new Thread(new RefreshSoupClaimsThread(this));
      t.start();
	}

	/**
	 * Runs one refresh through the handler while a SwitchRefreshIconThread animates the refresh
	 * button.
	 */
	private class RefreshSoupClaimsThread implements Runnable
	{
		private SoupClientPanel _scp;

		public RefreshSoupClaimsThread(SoupClientPanel scp)
		{
			if (scp == null)
				throw new NullPointerException("scp");

			_scp = scp;
		}

		/**
		 * Example: a second click during a refresh finds _runRefreshThread true and returns at
		 * once, so only one refresh runs at a time.
		 */
		public void run()
		{
			if (!_runRefreshThread)
			{
				// The constructor sets the flag to true and starts the animation itself, so no
				// reference needs to be kept.
				new SwitchRefreshIconThread();
				try
				{
					// After a refresh the list selection may no longer match, so add-DT is
					// disabled until the next selection event recalculates it.
					_clientHandler.refreshSoupClaims();	//refreshes all of the claims
					_addDTtoClaimButton.setEnabled(false);
					_soupClaimsList.repaint();
				}
				catch (GenericXcp xcp)
				{
					String errMsg = xcp.getErrMsg();
					if (errMsg == null || errMsg.equalsIgnoreCase(""))
						errMsg = _i18n.getString("refreshSoupClaimsDefaultExceptionMessage");
					JOptionPane.showMessageDialog(_scp,
												  errMsg,
												  _i18n.getString("refreshSoupClaimsExceptionTitle"),
												  JOptionPane.ERROR_MESSAGE);
					System.out.println("Exception code:" + xcp.getCode() + " Class:" + String.valueOf(xcp.getClass()));
					xcp.printStackTrace();
				}
				// Reached after both success and a caught GenericXcp. Clearing the flag stops the
				// animation loop after its current 500 ms cycle.
				_runRefreshThread = false;
			}
		}
	}

	/**
	 * Animates the refresh button for as long as _runRefreshThread stays true, then restores the
	 * normal icons.
	 */
	private class SwitchRefreshIconThread extends Thread
	{
		/**
		 * Sets the flag before starting, so the loop in run never finds it false before the
		 * refresh has begun.
		 */
		public SwitchRefreshIconThread()
		{
			_runRefreshThread = true;
			start();
		}

		/**
		 * Each loop turn shows icon 2 for 250 ms and then icon 1 for 250 ms, so the flag is
		 * checked about twice a second.
		 */
		public void run()
		{
			// The rollover image is removed during the animation, so hovering does not hide the
			// alternating frames.
			_refreshSoupClaimsButton.setRolloverIcon(null);
			// An exception while sleeping only prints a message; the loop keeps running until the
			// flag is cleared.
			while (_runRefreshThread)
			{
				 try
				{
					//animated loading bar on refresh button until the thread is done
					_refreshSoupClaimsButton.setIcon(_refreshButtonIcon2);
					sleep(250);
					_refreshSoupClaimsButton.setIcon(_refreshButtonIcon1);
					sleep(250);
				}
				catch(Exception xcp)
				{
					System.out.println("SoupClientPanel::SwitchRefreshIconThread: Exception while setting SwitchIconThread to sleep");	
				}
			}
			// Puts back the rollover and resting icon, leaving the button as it was before the
			// refresh.
			_refreshSoupClaimsButton.setRolloverIcon(_refreshRolloverButtonIcon1);
			_refreshSoupClaimsButton.setIcon(_refreshButtonIcon1);
		}
	}
 
	/**
	 * Toggles the connection based on the client's current state; the icon and buttons are updated
	 * later, when the handler calls handleConnectToSoup or handleDisconnectedFromSoup.
	 */
	public void handleOnOffAction()
	{
		if (_clientHandler.getSoupClient().isConnectedToSoup())
			_clientHandler.disconnectFromSoup(true);
		else
		    _clientHandler.connectToSoup();
	}

	/**
	 * Checks the state again before updating, so a stale callback after the client has
	 * disconnected changes nothing; synchronized with the disconnect handler, so the two do not
	 * overlap.
	 */
	public synchronized void handleConnectToSoup()
	{
		if (_clientHandler.getSoupClient().isConnectedToSoup())
		{
			_onOffSoupClaimsButton.setIcon(_onButtonIcon);
			_onOffSoupClaimsButton.setToolTipText(_i18n.getString("onButtonToolTipText"));
			enableMyClaimsButtons();
			enableSoupClaimsButtons();
		}
	}
	 
	/**
	 * Shows the off icon and tooltip, then recalculates both button sets so that actions needing a
	 * connection are disabled.
	 */
	public synchronized void handleDisconnectedFromSoup()
	{
		if (!_clientHandler.getSoupClient().isConnectedToSoup())
		{
			_onOffSoupClaimsButton.setIcon(_offButtonIcon);
			_onOffSoupClaimsButton.setToolTipText(_i18n.getString("offButtonToolTipText"));
			enableMyClaimsButtons();
			enableSoupClaimsButtons();
		}
	}
	 
	 /**
	  * Enables or disables a myClaims's buttons depending
	  * upon the status of the UserSoupClaims in the selected list.
	  *
	  * ONLY ENABLE IF ALL THE SELECTED CLAIMS ARE THE SAME
	  */
	public void enableMyClaimsButtons()
	{
		// Selected values that are not UserSoupClaim instances raise neither counter, which makes
		// the selection count as mixed.
		int publishedCounter = 0;
		int unpublishedCounter = 0;

		Object[] objs = _userClaimsList.getSelectedValues();
		// An empty selection disables all three buttons before any counting takes place.
		if (objs.length == 0) //no claims selected
		{
			_publishClaimButton.setEnabled(false);
			_unpublishClaimButton.setEnabled(false);
			_deleteClaimButton.setEnabled(false);
			return;
		}
		for (int i = 0; i < objs.length; i++)
		{
			if (objs[i] instanceof UserSoupClaim)
			{
				UserSoupClaim usc = (UserSoupClaim) objs[i];
				if (usc.isClaimPublished())
					++publishedCounter;
				else
					++unpublishedCounter;
			}
		}
		SoupClient client = _clientHandler.getSoupClient();
		// When all claims are published, unpublish needs both a connection and server permission.
		// If either is missing, delete is disabled as well; otherwise delete keeps whatever state
		// it already had.
		if (publishedCounter == objs.length) //all the claims are published
		{
			_publishClaimButton.setEnabled(false);
			if (client.isConnectedToSoup() && client.getSoupInfo().allowUsersToUnpublishClaims())
				_unpublishClaimButton.setEnabled(true);
			else
			{
				_unpublishClaimButton.setEnabled(false);
				_deleteClaimButton.setEnabled(false); //can't delete a published claim
			}
		}
		else if (unpublishedCounter == objs.length) //all the claims are unpublished
		{
			// Publishing needs a connection, but deleting unpublished claims does not, so delete
			// is enabled even while offline.
			if (client.isConnectedToSoup())
				_publishClaimButton.setEnabled(true);
			else
				_publishClaimButton.setEnabled(false);

			_unpublishClaimButton.setEnabled(false);
			_deleteClaimButton.setEnabled(true);
		}
		else //a mixed selection
		{
			// Example: selecting 1 published and 2 unpublished claims disables all three buttons,
			// because no action applies to every selected claim.
			_publishClaimButton.setEnabled(false);
			_unpublishClaimButton.setEnabled(false);
			_deleteClaimButton.setEnabled(false);
		}
	}
	 
	/**
	 * A double click opens the discussion thread linked to the selected claim's published
	 * counterpart.
	 */
	public void handleMyClaimsMouseClicked(MouseEvent e)
	{
		if (e.getClickCount() == 2) //double click
		{
			UserSoupClaim selectedClaim = (UserSoupClaim) _userClaimsList.getSelectedValue();
			if (selectedClaim == null)
				return;

			// getPublishedClaim may return null, for example for a claim that was never published;
			// displayClaimDT returns without doing anything in that case.
			displayClaimDT(selectedClaim.getPublishedClaim());                           
		}
	}
	 
	/**
	 * Builds a popup on right click only. The popup is created fresh from the core on each press,
	 * and its items are then voted on to match the current buttons.
	 */
	public void handleMyClaimsMousePressed(MouseEvent e)
	{
		if (!SysUtils.isRightClick(e))
			return;

		// This panel is passed to the core as the popup's context.
		CorePopup popup = _core.createPopup(_wnd, null,
											"SoupClientDisplayUserSoupClaimsPopupMenu",
											this);
		SoupClientMod module = _clientHandler.getModule();    
		try
		{
			// The popup items mirror the toolbar buttons: each disabled button casts a vote to
			// disable the matching menu item, each enabled one turns on the module's vote (false
			// when it registered), so the enable rules stay in enableMyClaimsButtons.
			if (!_publishClaimButton.isEnabled())
				popup.setMenuItemEnableVote(module, "publish", false);
			else
				popup.setMenuItemEnableVote(module, "publish", true);
			if (!_unpublishClaimButton.isEnabled())
				popup.setMenuItemEnableVote(module, "unpublish", false);
			else
				popup.setMenuItemEnableVote(module, "unpublish", true);
			if (!_deleteClaimButton.isEnabled())
				popup.setMenuItemEnableVote(module, "delete", false);
			else
				popup.setMenuItemEnableVote(module, "delete", true);
		}
		catch (InvalidModuleXcp imx)
		{
			System.out.println("SoupSidePanel::mousePressed: Error - setting popup menu item voting");
			imx.printStackTrace();
		}
		catch (InvalidMenuItemXcp imix)
		{
			System.out.println("SoupSidePanel::mousePressed: Error - setting popup menu item voting");
			imix.printStackTrace();
		}
		// The popup is shown even when setting a vote threw, so some items may keep their earlier
		// votes.
		popup.show(_userClaimsList, e.getX(), e.getY());
	}
    
	/**
	 * Refresh depends only on the connection. View-publishers depends only on a selection. Add-DT
	 * needs a selection, a connection, the DT module, and no existing or temporary DT on the
	 * claim.
	 */
	public void enableSoupClaimsButtons()
	{
		if (_clientHandler.getSoupClient().isConnectedToSoup())
			_refreshSoupClaimsButton.setEnabled(true);
		else 
			_refreshSoupClaimsButton.setEnabled(false);

		// The cast assumes the published list holds only PublishedSoupClaim values;
		// getSelectedValue returns null when nothing is selected.
		PublishedSoupClaim selectedClaim = (PublishedSoupClaim) _soupClaimsList.getSelectedValue();
		if (selectedClaim == null) //no claims is selected
		{
			_viewClaimPublishersButton.setEnabled(false);
			_addDTtoClaimButton.setEnabled(false);
			return;
		}

		_viewClaimPublishersButton.setEnabled(true);
		// Example: a selected claim that already has temporary DT info keeps add-DT disabled even
		// while connected and with the module available.
		if (_clientHandler.getSoupClient().isConnectedToSoup()
			&& _isDTModuleAvailable
			&& !selectedClaim.hasDTInfo()
			&& !selectedClaim.hasTmpDTInfo())
		{
			_addDTtoClaimButton.setEnabled(true);
		}
		else
			_addDTtoClaimButton.setEnabled(false);
	}
	 
    /**
     * Listener for the soupClaimsList when there is a
     * mouse clicked event on one of the list elements
     *
     * @param e The event handler for detecting the double clicking of the user.
     */
    public void handleSoupClaimsMouseClicked(MouseEvent e)
    {
		// With no selection the claim is null, and displayClaimDT returns without doing anything.
		if (e.getClickCount() == 2)
		{
			//displays the DT
			PublishedSoupClaim selectedClaim = (PublishedSoupClaim) _soupClaimsList.getSelectedValue();
			displayClaimDT(selectedClaim);
		}
    }
    
    /**
     * Same right-click popup pattern as the my-claims list, with five votes, including connect and
     * disconnect.
     */
    public void handleSoupClaimsMousePressed(MouseEvent e)
    {    
		if (!SysUtils.isRightClick(e))
			return;

        CorePopup popup = _core.createPopup(_wnd, null,
											"SoupClientDisplayPublishedSoupClaimsPopupMenu",
                                            this);
        SoupClientMod module = _clientHandler.getModule();
        
        try
        {
			// As in the claims popup: enabled buttons turn on the module's votes.
			if (!_viewClaimPublishersButton.isEnabled())
				popup.setMenuItemEnableVote(module, "view_claim_owners", false);
			else
				popup.setMenuItemEnableVote(module, "view_claim_owners", true);
			if (!_addDTtoClaimButton.isEnabled())
				popup.setMenuItemEnableVote(module, "add_dt", false);
			else
				popup.setMenuItemEnableVote(module, "add_dt", true);
			if (!_refreshSoupClaimsButton.isEnabled())	
				popup.setMenuItemEnableVote(module, "refresh", false);
			else
				popup.setMenuItemEnableVote(module, "refresh", true);
			// The connection state is read from the on/off icon, not from the client, so it
			// matches what the button shows. Showing the on icon disables connect.
			if (_onOffSoupClaimsButton.getIcon().equals(_onButtonIcon))
				popup.setMenuItemEnableVote(module, "connect", false);
			else
				popup.setMenuItemEnableVote(module, "connect", true);
			// Showing the off icon disables the "diconnect" item; this key must match the menu
			// item name the module registered.
			if (_onOffSoupClaimsButton.getIcon().equals(_offButtonIcon)) 
				popup.setMenuItemEnableVote(module, "diconnect", false);
			else
				popup.setMenuItemEnableVote(module, "diconnect", true);
		}
        catch (InvalidModuleXcp imx)
        {
            System.out.println("SoupSidePanel::mousePressed: Error - setting popup menu item voting");
            imx.printStackTrace();
        }
        catch (InvalidMenuItemXcp imix)
        {
            System.out.println("SoupSidePanel::mousePressed: Error - setting popup menu item voting");
            imix.printStackTrace();
        }
		// Shown at the mouse position relative to the published list.
		popup.show(_soupClaimsList, e.getX(), e.getY());
        
    }
    
    /**
     * Uses the permanent DT info first and the temporary DT info only when no permanent DT exists.
     * Does nothing when neither exists or when the DT module is unavailable.
     */
    private void displayClaimDT(PublishedSoupClaim publishedClaim)
    {
		if (publishedClaim == null || !_isDTModuleAvailable)
			return;

		SoupDTInfo dtInfo = publishedClaim.getDTInfo();

		if (dtInfo != null)
			_clientHandler.displayDiscussionThread(dtInfo);
		else
		{
			SoupDTInfo tmpDTInfo = publishedClaim.getTmpDTInfo();
			if (tmpDTInfo != null)
				_clientHandler.displayDiscussionThread(tmpDTInfo);
		}
    }
	 
	/************* SoupClientDisplay Interface ***************/

	/**
	 * Adds a new UserSoupClaim to the MyClaims list.
	 */
	public void addUserSoupClaim(UserSoupClaim claim)
	{
		if (claim == null)
			throw new NullPointerException("claim");

		// After a model change, revalidate lets the list resize to the new content and repaint
		// redraws its cells.
		_userClaimsListModel.addElement(claim);
		_userClaimsList.revalidate();
		_userClaimsList.repaint();
	}
		
	/**
	 * Insert a UserSoupClaim to the MyClaims list at a given index.
	 */
	public void insertUserSoupClaim(UserSoupClaim claim, int index)
	{
		if (claim == null)
			throw new NullPointerException("claim");

		// The index goes to the model without a range check here.
		_userClaimsListModel.insertElementAt(claim, index);
		_userClaimsList.revalidate();
		_userClaimsList.repaint();
	}
		 
	/**
	 * Removes the SoupClaim from the MyClaims list.
	 */
	public void removeUserSoupClaim(UserSoupClaim claim)
	{
		if (claim == null)
			throw new NullPointerException("claim");

		// Removes the claim from the model, then revalidates and repaints the list. The claim must
		// not be null.
		_userClaimsListModel.removeElement(claim);
		_userClaimsList.revalidate();
		_userClaimsList.repaint();
	}

	/**
	 * Repaints the UserSoupClaim list.
        */
	public void repaintUserSoupClaims()
	{
		// Used when claims change state in place, for example publish status, without being added
		// to or removed from the model.
		_userClaimsList.revalidate();
		_userClaimsList.repaint();
	}

	/**
	 * Refreshes all the UserSoupClaim objects on the list.
	 */
	public void refreshUserSoupClaims(ExtHashtable userSoupClaims)
	{
		// The user claims are sorted again alphabetically before they replace the model contents,
		// matching the order from initComponents.
		Vector sortedClaims = SoupUtils.sortSoupClaimsAlphabetically(userSoupClaims);
		_userClaimsListModel.setSoupClaims(sortedClaims);
		_userClaimsList.revalidate();
		_userClaimsList.repaint();
	}
	 
	/**
	 * Refreshes all the PublishedSoupClaim objects on the list.
	 */
	public void refreshPublishedSoupClaims(ExtHashtable publishedSoupClaims)
	{
		Vector sortedClaims = SoupUtils.sortSoupClaimsBySequenceNumber(publishedSoupClaims);

		// The model is only updated once it has been created; the panel registers itself with the
		// handler in initComponents before either list model exists.
		if (_soupClaimsListModel != null)
			_soupClaimsListModel.setSoupClaims(sortedClaims);

		_soupClaimsList.revalidate();
		_soupClaimsList.repaint();
	}

	/**
	 * Enables or disables the anonymous participation checkbox.
    	 */
	public void changeAnonymousParticipationPermission(boolean permission)
	{
		// Only the enabled state changes; the checked state and the user's stored mode stay as
		// they are.
		_anonymousParticipationCheckbox.setEnabled(permission);
	}
}
