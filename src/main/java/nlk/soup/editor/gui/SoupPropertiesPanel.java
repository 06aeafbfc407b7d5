/*
 * Builds a Swing form that shows and edits one Soup: its name, expiration, description, users,
 * published claims, claim filter and four option flags. It works in create mode, on a fresh Soup
 * built by the first constructor, or in edit mode, on a Soup passed in. The add and remove button
 * handlers change the in-memory Soup at once and append a numbered SoupModification to a shared
 * list. Text fields, radio buttons, the combo box and checkboxes reach the Soup only when getSoup
 * or getModifications is called. The OK/Create button validates the form and then hands the panel
 * to the handler's handleCreateSoup or handleEditSoup on a new thread. In edit mode, attaching the
 * panel to a window starts a timer that polls modification history, and the handleX callbacks
 * update the two tables without recording modifications.
 */
package nlk.soup.editor.gui;

import core.base.Core;
import core.base.CoreWnd;
import core.base.Module;
import core.exception.InvalidWndXcp;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import edu.cyverix.exception.GenericXcp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import nlk.base.ExtHashtable;
import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.Soup;
import nlk.event.soup.SoupServiceEvt;
import nlk.event.soup.SoupServiceRepEvt;
import nlk.exception.InvalidParameterXcp;
import nlk.exception.soup.SoupXcp;
import nlk.soup.common.PublishedSoupClaim;
import nlk.soup.common.SoupDTInfo;
import nlk.soup.common.SoupInfo;
import nlk.soup.common.SoupLocationInfo;
import nlk.soup.common.SoupModification;
import nlk.soup.common.SoupProposition;
import nlk.soup.common.SoupUser;
import nlk.soup.common.SoupUserPublicInfo;
import nlk.soup.utils.GetSoupModificationHistoryTask;
import nlk.soup.utils.GetSoupModificationHistoryTaskHandler;
import nlk.soup.utils.NoFilter;
import nlk.soup.utils.RadioButtonTableCellEditor;
import nlk.soup.utils.RadioButtonTableCellRenderer;
import nlk.soup.utils.SoupFilter;
import nlk.soup.utils.SoupUtils;
import nlk.soup.utils.TwoOfThreeFilter;
import nlk.util.CMapSettings;
import nlk.util.UserInfo;
import nlk.util.resourceChoosers.EditLinkDialog;

/**
 * This class is the GUI component that is used to display the properties of a Soup.
 * There are two main modes with which to use this class:
 *
 *    -- Create Mode:
 *
 *       In this mode, the user can choose several Soup properties and, on completion,
 *       the handler is asked to create the Soup. The panel shows a "Create" button
 *       to start the creation of the Soup.
 *
 *    -- Edit Mode:
 *
 *       In this mode, the SoupPropertiesPanel is used to view the current set of
 *       options of a Soup and to make any changes or use other functions available
 *       in this class (e.g. Open Discussion Thread). The user can change certain
 *       settings like the soup name, description, users, soup claims, etc., and
 *       the panel takes care of changing the settings appropriately.
 *
 */
public class SoupPropertiesPanel extends JPanel
                                 implements GetSoupModificationHistoryTaskHandler {

    private I18N _i18n;
    private Core _core;
    private Module _mod;
    /**
     * Receives create and edit requests, discussion thread add and open requests, and the service
     * requests forwarded by sendRequestToService.
     */
    private SoupPropertiesPanelHandler _handler;
    /**
     * The Soup on display. Button handlers change it immediately, while name, description,
     * expiration, user types, filter and flags are written back only by getSoup or
     * getModifications.
     */
    private Soup _soup;
    /**
     * Set by the ancestor listener once the panel is inside a window; stays null before that.
     * Dialogs are owned by it only when it is a CoreWnd, otherwise they get a null owner.
     */
    private Object _parentWnd;

    private JTextField _soupNameTextField;
    private JTextArea _descriptionTextArea;

    private JCheckBox _soupExpirationDateCheckBox;
    private JTextField _soupExpirationDateTextField;

    private JTable _usersTable;
    private UsersTableModel _usersTableModel;
    private JButton _addUserButton;
    private JButton _removeUserButton;
    private JButton _deleteUsersClaimsButton;

    private JTable _soupClaimsTable;
    private SoupClaimsTableModel _soupClaimsTableModel;
    private JButton _addClaimButton;
    private JButton _removeClaimButton;
    private JButton _addDTButton;
    private JButton _removeDTButton;
    private JButton _openDTButton;
    private JComboBox _filterComboBox;

    private JCheckBox _allowNonMembersToJoinCheckbox;
    private JCheckBox _allowAnonymousUserParticipationCheckbox;
    private JCheckBox _allowUsersToUnpublishClaimsCheckbox;
    private JCheckBox _retainWithdrawnCmapsClaimsCheckbox;

    /**
     * Ordered list of SoupModification records built up during editing. getModifications returns
     * this same Vector, not a copy.
     */
    private Vector _soupModifications;
    /**
     * Sequence number for the next SoupModification. Every creation site post-increments it, so
     * the first record gets 0, the next 1, and so on, even if that record is later not added
     * because a step throws.
     */
    private int _soupModificationsCtr;

    /**
     * Computed once in initComponents; when false, the add, remove and open discussion thread
     * buttons are never enabled.
     */
    private boolean _isDTModuleAvailable;
    /**
     * Set only by the edit-mode constructor and stays 0 in create mode. It prefills the days field
     * and is compared with that field to see whether the user changed the number.
     */
    private int _daysUntilSoupExpires;
    /**
     * A new Timer is created by each start call; stop cancels only the one held here.
     */
    private Timer _getSoupHistoryModificationTimer;
    /**
     * Starts at the number of history entries the Soup already holds; the history task reads and
     * advances it through the three accessor methods near the end of the class.
     */
    private int _soupModificationHistoryIndex;

    private int _panelMode;

    public static final int CREATE_SOUP_MODE = 0;
    public static final int EDIT_SOUP_MODE = 1;

    /**
     * Indices into the two-entry options array given to CoreOptionPane, and the values its result
     * is compared against. NO_OPTION is also the default when no prompt is shown.
     */
    private static final int YES_OPTION = 0;
    private static final int NO_OPTION = 1;
    /**
     * Number of days prefilled, and left disabled, when the Soup is not set to expire.
     */
    private static final int DEFAULT_SOUP_EXPIRATION_TIME = 30;

    /**
     * Creates a new SoupPropertiesPanel instance that is used to create
     * a Soup.
     *
     * @param core a reference to the Core.
     * @param mod a reference to the Soup module.
     * @param handler a reference to the SoupPropertiesPanelHandler that the
     * SoupPropertiesPanel will communicate with.
     */
    public SoupPropertiesPanel(Core core, Module mod, SoupPropertiesPanelHandler handler) {

        // Create mode must be set before initComponents, because the button panel reads _panelMode
        // to label the OK button.
        _panelMode = CREATE_SOUP_MODE;
        // A fresh Soup that uses NoFilter; it gets its ResourceInfo below before any panel reads
        // it.
        Soup soup = new Soup(new NoFilter(), -1, null, null, false, false, false, false);

        try {
            // The current user's name, taken from the application settings, fills two of the
            // ResourceInfo fields, and the MIME type is x-soup/x-storable.
            CMapSettings cmapSettings = (CMapSettings)core.getAppSettings();
            UserInfo ui = UserInfo.getUserInfo(cmapSettings);
            // temporarily set the resourceId as an empty string
            ResourceInfo ri = new ResourceInfo("", "", ui.getName(), ui.getName(), new MIMEType("x-soup/x-storable"));
            soup.setResourceInfoRef(ri);
        } catch (InvalidParameterXcp ipx) {
            // On InvalidParameterXcp only a stack trace is printed, and construction carries on
            // with the same Soup.
            ipx.printStackTrace();
        }
        // _daysUntilSoupExpires is left at 0 here; the expiration panel reads it only when the
        // Soup reports that it is set to expire.
        initComponents(core, mod, handler, soup);
    }

    /**
     * Creates a new SoupPropertiesPanel instance that displays the properties of the
     * input Soup (edit mode).
     *
     * @param core a reference to the Core.
     * @param mod a reference to the Soup module.
     * @param handler a reference to the SoupPropertiesPanelHandler that the
     * SoupPropertiesPanel will communicate with.
     * @param soup the Soup that the SoupPropertiesPanel displays.
     */
    public SoupPropertiesPanel(Core core, Module mod, SoupPropertiesPanelHandler handler, Soup soup, int daysUntilSoupExpires) {
        // Both fields must be set before initComponents, since building the expiration panel reads
        // the days value and the button panel reads the mode.
        _panelMode = EDIT_SOUP_MODE;
        _daysUntilSoupExpires = daysUntilSoupExpires;

        initComponents(core, mod, handler, soup);
    }

    /**
     * Shared setup for both constructors. Every field that the panel builders read (_soup, _i18n,
     * the history index, the DT flag) is assigned before the first builder runs, so this order
     * must be kept.
     */
    private void initComponents(Core core, Module mod, SoupPropertiesPanelHandler handler, Soup soup) {

        // Each argument is checked, so a null fails at once with a NullPointerException named
        // after it.
        if (core == null) throw new NullPointerException("core");
        if (mod == null) throw new NullPointerException("mod");
        if (handler == null) throw new NullPointerException("handler");
        if (soup == null) throw new NullPointerException("soup");

        _core = core;
        _mod = mod;
        _handler = handler;
        _soup = soup;
        _i18n = new I18N("nlk.soup.editor.gui.encodings.SoupPropertiesPanel");

        _soupModifications = new Vector();
        _soupModificationsCtr = 0;
        _soupModificationHistoryIndex = _soup.getSoupModificationHistorySize();

        _isDTModuleAvailable = SoupUtils.isDTModuleAvailable(_core);

        setLayout(new GridBagLayout());
        // UIManager.put changes an application-wide default. Every table that reads this key
        // afterwards, not only these two, gets an empty one-pixel focus border instead of the
        // usual highlight.
        UIManager.put("Table.focusCellHighlightBorder", new EmptyBorder(1, 1, 1, 1));

        // Create and add main panel.
        JPanel mainPanel = createMainPanel();
        // The main panel takes all extra width and height (weights 1, 1), while the button row
        // below has weight 0 and keeps its natural height.
        add(mainPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(13, 13, 13, 13), 0, 0));

        // Create and add button panel.
        JPanel bottomPanel = createButtonPanel();

        add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 13, 13, 13), 0, 0));

        // The parent window can only be found once the panel sits in a window hierarchy, so it is
        // looked up here rather than in the constructor.
        addAncestorListener(new AncestorListener() {
            public void ancestorAdded(AncestorEvent evt) {

                // Get a reference to the parent frame/dialog.
                Object win = SysUtils.getParentWindow(evt.getComponent());
                setParentWnd(win);

                // Polling starts only in edit mode, with a period of 30000 ms and no initial
                // delay. Create mode has no stored Soup to poll.
                if (_panelMode == EDIT_SOUP_MODE)
                    startGetSoupModificationHistoryTimer(30000, 0); // Get history every 30 secs, no delay.
            }
            public void ancestorMoved(AncestorEvent event) {}
            // Detaching the panel, for example when its window is closed, cancels the polling
            // timer so the task stops running.
            public void ancestorRemoved(AncestorEvent event) {

                if (_panelMode == EDIT_SOUP_MODE)
                    stopGetSoupModificationHistoryTimer();
            }
        });
    }

    /**
     * Creates the main panel, which displays the current properties of the Soup, and adds
     * listeners to components wherever needed to handle the manipulation of the Soup using
     * this GUI component.
     *
     * @return the main panel, which displays the current properties of the Soup.
     */
    private JPanel createMainPanel() {

        // ----------------------------------------------------------
        // The following code creates a label and a corresponding
        // text box for displaying/editing the Soup name.
        JLabel soupNameLabel = new JLabel("*" + _i18n.getString("soupNameLabel") + ":");
        // The leading asterisk marks the name as required, matching the "*" label that
        // createButtonPanel places beside the buttons.
        soupNameLabel.setFont(SoupUtils.LARGE_FONT);
        // Prefilled from the Soup's resource name. getSoup and getModifications compare the two
        // case-insensitively, so a change that only alters letter case is never written back.
        _soupNameTextField = new JTextField(_soup.getResourceInfoRef().getResourceName());
        _soupNameTextField.setFont(SoupUtils.LARGE_FONT);

        // The following code creates a panel that allows the modification of the expiration date of the Soup.
        JPanel expirationDatePanel = createSoupExpirationDatePanel();

        // ----------------------------------------------------------
        // The following code creates a label and a corresponding
        // text box for displaying/editing the Soup description.
        JLabel descriptionLabel = new JLabel(_i18n.getString("descriptionLabel") + ":");
        descriptionLabel.setFont(SoupUtils.LARGE_FONT);
        // Words wrap inside the scroll pane, so long descriptions scroll vertically only.
        _descriptionTextArea = new JTextArea(_soup.getResourceInfoRef().getResourceDescription());
        _descriptionTextArea.setFont(SoupUtils.LARGE_FONT);
        _descriptionTextArea.setLineWrap(true);
        _descriptionTextArea.setWrapStyleWord(true);
        JScrollPane descriptionScrollPane = new JScrollPane(_descriptionTextArea);

        // The following code creates a panel that handles users for the Soup.
        JLabel usersLabel = new JLabel(_i18n.getString("usersLabel") + ":");
        usersLabel.setFont(SoupUtils.LARGE_FONT);
        JPanel usersTablePanel = createUsersTablePanel();

        // ----------------------------------------------------------
        // The following code creates the soup claims panel for the Soup, which displays
        // the current set of published soup claims of the Soup.
        JLabel soupClaimsLabel = new JLabel(_i18n.getString("soupClaimsLabel") + ":");
        soupClaimsLabel.setFont(SoupUtils.LARGE_FONT);
        JPanel soupClaimsTablePanel = createSoupClaimsTablePanel();

        JLabel filterLabel = new JLabel(_i18n.getString("filterLabel") + ":");
        filterLabel.setFont(SoupUtils.LARGE_FONT);

        JPanel filterComboBoxPanel = createFilterComboBoxPanel();
        JPanel optionsPanel = createOptionsPanel();

        // Add all the panels/components to the main panel.
        JPanel mainPanel = new JPanel(new GridBagLayout());
        // Column 0 holds right-aligned labels and column 1 holds the controls, in rows 0 to 6. The
        // users and claims rows have weighty 1 and the description row 0.5, so the two tables get
        // most of the extra height.
        mainPanel.add(soupNameLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 13, 0), 0, 0));
        mainPanel.add(_soupNameTextField, new GridBagConstraints(1, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 11, 13, 0), 0, 0));
        // The expiration controls sit under the name field in column 1 and have no label in column
        // 0.
        mainPanel.add(expirationDatePanel, new GridBagConstraints(1, 1, 1, 1, 0.5, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 13, 0), 0, 0));

        mainPanel.add(descriptionLabel, new GridBagConstraints(0, 2, 1, 1, 0, 0,
            GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 13, 0), 0, 0));
        mainPanel.add(descriptionScrollPane, new GridBagConstraints(1, 2, 1, 1, 1, 0.5,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 11, 13, 0), 0, 0));

        mainPanel.add(usersLabel, new GridBagConstraints(0, 3, 1, 1, 0, 0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 13, 0), 0, 0));
        mainPanel.add(usersTablePanel, new GridBagConstraints(1, 3, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 11, 13, 0), 0, 0));

        mainPanel.add(soupClaimsLabel, new GridBagConstraints(0, 4, 1, 1, 0, 0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 13, 0), 0, 0));
        mainPanel.add(soupClaimsTablePanel, new GridBagConstraints(1, 4, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 11, 13, 0), 0, 0));

        mainPanel.add(filterLabel, new GridBagConstraints(0, 5, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 13, 0), 0, 0));
        mainPanel.add(filterComboBoxPanel, new GridBagConstraints(1, 5, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 6, 13, 0), 0, 0));
        mainPanel.add(optionsPanel, new GridBagConstraints(1, 6, 1, 1, 1, 0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));

        return mainPanel;
    }

    /**
     * Builds a checkbox, a day-count field and a trailing label. The field is enabled only while
     * the checkbox is selected, and it is prefilled from the Soup's expiry state.
     */
    protected JPanel createSoupExpirationDatePanel() {

        _soupExpirationDateCheckBox = new JCheckBox(_i18n.getString("soupExpirationDateCheckBox"));
        _soupExpirationDateCheckBox.setFont(SoupUtils.LARGE_FONT);
        // Only the enabled state of the field is toggled; the typed number is kept, so unticking
        // and ticking again restores it.
        _soupExpirationDateCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // When _soupExpirationDateCheckBox is clicked, enable the expiration date text field.
                _soupExpirationDateTextField.setEnabled(_soupExpirationDateCheckBox.isSelected());
            }
        });

        _soupExpirationDateTextField = new JTextField();
        _soupExpirationDateTextField.setFont(SoupUtils.LARGE_FONT);
        _soupExpirationDateTextField.setHorizontalAlignment(SwingConstants.RIGHT);
        // The minimum size keeps the small day field visible when the GridBag layout squeezes the
        // row.
        _soupExpirationDateTextField.setMinimumSize(new Dimension(26, 20));

        // In edit mode with an expiring Soup, the remaining days are shown. For example, -3 is
        // shown as "0", which then fails validation while the box stays ticked.
        if (_soup.isSoupSetToExpire()) {
            _soupExpirationDateCheckBox.setSelected(true);
            _soupExpirationDateTextField.setEnabled(true);

            // A negative number of remaining days is shown as 0.
            if (_daysUntilSoupExpires < 0)
                _soupExpirationDateTextField.setText("0");
            else
                _soupExpirationDateTextField.setText(Integer.toString(_daysUntilSoupExpires));

        } else {
            // A Soup that is not set to expire shows the 30-day default, greyed out until the box
            // is ticked.
            _soupExpirationDateCheckBox.setSelected(false);
            _soupExpirationDateTextField.setEnabled(false);
            _soupExpirationDateTextField.setText(Integer.toString(DEFAULT_SOUP_EXPIRATION_TIME));
        }

        JLabel soupExpirationDateLabel = new JLabel(_i18n.getString("soupExpirationDateLabel"));
        soupExpirationDateLabel.setFont(SoupUtils.LARGE_FONT);

        JPanel expirationDatePanel = new JPanel(new GridBagLayout());
        expirationDatePanel.add(_soupExpirationDateCheckBox,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        expirationDatePanel.add(_soupExpirationDateTextField,
            new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
        expirationDatePanel.add(soupExpirationDateLabel,
            new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        return expirationDatePanel;
    }

    /**
     * Creates the table displaying the registered Users for the Soup.
     *
     * @return the table displaying the registered Users for the Soup.
     */
    private JPanel createUsersTablePanel() {

        // Three columns: the userid, then two radio button columns for permanent member and
        // visiting contributor.
        Vector columnNames = new Vector();
        columnNames.add(_i18n.getString("useridColumnHeading"));
        columnNames.add(_i18n.getString("permanentMemberColumnHeading"));
        columnNames.add(_i18n.getString("visitingContributorColumnHeading"));

        // Rows come from the Soup's two userid lists. Radio button edits change only the table
        // model until getSoup or getModifications compares each row with the Soup.
        _usersTableModel = new UsersTableModel(_soup.getPermanentMemberUserids(), _soup.getVisitingContributorUserids(), columnNames);
        _usersTable = new JTable(_usersTableModel);
        _usersTable.getTableHeader().setFont(SoupUtils.LARGE_FONT);
        _usersTable.getTableHeader().setMinimumSize(new Dimension(0, 20));
        // Intermediate events while a selection is being dragged are ignored, so the buttons are
        // updated once, when the selection settles.
        _usersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {

                if (!e.getValueIsAdjusting()) {
                    enableUsersTableButtons();
                }
            }
        });

        TableColumn publisherIdCol = _usersTable.getColumnModel().getColumn(0);
        publisherIdCol.setCellRenderer(new UsersTableCellRenderer());

        // Columns 1 and 2 get both a renderer and an editor, so their radio buttons can be
        // clicked. Column 0 gets only a renderer and stays read-only.
        TableColumn permanentMemberCol = _usersTable.getColumnModel().getColumn(1);
        permanentMemberCol.setCellRenderer(new RadioButtonTableCellRenderer());
        permanentMemberCol.setCellEditor(new RadioButtonTableCellEditor(_usersTable));

        TableColumn visitingContributorCol = _usersTable.getColumnModel().getColumn(2);
        visitingContributorCol.setCellRenderer(new RadioButtonTableCellRenderer());
        visitingContributorCol.setCellEditor(new RadioButtonTableCellEditor(_usersTable));

        // Sort the table by the clicked column.
        _usersTable.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {

                Point point = event.getPoint();
                int tableColumn = _usersTable.columnAtPoint(point);
                int modelColumn = _usersTable.convertColumnIndexToModel(tableColumn);

                _usersTableModel.sort(modelColumn);
            }
        });

        JScrollPane usersScrollPane = new JScrollPane(_usersTable);
        // A white viewport makes the empty area below the last row match the table background.
        usersScrollPane.getViewport().setBackground(Color.WHITE);

        // Create the button panel.
        _addUserButton = new JButton(_i18n.getString("addUserButton") + "...");
        _addUserButton.setFont(SoupUtils.LARGE_FONT);
        // Adding is always possible; remove and delete-claims stay disabled until
        // enableUsersTableButtons sees a selected row whose column 0 value is a String.
        _addUserButton.setEnabled(true);
        _addUserButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleAddUserButtonAction();
            }
        });
        _removeUserButton = new JButton(_i18n.getString("removeUserButton"));
        _removeUserButton.setFont(SoupUtils.LARGE_FONT);
        _removeUserButton.setEnabled(false);
        _removeUserButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleRemoveUserButtonAction();
            }
        });
        _deleteUsersClaimsButton = new JButton(_i18n.getString("deleteUsersClaimsButton"));
        _deleteUsersClaimsButton.setFont(SoupUtils.LARGE_FONT);
        _deleteUsersClaimsButton.setEnabled(false);
        _deleteUsersClaimsButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleDeleteUsersClaimsButtonAction();
            }
        });

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(_addUserButton, new GridBagConstraints(0, 0, 1, 1, 0, 1,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
        buttonPanel.add(_removeUserButton, new GridBagConstraints(1, 0, 1, 1, 0, 1,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
        buttonPanel.add(_deleteUsersClaimsButton, new GridBagConstraints(2, 0, 1, 1, 0, 1,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Add the table panel and the button panel to a main panel.
        JPanel usersTablePanel = new JPanel(new GridBagLayout());
        usersTablePanel.add(usersScrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 11, 0), 0, 0));
        usersTablePanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        return usersTablePanel;
    }

    protected void handleAddUserButtonAction() {

        // The dialog is owned by the parent window only when that window is a CoreWnd.
        AddUserDialog userDlg;
        if (_parentWnd instanceof CoreWnd)
            userDlg = new AddUserDialog((CoreWnd)_parentWnd);
        else
            userDlg = new AddUserDialog(null);

        // 2: the dialog was cancelled.
        if (userDlg.showDlg() == AddUserDialog.CANCEL_SELECTED) return;

        try {
            String userid = userDlg.getUserid();

            // A userid already in either list is rejected with an error dialog, and neither the
            // Soup, the table nor the modification list changes.
            if (_soup.getPermanentMemberUserids().contains(userid) || _soup.getVisitingContributorUserids().contains(userid)) {
                JOptionPane.showMessageDialog(this, _i18n.getString("addUserErrorMessage"), _i18n.getString("addUserErrorTitle"), JOptionPane.ERROR_MESSAGE);
                return;
            }

            boolean isPermanentMember = userDlg.isPermanentMember();

            // The Soup is updated first. If addUser throws SoupXcp, the table row and the
            // modification below are skipped because they share the same try block.
            _soup.addUser(userid, isPermanentMember);
            _usersTableModel.addUser(userid, isPermanentMember, true);

            // Post-increment: with the counter at 4, this record gets 4 and the counter becomes 5.
            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setAddUserModification(userid, isPermanentMember);
            _soupModifications.add(modification);

        } catch (SoupXcp xcp) {
            xcp.printStackTrace();
        }
    }

    private void handleRemoveUserButtonAction() {

        // Without a selected row (-1), nothing happens.
        int selectedRow = _usersTable.getSelectedRow();
        if (selectedRow < 0) return;

        // The row leaves the table before the Soup call. A SoupXcp therefore leaves the table
        // without the user while the Soup and the modification list stay as they were.
        UsersTableRowData rowData = _usersTableModel.removeUser(selectedRow);

        try {
            // Remove the user from the Soup.
            String userid = rowData.getUserid();
            boolean isPermanentMember = rowData.isPermanentMember();
            _soup.removeUser(userid, isPermanentMember);

            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setRemoveUserModification(userid, isPermanentMember);
            _soupModifications.add(modification);

        } catch (SoupXcp xcp) {
            xcp.printStackTrace();
        }
    }

    /**
     * Unpublishes a User's claims for the Cmaps joined to the Soup.
     *
     */
    private void handleDeleteUsersClaimsButtonAction() {

        int selectedRow = _usersTable.getSelectedRow();
        if (selectedRow < 0) return;

        UsersTableRowData userData = _usersTableModel.getRowAt(selectedRow);

        // Find all the claims published by the User userData, and remove them from _soupClaimsTable.
        for (int i = 0; i < _soupClaimsTableModel.getRowCount(); i++) {

            SoupClaimsTableRowData currentRow = _soupClaimsTableModel.getRowAt(i);

            if (currentRow.getPublisherId().equals(userData.getUserid())) {
                _soupClaimsTableModel.removeSoupClaim(i--);
            }
        }

        // This table maps a userid to an ExtHashtable of the Cmap ids that user joined.
        Hashtable usersJoinedCmapIds = _soup.getRegisteredUsersJoinedCmapIds();
        ExtHashtable joinedCmapIds = (ExtHashtable)usersJoinedCmapIds.get(userData.getUserid());

        // A user with no joined Cmaps still loses their table rows, but no Soup call is made and
        // no modification is recorded.
        if (joinedCmapIds == null) return;
        Enumeration joinedCmapIdsEnum = joinedCmapIds.elements();

        while (joinedCmapIdsEnum.hasMoreElements()) {

            // Each Cmap has its own try block, so a failure skips only that Cmap's unpublish and
            // its modification, and the loop continues.
            try {
                ObjectId cmapResId = (ObjectId)joinedCmapIdsEnum.nextElement();
                _soup.unpublishCmapsClaims(cmapResId);

                SoupModification modification = new SoupModification(_soupModificationsCtr++);
                modification.setUnpublishCmapsClaimsModification(cmapResId);
                _soupModifications.add(modification);

            } catch (Exception e) {

                // If an exception is caught, then the soup modification pertaining
                // to the exception is not tracked by the GUI.
                e.printStackTrace();
            }
        }
    }

    /**
     * Both user buttons are enabled only when the model returns a String in column 0 for the
     * selected row. Any other value, including whatever the model returns for row -1 when nothing
     * is selected, disables them.
     */
    private void enableUsersTableButtons() {

        // Get the selected row and the object currently at that row.
        int selectedRow = _usersTable.getSelectedRow();
        Object selectedObject = _usersTableModel.getValueAt(selectedRow, 0);

        // Check if the object is of the type String.
        if (selectedObject instanceof String) {
            _removeUserButton.setEnabled(true);
            _deleteUsersClaimsButton.setEnabled(true);

        } else {
            _removeUserButton.setEnabled(false);
            _deleteUsersClaimsButton.setEnabled(false);
        }
    }

    private JPanel createSoupClaimsTablePanel() {

        // Two columns: the claim (a SoupProposition) and its publisher's userid. A claim published
        // from several Cmaps appears once per publisher.
        Vector columnNames = new Vector();
        columnNames.add(_i18n.getString("claimColumnHeading"));
        columnNames.add(_i18n.getString("publisherColumnHeading"));

        _soupClaimsTableModel = new SoupClaimsTableModel(_soup, columnNames);
        _soupClaimsTable = new JTable(_soupClaimsTableModel);
        _soupClaimsTable.getTableHeader().setFont(SoupUtils.LARGE_FONT);
        _soupClaimsTable.getTableHeader().setMinimumSize(new Dimension(0, 20));
        // Single selection, because the remove and discussion thread handlers act on exactly one
        // selected row.
        _soupClaimsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Both columns get a renderer built with the Soup's current SoupInfo.
        _soupClaimsTable.getColumnModel().getColumn(0).setCellRenderer(new SoupClaimsTableCellRenderer(_soup.getSoupInfo()));
        _soupClaimsTable.getColumnModel().getColumn(1).setCellRenderer(new SoupClaimsTableCellRenderer(_soup.getSoupInfo()));

        _soupClaimsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting())
                    enableSoupClaimsTableButtons();
            }
        });

        // Header clicks sort the model, using the same view-to-model column conversion as the
        // users table.
        _soupClaimsTable.getTableHeader().addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {

                Point point = event.getPoint();
                int tableColumn = _soupClaimsTable.columnAtPoint(point);
                int modelColumn = _soupClaimsTable.convertColumnIndexToModel(tableColumn);

                _soupClaimsTableModel.sort(modelColumn);
            }
        });

        // Double-clicks on a cell open a detail dialog through handleSoupClaimsMouseClicked.
        _soupClaimsTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                handleSoupClaimsMouseClicked(e);
            }
        });

        JScrollPane soupClaimsScrollPanel = new JScrollPane(_soupClaimsTable);
        soupClaimsScrollPanel.getViewport().setBackground(Color.WHITE);

        // The Soup claims button panel.
        _addClaimButton = new JButton(_i18n.getString("addClaimButton") + "...");
        _addClaimButton.setFont(SoupUtils.LARGE_FONT);
        _addClaimButton.setEnabled(true);
        _addClaimButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleAddClaimButtonAction();
            }
        });
        _removeClaimButton = new JButton(_i18n.getString("removeClaimButton"));
        _removeClaimButton.setFont(SoupUtils.LARGE_FONT);
        _removeClaimButton.setEnabled(false);
        _removeClaimButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleRemoveClaimButtonAction();
            }
        });

        // The three discussion thread buttons start disabled; only enableSoupClaimsTableButtons
        // turns them on, and only in edit mode with the DT module available.
        _addDTButton = new JButton(_i18n.getString("addDTButton"));
        _addDTButton.setFont(SoupUtils.LARGE_FONT);
        _addDTButton.setEnabled(false);
        _addDTButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleAddDTButtonAction();
            }
        });
        _removeDTButton = new JButton(_i18n.getString("removeDTButton"));
        _removeDTButton.setFont(SoupUtils.LARGE_FONT);
        _removeDTButton.setEnabled(false);
        _removeDTButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleRemoveDTButtonAction();
            }
        });
        _openDTButton = new JButton(_i18n.getString("openDTButton"));
        _openDTButton.setFont(SoupUtils.LARGE_FONT);
        _openDTButton.setEnabled(false);
        _openDTButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleOpenDTButtonAction();
            }
        });

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(_addClaimButton, new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
        buttonPanel.add(_removeClaimButton, new GridBagConstraints(1, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
        buttonPanel.add(_addDTButton, new GridBagConstraints(2, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
        buttonPanel.add(_removeDTButton, new GridBagConstraints(3, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 11), 0, 0));
        buttonPanel.add(_openDTButton, new GridBagConstraints(4, 0, 1, 1, 1, 0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        // Add the table panel and the button panel to a main panel.
        JPanel soupsTablePanel = new JPanel(new GridBagLayout());
        soupsTablePanel.add(soupClaimsScrollPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 11, 0), 0, 0));
        soupsTablePanel.add(buttonPanel, new GridBagConstraints(0, 1, 1, 1, 0, 0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        return soupsTablePanel;
    }

    /**
     * Single clicks are ignored. The dialog is chosen from the table's selected row and column,
     * which the first click of the double click has already set, rather than from the click point.
     */
    public void handleSoupClaimsMouseClicked(MouseEvent e) {

        if (e.getClickCount() < 2) return;

        int selectedRow = _soupClaimsTable.getSelectedRow();
        int selectedColumn = _soupClaimsTable.getSelectedColumn();

        // Column 0 opens a dialog listing every publisher of that claim. Column 1 opens a dialog
        // listing every claim of that publisher.
        if (selectedColumn == 0) {

            SoupProposition prop = (SoupProposition)_soupClaimsTable.getValueAt(selectedRow, 0);
            Vector publishers = _soupClaimsTableModel.getPublishersForClaimAt(selectedRow);

            SoupClaimPublishersDialog publishersDlg;
            if (_parentWnd instanceof CoreWnd)
                publishersDlg = new SoupClaimPublishersDialog((CoreWnd)_parentWnd, prop, publishers);
            else
                publishersDlg = new SoupClaimPublishersDialog(null, prop, publishers);
            publishersDlg.showDlg();

        } else if (selectedColumn == 1) {

            String userid = (String)_soupClaimsTable.getValueAt(selectedRow, 1);
            Vector claims = _soupClaimsTableModel.getClaimsForUseridAt(selectedRow);

            PublisherSoupClaimsDialog claimsDlg;
            if (_parentWnd instanceof CoreWnd)
                claimsDlg = new PublisherSoupClaimsDialog((CoreWnd)_parentWnd, userid, claims);
            else
                claimsDlg = new PublisherSoupClaimsDialog(null, userid, claims);
            claimsDlg.showDlg();
        }
    }

    /**
     * The owner may publish a claim once from the owner's Cmap. The Soup is updated, a table row
     * is added for the owner, and a modification is recorded.
     */
    public void handleAddClaimButtonAction() {

        AddClaimDialog claimDlg;
        if (_parentWnd instanceof CoreWnd)
            claimDlg = new AddClaimDialog((CoreWnd)_parentWnd, true);
        else
            claimDlg = new AddClaimDialog(null, true);
        // 2: the dialog was cancelled.
        if (claimDlg.showDlg() == AddClaimDialog.CANCEL_SELECTED) return;

        SoupProposition prop = claimDlg.getProposition();
        // An empty or unreadable entry in the dialog yields a null proposition, which is reported
        // as an error without changing anything.
        if (prop == null) {
            JOptionPane.showMessageDialog(this, _i18n.getString("addClaimErrorMessage"), _i18n.getString("addClaimErrorTitle"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // This means a "duplicate", i.e. the same claim was already published from the owner's Cmap.
        PublishedSoupClaim psc = _soup.getSoupInfo().getPublishedSoupClaim(prop);
        // The same claim published only from other Cmaps does not count as a duplicate, so the
        // owner can still publish it, which adds another row for that claim.
        if (psc != null && psc.getPublishedSoupClaimPublisherInfo(_soup.getSoupOwnerCmapResId()) != null) {
            JOptionPane.showMessageDialog(this, _i18n.getString("duplicateClaimErrorMessage"), _i18n.getString("duplicateClaimErrorTitle"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        // publishClaim runs first. If it throws, the error dialog is shown, and no table row or
        // modification is added.
        try {
            // Publish the claim.
            _soup.publishClaim(prop, _soup.getSoupOwnerUser(), _soup.getSoupOwnerCmapResId());
            // The new row names the owner's userid as publisher and the owner's Cmap as its
            // source.
            _soupClaimsTableModel.addSoupClaim(prop, _soup.getSoupOwnerUser().getPublicInfo().getUserid(), _soup.getSoupOwnerCmapResId(), true);

            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setPublishClaimModification(prop);
            _soupModifications.add(modification);

        } catch (Exception e) {

            JOptionPane.showMessageDialog(this, _i18n.getString("addClaimErrorMessage"), _i18n.getString("addClaimErrorTitle"), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }
    }

    /**
     * Either removes the claim from the Soup entirely, which is possible only through the prompt
     * when it has more than one publisher, or unpublishes just the selected row's Cmap copy.
     */
    public void handleRemoveClaimButtonAction() {

        int selectedRow = _soupClaimsTable.getSelectedRow();
        if (selectedRow < 0) return;

        try {
            SoupClaimsTableRowData rowData = _soupClaimsTableModel.getRowAt(selectedRow);
            PublishedSoupClaim psc = _soup.getSoupInfo().getPublishedSoupClaim(rowData.getSoupProposition());

            // parent stays null unless the parent window is a CoreWnd, and the prompt then has no
            // owner.
            CoreWnd parent = null;
            // Defaulting to NO_OPTION means a claim with a single publisher goes straight to the
            // unpublish branch without any prompt.
            int selected = NO_OPTION;

            if (psc.getClaimPublishers().size() > 1) {

                // ---------------------------
                // Display the CoreOptionPane.
                String[] options = new String[2];
                // The array is indexed by the constants, so the index CoreOptionPane returns maps
                // back to YES_OPTION or NO_OPTION.
                options[YES_OPTION] = _i18n.getString("yesButton");
                options[NO_OPTION] = _i18n.getString("noButton");

                if (_parentWnd instanceof CoreWnd) parent = (CoreWnd)_parentWnd;

                // "Yes" is the preselected button. Any result other than YES_OPTION, including
                // closing the prompt if that returns another value, takes the unpublish branch.
                selected = CoreOptionPane.showMessage(parent, _i18n.getString("removeClaimTitle"), _i18n.getString("removeClaimMessage"),
                    options, options[YES_OPTION], JOptionPane.WARNING_MESSAGE);
            }

            // The sequence number is used up here, before either branch runs. If a later step
            // throws, that number is skipped and the record is never added to the list.
            SoupModification modification = new SoupModification(_soupModificationsCtr++);

            if (selected == YES_OPTION) {

                // The selected claim has more than 1 publisher, and the
                // user wants to remove the claim from the Soup entirely
                // (the YES_OPTION). Remove the claim from the Soup and
                // all the SoupClaimsTableRowData instances in _soupClaimsTable
                // that represent the same claim.
                for (int i = 0; i < _soupClaimsTableModel.getRowCount(); i++) {

                    SoupClaimsTableRowData currentRow = _soupClaimsTableModel.getRowAt(i);
                    // Rows are matched on canonical form, so every publisher's row for the same
                    // claim is removed; i-- rechecks the index that now holds the next row.
                    if (rowData.getSoupProposition().toCanonicalForm().equals(currentRow.getSoupProposition().toCanonicalForm())) {
                        _soupClaimsTableModel.removeSoupClaim(i--);

                    }
                }
                // The claim is dropped from the Soup's info only after all of its table rows are
                // gone.
                _soup.getSoupInfo().removeClaim(rowData.getSoupProposition());

                modification.setRemoveClaimModification(rowData.getSoupProposition());

            } else {

                // The selected claim either has only 1 publisher, or it
                // has more than one publisher, but the user does not
                // want to remove the claim entirely (the NO_OPTION).

                // Remove the row from _soupClaimsTable and unpublish
                // the soup claim of this row's Cmap.

                // Remove the soup claim from _soupClaimsTableModel. Note
                // that the only "duplicates" are from different publishers.
                _soupClaimsTableModel.removeSoupClaim(selectedRow);
                // The unpublish names the Soup owner as the acting user but the selected row's
                // Cmap, which may belong to another publisher.
                _soup.unpublishClaim(rowData.getSoupProposition(), _soup.getSoupOwnerUser(), rowData.getCmapResId());

                modification.setUnpublishClaimModification(rowData.getSoupProposition(), rowData.getCmapResId());
            }
            _soupModifications.add(modification);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleAddDTButtonAction() {

        // The claim comes from column 0 of the selected row; if the model returns null for it, no
        // thread starts.
        int selectedRow = _soupClaimsTable.getSelectedRow();
        SoupProposition claim = (SoupProposition)_soupClaimsTableModel.getValueAt(selectedRow, 0);

        if (claim == null) return;

        // The claim's text becomes the discussion thread name, and the handler call runs on its
        // own thread instead of the event dispatch thread.
        java.lang.Thread t = new java.lang.Thread(new AddDTThread(this, claim, claim.toString()));
        t.start();
    }

    /**
     * Worker that asks the handler to create a discussion thread at this Soup's location, links
     * the result to the claim, and records the change.
     */
    private class AddDTThread implements Runnable {

        private SoupPropertiesPanel _spp;
        private SoupProposition _prop;
        private String _dtName;

        public AddDTThread(SoupPropertiesPanel spp, SoupProposition prop, String dtName) {

            // Each argument is checked, so a null fails at once with a NullPointerException named
            // after it.
            if (spp == null) throw new NullPointerException("spp");
            if (prop == null) throw new NullPointerException("prop");
            if (dtName == null) throw new NullPointerException("dtName");

            _spp = spp;
            _prop = prop;
            _dtName = dtName;
        }

        public void run() {

            try {
                // If the handler throws GenericXcp, the link, the button changes and the
                // modification below are all skipped.
                SoupDTInfo dtInfo = _handler.handleAddDiscussionThread(_dtName, getSoupLocationInfo());

                _soup.getSoupInfo().addDiscussionThread(dtInfo, _prop);
                // After the thread is added, only removing it is offered for this claim. The
                // button, table and shared modification list updates all run on this worker
                // thread.
                _addDTButton.setEnabled(false);
                _removeDTButton.setEnabled(true);
                _soupClaimsTable.repaint(); // refresh the display

                SoupModification mod = new SoupModification(_soupModificationsCtr++);
                mod.setAddDiscussionThreadModification(dtInfo, _prop);
                _soupModifications.add(mod);

            } catch (GenericXcp xcp) {

                String errMsg = xcp.getErrMsg();

                // A null or empty error text is replaced by the localized default, so the dialog
                // never shows a blank message.
                if (errMsg == null || errMsg.equalsIgnoreCase("")) {
                    errMsg = _i18n.getString("addDTDefaultExceptionMessage");
                }
                JOptionPane.showMessageDialog(_spp, errMsg, _i18n.getString("addDTExceptionTitle"), JOptionPane.ERROR_MESSAGE);
                xcp.printStackTrace();
            }
        }
    }

    /**
     * Looks up the selected claim the same way as handleAddDTButtonAction and runs the removal on
     * a separate thread.
     */
    private void handleRemoveDTButtonAction() {

        int selectedRow = _soupClaimsTable.getSelectedRow();
        SoupProposition claim = (SoupProposition)_soupClaimsTableModel.getValueAt(selectedRow, 0);
        if (claim == null) return;

        Thread t = new Thread(new RemoveDTThread(this, claim));
        t.start();
    }

    /**
     * Worker that unlinks the claim's discussion thread in the Soup's info and records the change.
     * Unlike the add path, it makes no handler call.
     */
    private class RemoveDTThread implements Runnable {

        private SoupPropertiesPanel _spp;
        private SoupProposition _prop;

        public RemoveDTThread(SoupPropertiesPanel spp, SoupProposition prop) {

            if (spp == null) throw new NullPointerException("spp");
            if (prop == null) throw new NullPointerException("prop");

            _spp = spp;
            _prop = prop;
        }

        public void run() {

            try {
                // Any exception is caught. Only a GenericXcp supplies its own message; every other
                // exception falls back to the localized default.
                _soup.getSoupInfo().removeDiscussionThread(_prop);
                _addDTButton.setEnabled(true);
                _removeDTButton.setEnabled(false);
                _soupClaimsTable.repaint(); // refresh the display

                SoupModification mod = new SoupModification(_soupModificationsCtr++);
                mod.setRemoveDiscussionThreadModification(_prop);
                _soupModifications.add(mod);

            } catch (Exception xcp) {

                String errMsg = null;
                if (xcp instanceof GenericXcp)
                    errMsg = ((GenericXcp)xcp).getErrMsg();

                if (errMsg == null || errMsg.equalsIgnoreCase("")) {
                    errMsg = _i18n.getString("removeDTDefaultExceptionMessage");
                }
                JOptionPane.showMessageDialog(_spp, errMsg, _i18n.getString("removeDTExceptionTitle"), JOptionPane.ERROR_MESSAGE);
                xcp.printStackTrace();
            }
        }
    }

    /**
     * Opens the claim's discussion thread through the handler, returning quietly if no claim is
     * selected or the claim has no thread info.
     */
    private void handleOpenDTButtonAction() {

        int selectedRow = _soupClaimsTable.getSelectedRow();
        SoupProposition prop = (SoupProposition)_soupClaimsTableModel.getValueAt(selectedRow, 0);

        if (prop == null) return;

        // Only the permanent thread info is opened here, although enableSoupClaimsTableButtons
        // also enables this button when only temporary thread info exists.
        SoupDTInfo dtInfo = _soup.getSoupInfo().getPublishedSoupClaim(prop).getDTInfo();
        if (dtInfo == null) return;

        _handler.handleOpenDiscussionThread(dtInfo);
    }

    /**
     * Chooses the buttons from the selection. Any claim row enables Remove. The discussion thread
     * buttons need edit mode, the DT module and a published claim: with no thread info (neither
     * permanent nor temporary) only Add is on, otherwise Remove and Open are on.
     */
    private void enableSoupClaimsTableButtons() {

        // Get the selected row and the object currently at that row.
        int selectedRow = _soupClaimsTable.getSelectedRow();
        Object selectedItem = _soupClaimsTableModel.getValueAt(selectedRow, 0);

        // Check if the selected row is a SoupProposition (i.e. a published claim).
        if (selectedItem instanceof SoupProposition) {

            SoupProposition selectedProp = (SoupProposition)selectedItem;
            _removeClaimButton.setEnabled(true);

            // Create mode has no stored Soup to attach a thread to, so the discussion thread
            // buttons stay off there, as they do without the DT module.
            if (_panelMode == CREATE_SOUP_MODE || _isDTModuleAvailable == false) {
                _addDTButton.setEnabled(false);
                _removeDTButton.setEnabled(false);
                _openDTButton.setEnabled(false);
                return;
            }

            PublishedSoupClaim psc = _soup.getSoupInfo().getPublishedSoupClaim(selectedProp);
            // A claim shown in the table but missing from the Soup's info offers no thread
            // actions.
            if (psc == null) {
                _addDTButton.setEnabled(false);
                _removeDTButton.setEnabled(false);
                _openDTButton.setEnabled(false);
                return;

            } else if (!psc.hasDTInfo() && !psc.hasTmpDTInfo()) {
                _addDTButton.setEnabled(true);
                _removeDTButton.setEnabled(false);
                _openDTButton.setEnabled(false);

            } else {
                _addDTButton.setEnabled(false);
                _removeDTButton.setEnabled(true);
                _openDTButton.setEnabled(true);
            }

        } else {
            _removeClaimButton.setEnabled(false);
            _addDTButton.setEnabled(false);
            _removeDTButton.setEnabled(false);
            _openDTButton.setEnabled(false);
        }
    }

    protected JPanel createFilterComboBoxPanel() {

        // The current filter is the first entry and is selected below, so the combo opens on it.
        _filterComboBox = new JComboBox(getClaimsFilterTypes());
        _filterComboBox.setFont(SoupUtils.LARGE_FONT);
        // The selected item is the same instance as entry 0, which keeps the equals test in
        // getSoup and getModifications false until the user picks another entry.
        _filterComboBox.setSelectedItem(_soup.getSoupInfo().getSoupFilter());

        JPanel filterPanel = new JPanel();
        filterPanel.add(_filterComboBox);

        return filterPanel;
    }

    /**
     * Lists the current filter first, then a new NoFilter and a new TwoOfThreeFilter unless the
     * current one is already of that type. For example, a current TwoOfThreeFilter gives [current,
     * NoFilter], and a filter of any other class gives three entries.
     */
    protected Vector getClaimsFilterTypes() {

        SoupFilter soupFilter = _soup.getSoupInfo().getSoupFilter();
        Vector filters = new Vector();
        filters.add(soupFilter);

        if (!(soupFilter instanceof NoFilter))
            filters.add(new NoFilter());

        if (!(soupFilter instanceof TwoOfThreeFilter))
            filters.add(new TwoOfThreeFilter());

        return filters;
    }

    /**
     * Creates an options panel for manipulating Soup settings.
     *
     * @return an options panel for manipulating Soup settings.
     */
    protected JPanel createOptionsPanel() {

        // Two flags are read from the Soup and two from its SoupInfo; none is applied until
        // getSoup or getModifications compares it with its checkbox.
        _allowNonMembersToJoinCheckbox = new JCheckBox(_i18n.getString("allowNonMembersToJoinCheckbox"));
        _allowNonMembersToJoinCheckbox.setFont(SoupUtils.LARGE_FONT);
        _allowNonMembersToJoinCheckbox.setSelected(_soup.allowNonMembersToJoin());

        _allowAnonymousUserParticipationCheckbox = new JCheckBox(_i18n.getString("allowAnonymousUserParticipationCheckbox"));
        _allowAnonymousUserParticipationCheckbox.setFont(SoupUtils.LARGE_FONT);
        _allowAnonymousUserParticipationCheckbox.setSelected(_soup.getSoupInfo().allowAnonymousUserParticipation());

        _allowUsersToUnpublishClaimsCheckbox = new JCheckBox(_i18n.getString("allowUsersToUnpublishClaimsCheckbox"));
        _allowUsersToUnpublishClaimsCheckbox.setFont(SoupUtils.LARGE_FONT);
        _allowUsersToUnpublishClaimsCheckbox.setSelected(_soup.getSoupInfo().allowUsersToUnpublishClaims());

        _retainWithdrawnCmapsClaimsCheckbox = new JCheckBox(_i18n.getString("retainWithdrawnCmapsClaimsCheckbox"));
        _retainWithdrawnCmapsClaimsCheckbox.setFont(SoupUtils.LARGE_FONT);
        _retainWithdrawnCmapsClaimsCheckbox.setSelected(_soup.retainWithdrawnCmapsClaims());

        // The four checkboxes form a 2x2 grid: non-member join and anonymous participation in
        // column 0, unpublish permission and withdrawn-claims retention in column 1.
        JPanel optionsPanel = new JPanel(new GridBagLayout());
        optionsPanel.add(_allowNonMembersToJoinCheckbox,
            new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        optionsPanel.add(_allowAnonymousUserParticipationCheckbox,
            new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
        optionsPanel.add(_allowUsersToUnpublishClaimsCheckbox,
            new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 13, 5, 0), 0, 0));
        optionsPanel.add(_retainWithdrawnCmapsClaimsCheckbox,
            new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 13, 0, 0), 0, 0));

        return optionsPanel;
    }

    /**
     * Creates the bottom panel with the required-fields label and the OK/Create
     * and Cancel buttons.
     *
     * @return the button panel
     */
    protected JPanel createButtonPanel() {

        JLabel requiredLabel = new JLabel("*" + _i18n.getString("requiredFieldsLabel"));
        requiredLabel.setFont(SoupUtils.SMALL_FONT);

        JButton okButton = new JButton();
        okButton.setFont(SoupUtils.LARGE_FONT);
        // The mode is fixed at construction, so this label is chosen once: Create in create mode,
        // OK in edit mode.
        if (_panelMode == CREATE_SOUP_MODE) {
            okButton.setText(_i18n.getString("createButton"));
        } else {
            okButton.setText(_i18n.getString("okButton"));
        }
        okButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                handleOkButton();
            }
        });

        JButton cancelButton = new JButton(_i18n.getString("cancelButton"));
        cancelButton.setFont(SoupUtils.LARGE_FONT);
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                // Cancel only closes the window. Changes that button handlers have already applied
                // to the Soup, and the modifications recorded for them, are not undone here.
                destroyParentWnd();
            }
        });

        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.add(okButton, BorderLayout.WEST);
        buttonPanel.add(Box.createHorizontalStrut(11), BorderLayout.CENTER);
        buttonPanel.add(cancelButton, BorderLayout.EAST);

        JPanel bottomPanel = new JPanel(new GridBagLayout());
        bottomPanel.add(requiredLabel, new GridBagConstraints(0, 0, 1, 1, 1, 0,
            GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Placing the buttons at gridx 2 with weight 1 pushes them to the right edge, while the
        // required-fields label stays at the bottom left.
        bottomPanel.add(buttonPanel, new GridBagConstraints(2, 0, 1, 1, 1, 0,
            GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        return bottomPanel;
    }

    private void handleOkButton() {

        // Validate field values.
        if (validatePanelFieldValues()) {
            Thread t = new Thread(new OkButtonThread(this, _panelMode));
            t.start();
        }
    }

    /**
     * Runs the handler's create or edit call off the event dispatch thread, choosing by the mode
     * captured when OK was pressed.
     */
    private class OkButtonThread implements Runnable {

        private SoupPropertiesPanel _panel;
        private int _mode;

        public OkButtonThread(SoupPropertiesPanel panel, int mode) {

            this._panel = panel;
            this._mode = mode;
        }

        public void run() {

            if (_mode == CREATE_SOUP_MODE)
                _handler.handleCreateSoup(_panel);

            else
                _handler.handleEditSoup(_panel);
        }
    }

    /**
     * Rejects a name that EditLinkDialog does not accept, and rejects a non-positive day count
     * while expiry is ticked. Each failure shows its own error dialog and returns false.
     */
    private boolean validatePanelFieldValues() {

        String soupName = _soupNameTextField.getText();
        if (soupName == null || EditLinkDialog.isResourceNameValid(soupName) == false) {
            
            JOptionPane.showMessageDialog(this, _i18n.getString("soupNameErrorMessage"), _i18n.getString("soupNameErrorTitle"), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // A non-numeric entry is treated like an invalid number of days.
        int expirationDays;
        try {
            // The days field is parsed even when the box is unticked, but its value matters only
            // when the box is ticked. For example, "abc" becomes 0, which fails when ticked; "-5"
            // fails; "12" passes; and unticked "abc" passes.
            expirationDays = Integer.parseInt(_soupExpirationDateTextField.getText());
        } catch (NumberFormatException nfe) {
            expirationDays = 0;
        }

        if (_soupExpirationDateCheckBox.isSelected() && expirationDays <= 0) {

            JOptionPane.showMessageDialog(this, _i18n.getString("soupExpirationErrorMessage"), _i18n.getString("soupExpirationErrorTitle"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    public void startGetSoupModificationHistoryTimer(int timerPeriod, int delay) {

        // A cancelled java.util.Timer cannot be scheduled again, so a new one is created on each
        // start. Its thread is not a daemon, so it runs until cancelled.
        _getSoupHistoryModificationTimer = new java.util.Timer();
        // The task gets this panel as its handler, together with the module, the Soup's info,
        // owner, owner Cmap and location.
        GetSoupModificationHistoryTask timerTask =
            new GetSoupModificationHistoryTask(this, _mod, _soup.getSoupInfo(), _soup.getSoupOwnerUser(), _soup.getSoupOwnerCmapResId(), getSoupLocationInfo());
        // Fixed-delay repetition: the first run comes after delay ms and each later run
        // timerPeriod ms after the previous one.
        _getSoupHistoryModificationTimer.schedule(timerTask, delay, timerPeriod);
    }

    public void stopGetSoupModificationHistoryTimer() {
        if (_getSoupHistoryModificationTimer != null)
            _getSoupHistoryModificationTimer.cancel();
    }

    /**
     * Forwards a request event to the Soup service through the handler.
     *
     * @param evt the request event.
     * @return the service's reply event.
     */
    public SoupServiceRepEvt sendRequestToService(SoupServiceEvt evt) throws GenericXcp {
        return _handler.sendRequestToService(evt);
    }

    public void handleSoupFilterTypeChanged(SoupFilter filter) {

    }

    public void handleUserAdded(String userid, boolean isPermanentMember) {

        // The row is added or replaced in the table only; the Soup is not touched and no
        // modification is recorded.
        _usersTableModel.addReplaceUser(userid, isPermanentMember);
    }

    public void handleUserRemoved(String userid) {

        // Only the first row with a matching userid is removed, both from the table and from the
        // Soup, and the loop then stops.
        for (int i = 0; i < _usersTableModel.getRowCount(); i++) {

            UsersTableRowData rowData = _usersTableModel.getRowAt(i);

            if (rowData.getUserid().equals(userid)) {
                _usersTableModel.removeUser(i);

                try {
                    _soup.removeUser(userid, rowData.isPermanentMember());
                } catch (SoupXcp xcp) {
                    xcp.printStackTrace();
                }
                break;
            }
        }
    }

    public void handleClaimPublished(SoupProposition prop, SoupUserPublicInfo supi, ObjectId cmapResId) {

        // The row is added or replaced by proposition, publisher and Cmap; no modification is
        // recorded.
        _soupClaimsTableModel.addReplaceSoupClaim(prop, supi.getUserid(), cmapResId);
    }

    public void handleClaimUnpublished(SoupProposition prop, ObjectId cmapResId) {

        for (int i = 0; i < _soupClaimsTableModel.getRowCount(); i++) {

            SoupClaimsTableRowData rowData = _soupClaimsTableModel.getRowAt(i);

            // Unlike the removal button, this matches with equals rather than canonical form, and
            // it removes only the first row that matches both the claim and the Cmap.
            if (rowData.getSoupProposition().equals(prop) && rowData.getCmapResId().equals(cmapResId)) {

                _soupClaimsTableModel.removeSoupClaim(i);
                break;
            }
        }
    }

    /**
     * Removes from _soupClaimsTable every soup claim that was published
     * from the Cmap with Id cmapResId.
     *
     * @param cmapResId is the Id of the Cmap whose claims were unpublished.
     *
     */
    public void handleCmapsClaimsUnpublished(ObjectId cmapResId) {

        for (int i = 0; i < _soupClaimsTableModel.getRowCount(); i++) {

            SoupClaimsTableRowData rowData = _soupClaimsTableModel.getRowAt(i);

            if (rowData.getCmapResId().equals(cmapResId)) {
                // i-- rechecks the index that now holds the next row, so consecutive rows from the
                // same Cmap are all removed.
                _soupClaimsTableModel.removeSoupClaim(i--);
            }
        }
    }

    public void handleClaimRemoved(SoupProposition prop) {

        for (int i = 0; i < _soupClaimsTableModel.getRowCount(); i++) {

            SoupClaimsTableRowData rowData = _soupClaimsTableModel.getRowAt(i);
            // Every row for the claim is removed, whatever its publisher, using the same i--
            // recheck.
            if (rowData.getSoupProposition().equals(prop))
                _soupClaimsTableModel.removeSoupClaim(i--);
        }
    }

    public void handleUserClaimDeleted(SoupProposition prop, ObjectId cmapResId) {

    }

    public void handleAnonymousParticipationPermissionChanged(boolean permission) {

    }

    public void handleUserUnpublishClaimsPermissionChanged(boolean permission) {

    }

    /**
     * Read and advanced by the history polling task. For example, an index of 10 followed by
     * incrementSoupModificationHistoryIndex(3) gives 13.
     */
    public int getSoupModificationHistoryIndex() {

        return _soupModificationHistoryIndex;
    }

    public void incrementSoupModificationHistoryIndex(int value) {

        _soupModificationHistoryIndex += value;
    }

    public void setSoupModificationHistoryIndex(int value) {

        _soupModificationHistoryIndex = value;
    }

    public void handleNewSoupInfo(SoupInfo info) {

        // The new SoupInfo replaces the old one, and both tables are rebuilt from it. The filter
        // combo and the option checkboxes are not rebuilt.
        _soup.setSoupInfo(info);

        _usersTableModel.generateTableData(_soup.getPermanentMemberUserids(), _soup.getVisitingContributorUserids(), false);
        _soupClaimsTableModel.generateTableData(_soup.getSoupInfo().getPublishedSoupClaims(), false);
    }

    public void refreshDisplay() {

    }

    /**
     * A CoreWnd is hidden and then destroyed through the Core, and any other Window is hidden and
     * disposed. With no parent window yet, nothing happens.
     */
    public void destroyParentWnd() {

        try {

            if (_parentWnd != null) {

                if (_parentWnd instanceof CoreWnd) {
                    ((CoreWnd)_parentWnd).setVisible(false);
                    _core.destroyWnd((CoreWnd)_parentWnd);

                } else if (_parentWnd instanceof Window) {
                    ((Window)_parentWnd).setVisible(false);
                    ((Window)_parentWnd).dispose();
                }
            }
        } catch (core.exception.InvalidParameterXcp ipx) {

            ipx.printStackTrace();

        } catch (InvalidWndXcp iwx) {

            iwx.printStackTrace();
        }
    }

    public Object getParentWnd() {

        return _parentWnd;
    }

    public void setParentWnd(Object parent) {

        _parentWnd = parent;
    }

    /**
     * Copies every form value that differs from the Soup into it without recording modifications.
     * Because the Soup then matches the form, a later getModifications call finds nothing to
     * record for those fields.
     */
    public Soup getSoup() {
        
        if (!_soup.getResourceInfoRef().getResourceName().equalsIgnoreCase(_soupNameTextField.getText()))
            _soup.getResourceInfoRef().setResourceName(_soupNameTextField.getText());

        // Updates the days when the ticked state differs from the Soup, or when an expiring Soup's
        // field number differs from the one shown at start. For example, stored 10 with "10"
        // changes nothing, while "15" sets 15.
        if (_soup.isSoupSetToExpire() != _soupExpirationDateCheckBox.isSelected() || _soup.isSoupSetToExpire() &&
            _daysUntilSoupExpires != Integer.parseInt(_soupExpirationDateTextField.getText())) {

            _soup.setDaysUntilSoupExpires(Integer.parseInt(_soupExpirationDateTextField.getText()));
        }
        
        if (!_soup.getResourceInfoRef().getResourceDescription().equalsIgnoreCase(_descriptionTextArea.getText()))
            _soup.getResourceInfoRef().setResourceDescription(_descriptionTextArea.getText());
        
        // Each table row whose radio choice differs from the Soup's record changes that user's
        // type. A failure is printed, and the loop moves on to the next row.
        for (int i = 0; i < _usersTableModel.getTableData().size(); i++) {

            String userid = ((UsersTableRowData)_usersTableModel.getTableData().elementAt(i)).getUserid();
            boolean isPermanentMember = ((UsersTableRowData)_usersTableModel.getTableData().elementAt(i)).isPermanentMember();

            if (isPermanentMember != _soup.isUserPermanentMember(userid)) {

                try {
                    _soup.changeUserType(userid, isPermanentMember);
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        
        // The filter is compared with equals, so picking the entry that is already current changes
        // nothing.
        if (!_soup.getSoupInfo().getSoupFilter().equals(_filterComboBox.getSelectedItem()))
            _soup.getSoupInfo().setSoupFilter((SoupFilter)_filterComboBox.getSelectedItem());

        if (_soup.allowNonMembersToJoin() != _allowNonMembersToJoinCheckbox.isSelected())
            _soup.setAllowNonMembersToJoin(_allowNonMembersToJoinCheckbox.isSelected());

        if (_soup.getSoupInfo().allowAnonymousUserParticipation() != _allowAnonymousUserParticipationCheckbox.isSelected())
            _soup.getSoupInfo().setAllowAnonymousUserParticipation(_allowAnonymousUserParticipationCheckbox.isSelected());

        if (_soup.getSoupInfo().allowUsersToUnpublishClaims() != _allowUsersToUnpublishClaimsCheckbox.isSelected())
            _soup.getSoupInfo().setAllowUsersToUnpublishClaims(_allowUsersToUnpublishClaimsCheckbox.isSelected());

        if (_soup.retainWithdrawnCmapsClaims() != _retainWithdrawnCmapsClaimsCheckbox.isSelected())
            _soup.setRetainWithdrawnCmapsClaims(_retainWithdrawnCmapsClaimsCheckbox.isSelected());
        return _soup;
    }

    /**
     * Records a modification for each form value that differs from the Soup, then writes that
     * value into the Soup. A second call therefore adds nothing for unchanged fields, but the
     * returned list still holds every record made since construction.
     */
    public Vector getModifications() {

        if (!_soup.getResourceInfoRef().getResourceName().equalsIgnoreCase(_soupNameTextField.getText())) {
            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setRenameSoupModification(_soupNameTextField.getText());
            _soupModifications.add(modification);
            _soup.getResourceInfoRef().setResourceName(_soupNameTextField.getText());
        }

        if (_soup.isSoupSetToExpire() != _soupExpirationDateCheckBox.isSelected() || _soup.isSoupSetToExpire() &&
            _daysUntilSoupExpires != Integer.parseInt(_soupExpirationDateTextField.getText())) {

            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setChangeDaysUntilSoupExpiresModification(Integer.parseInt(_soupExpirationDateTextField.getText()));
            // The expiration record goes to the front rather than the end. For example, with
            // records 0 and 1 already listed, a rename gets 2 and is appended, then the expiry
            // record gets 3 and is inserted first: [3, 0, 1, 2].
            _soupModifications.insertElementAt(modification, 0);
            _soup.setDaysUntilSoupExpires(Integer.parseInt(_soupExpirationDateTextField.getText()));
        }

        if (!_soup.getResourceInfoRef().getResourceDescription().equalsIgnoreCase(_descriptionTextArea.getText())) {
            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setModifySoupDescriptionModification(_descriptionTextArea.getText());
            _soupModifications.add(modification);
            _soup.getResourceInfoRef().setResourceDescription(_descriptionTextArea.getText());
        }

        for (int i = 0; i < _usersTableModel.getTableData().size(); i++) {

            String userid = ((UsersTableRowData)_usersTableModel.getTableData().elementAt(i)).getUserid();
            boolean isPermanentMember = ((UsersTableRowData)_usersTableModel.getTableData().elementAt(i)).isPermanentMember();

            if (isPermanentMember != _soup.isUserPermanentMember(userid)) {

                try {
                    // The record is added before changeUserType runs, so it stays in the list even
                    // if that call throws.
                    SoupModification modification = new SoupModification(_soupModificationsCtr++);
                    modification.setChangeUserTypeModification(userid, isPermanentMember);
                    _soupModifications.add(modification);
                    _soup.changeUserType(userid, isPermanentMember);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (!_soup.getSoupInfo().getSoupFilter().equals(_filterComboBox.getSelectedItem())) {
            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setChangeSoupFilterTypeModification((SoupFilter)_filterComboBox.getSelectedItem());
            _soupModifications.add(modification);
            _soup.getSoupInfo().setSoupFilter((SoupFilter)_filterComboBox.getSelectedItem());
        }

        if (_soup.allowNonMembersToJoin() != _allowNonMembersToJoinCheckbox.isSelected()) {
            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setChangeNonMembersJoinPermissionModification(_allowNonMembersToJoinCheckbox.isSelected());
            _soupModifications.add(modification);
            // The flag changes go through the Soup's change... methods here, where getSoup calls
            // its set... methods.
            _soup.changeNonMemberJoinPermission(_allowNonMembersToJoinCheckbox.isSelected());
        }

        if (_soup.getSoupInfo().allowAnonymousUserParticipation() != _allowAnonymousUserParticipationCheckbox.isSelected()) {
            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setChangeAnonymousParticipationPermissionModification(_allowAnonymousUserParticipationCheckbox.isSelected());
            _soupModifications.add(modification);
            _soup.changeAnonymousParticipationPermission(_allowAnonymousUserParticipationCheckbox.isSelected());
        }

        if (_soup.getSoupInfo().allowUsersToUnpublishClaims() != _allowUsersToUnpublishClaimsCheckbox.isSelected()) {
            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setChangeUsersUnpublishClaimsPermissionModification(_allowUsersToUnpublishClaimsCheckbox.isSelected());
            _soupModifications.add(modification);
            _soup.changeUserUnpublishClaimsPermission(_allowUsersToUnpublishClaimsCheckbox.isSelected());
        }

        if (_soup.retainWithdrawnCmapsClaims() != _retainWithdrawnCmapsClaimsCheckbox.isSelected()) {
            SoupModification modification = new SoupModification(_soupModificationsCtr++);
            modification.setChangeRetainWithdrawnCmapsClaimsFlagModification(_retainWithdrawnCmapsClaimsCheckbox.isSelected());
            _soupModifications.add(modification);
            _soup.changeRetainWithdrawnCmapsClaimsPermission(_retainWithdrawnCmapsClaimsCheckbox.isSelected());
        }

        return _soupModifications;
    }

    /**
     * Built from the cached server and project ids and the resource id; used both by the history
     * task and by AddDTThread when it asks the handler for a new thread.
     */
    public SoupLocationInfo getSoupLocationInfo() {

        ObjectId serverId = _soup.getResourceInfoRef().getCachedServerId();
        ObjectId folderId = _soup.getResourceInfoRef().getCachedProjectId();
        ObjectId soupId = _soup.getResourceInfoRef().getResourceId();
        return new SoupLocationInfo(serverId, folderId, soupId);
    }

    /**
     * Both accessors delegate to the Soup, so they reflect any later changes to its owner fields.
     */
    public SoupUser getSoupOwnerUser() {

        return _soup.getSoupOwnerUser();
    }

    public ObjectId getSoupOwnerCmapId() {

        return _soup.getSoupOwnerCmapResId();
    }

    public int getPanelMode() {

        return _panelMode;
    }
}
