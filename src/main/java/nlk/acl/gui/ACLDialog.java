/*
 * Shows a modal dialog for editing a folder's access-control list on three tabs: the folder
 * itself, the defaults for its child folders, and the defaults for other folders. The constructor
 * gives each tab its own MyTabPanel, built from the supplied ProjectAclInfo or from its default
 * entries 1 and 2. Each panel edits its own MyTableModel, which wraps a clone of that info. Add,
 * edit and remove actions go through ACLEntryDialog and then update the model. OK only succeeds
 * when every tab still holds an "admin" entry; the three tab results are then combined into one
 * ProjectAclInfo, which showDlg's caller reads with getResult. Static helpers check server
 * capabilities, format user ids for display and validate account and password fields.
 */
package nlk.acl.gui;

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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.base.ProjectAclInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.resio.EffectivePermissions;
import nlk.resourceManager.ResourceManagerMod;
import nlk.util.BusinessCardPanel;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;
import nlk.util.resourceChoosers.SwingWorker;

import us.quadenia.security.acl.Group;

public class ACLDialog extends CoreDialog
{
    /**
     * Return codes of showDlg; the OK and Cancel listeners store one of them in _selected.
     */
    public static final int CANCEL_SELECTED          = 0;
    public static final int OK_SELECTED              = 1;
    /**
     * Passed as the delay argument to CoreProgressDialog.showDialog when effective permissions are
     * fetched.
     */
    public static final int PROGRESS_DIALOG_DELAY    = 1;

    /**
     * Preferred widths of the user and permissions columns, used by both the editing tables and
     * the effective-permissions table.
     */
    private static final int USER_ID_COLUMN_WIDTH    = 120;
    private static final int PERMISSIONS_COLUMN_WIDTH= 225;

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Public interface
    //

    public ACLDialog(String name, ProjectAclInfo projectAclInfo, FolderFetcher folderFetcher, ResourceReference folderRef, 
                     boolean isRoot, boolean isNewFolder, CoreWnd parent)
    {
        super(parent);

        // The fetcher and folder reference must be assigned before the tabs are built, because the
        // MyTabPanel constructor reads _folderRef to decide whether the effective-permissions
        // button is enabled.
        _ff = folderFetcher;
        _folderRef = folderRef;

        _isNewFolder = isNewFolder;
        if (_folderRef != null) {
            // Both capability flags are only looked up when a folder reference exists; otherwise
            // they stay false, so addEntry uses the plain user-id form of ACLEntryDialog and the
            // force-inherit option stays off.
            _directoryEnabled = supportsUserDirectory(_folderRef.getServerId());
            _forceInheritPermEnabled = supportsForceInheritPerm(_folderRef.getServerId());
        }

        Object[] args = {name};
        // The "ACLDialogTitle" resource is formatted with the folder name as its single argument.
        setTitle(_i18N.getString("ACLDialogTitle", args));
        setModal(true);
        setResizable(true);

        // Create the tabs
        _thisFolderTab = new MyTabPanel(_i18N.getString("thisTabDescrip"), 
                                        !isRoot, 
                                        projectAclInfo,
                                        false);
        // Child and other tabs always show the inherit box, which the this-folder tab above hides
        // for the root folder. They are marked as defaults panels, so a null default shows as "use
        // parent defaults".
        _childFolderTab = new MyTabPanel(_i18N.getString("childTabDescrip"), 
                                         true, 
                                         projectAclInfo.getDefaultProjectAclInfo(1),
                                         true);
        _otherFolderTab = new MyTabPanel(_i18N.getString("otherTabDescrip"),
                                         true,
                                         projectAclInfo.getDefaultProjectAclInfo(2),
                                         true);
        _tabPane = new JTabbedPane();
        _tabPane.add(_i18N.getString("thisTabTitle"),  _thisFolderTab);
        _tabPane.add(_i18N.getString("childTabTitle"), _childFolderTab);
        _tabPane.add(_i18N.getString("otherTabTitle"), _otherFolderTab);

        JButton cancelBtn = new JButton(_i18N.getString("cancel"));
        JButton okBtn = new JButton(_i18N.getString("ok"));

        // Setup callbacks
        okBtn.addActionListener(new ActionListener() {
            // Checks the tabs in display order and stops at the first one without an admin entry.
            // That tab is brought to the front, the message is shown and the dialog stays open, so
            // a result with no administrator is never accepted.
            public void actionPerformed(ActionEvent ae)
            {
                Component problemTab = null;
                if (!_thisFolderTab.hasAdmin()) {
                    problemTab = _thisFolderTab;
                }
                else if (!_childFolderTab.hasAdmin()) {
                    problemTab = _childFolderTab;
                }
                else if (!_otherFolderTab.hasAdmin()) {
                    problemTab = _otherFolderTab;
                }
                if (problemTab != null) {
                    _tabPane.setSelectedComponent(problemTab);
                    CoreOptionPane.showMessage(ACLDialog.this, _i18N.getString("noAdminTitle"),
                                           _i18N.getString("noAdminText"), JOptionPane.INFORMATION_MESSAGE);
                }
                else {
                    // The this-folder tab's info becomes the result object, and the child and
                    // other tab results are attached to it as defaults 1 and 2. A tab that uses
                    // parent defaults contributes null.
                    _projectAclInfo = _thisFolderTab.getProjectAclInfo();
                    _projectAclInfo.setDefaultProjectAclInfo(1, _childFolderTab.getProjectAclInfo());
                    _projectAclInfo.setDefaultProjectAclInfo(2, _otherFolderTab.getProjectAclInfo());
                    _selected = OK_SELECTED;
                    setVisible(false);
                }
            }
        });
        cancelBtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae)
            {
                // Hiding the modal dialog ends the blocking setVisible call in showDlg, which then
                // returns this code.
                _selected = CANCEL_SELECTED;
                setVisible(false);
            }
        });

        // Do the layout
        GridBagLayout layout = new GridBagLayout();
        getContentPane().setLayout(layout);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(13, 13, 5, 13);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weighty = 1.0;
        gbc.weightx = 1.0;
        // Tab pane at cell (0,0) with both weights 1.0, so it takes all extra space when the
        // dialog is resized.
        add(_tabPane, gbc, 0, 0, 1, 1); 

        // OK and Cancel sit in their own panel so they stay together in the bottom-right corner;
        // Cancel gets a 10-pixel left gap.
        JPanel okCancel = new JPanel(new GridBagLayout());
        gbc = new GridBagConstraints();
        okCancel.add(okBtn, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(0, 10, 0, 0);
        okCancel.add(cancelBtn, gbc);
        gbc.insets = new Insets(5, 5, 13, 13);
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        add(okCancel, gbc, 0, 1, 1, 1);
        
        // Calculate the size of the dialog
        _minHeight = getContentPane().getPreferredSize().height;
        // The content pane's preferred size after layout is stored as the dialog's minimum size
        // and used as the starting size before pack.
        _minWidth = getContentPane().getPreferredSize().width;

        // Size the dialog
        setSize(_minWidth, _minHeight);
        pack();
    }

    /**
     * Blocks until one of the buttons hides the dialog, because the dialog is modal. If the window
     * is closed some other way, _selected keeps its earlier value, which is CANCEL_SELECTED on the
     * first showing.
     */
    public int showDlg()
    {
        setVisible(true);
        return _selected;
    }
 
    private boolean checkHomeFolderParent() 
    {
        if (!ResourceManagerMod.supportsDefaultHomeFoldersDirectory(_folderRef.getServerId()))
            return false;

        try {
            ObjectId defaultHomeFolderId = _ff.getDefaultHomeFoldersDirectory(_folderRef.getServerId(), null);
            Vector parentRIs = _ff.getParentResourceInfos(_folderRef.getServerId(), _folderRef.getProjectId(), _folderRef.getProjectId());

            for (Object o : parentRIs) {
                if (o instanceof ResourceInfo ri) {
                    if (ri.getResourceId().equals(defaultHomeFolderId)) {
                        return true;
                    }
                }
            }
        }
        catch (Exception xcp) {
            xcp.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * Null unless OK was accepted, since only the OK listener assigns _projectAclInfo.
     */
    public ProjectAclInfo getResult()
    {
        return _projectAclInfo;
    }

    /**
     * Same checks, using the resource keys without a suffix.
     */
    public static boolean checkAccountPassword(CoreDialog dlg, String account, String password, String confirmPassword) 
    {
        return checkAccountPassword(dlg, account, password, confirmPassword, "");
    }

    /**
     * Runs the checks in a fixed order and reports only the first failure in an information box:
     * empty account, invalid account, empty password, invalid password, then mismatched
     * confirmation. Returns true only when all of them pass. The suffix is appended only to the
     * account message keys; for example, with suffix "X" the first key read is "noAccountTitleX".
     */
    public static boolean checkAccountPassword(CoreDialog dlg, String account, String password, String confirmPassword,
                                               String encodingsPostfix)
    {
        if (account.length() == 0) {
            CoreOptionPane.showMessage(dlg, _i18N.getString("noAccountTitle" + encodingsPostfix),
                                  _i18N.getString("noAccountText" + encodingsPostfix), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        else if (!BusinessCardPanel.isAccountValid(account)) {
            CoreOptionPane.showMessage(dlg, _i18N.getString("invalidAccountTitle" + encodingsPostfix),
                                    _i18N.getString("invalidAccountText" + encodingsPostfix), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        else if (password.length() == 0) {
            // Password messages always use the unsuffixed keys, whatever encodingsPostfix is.
            CoreOptionPane.showMessage(dlg, _i18N.getString("noPasswordTitle"),
                                    _i18N.getString("noPasswordText"), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        else if (!BusinessCardPanel.isPasswordValid(password)) {
            CoreOptionPane.showMessage(dlg, _i18N.getString("invalidPasswordTitle"),
                                    _i18N.getString("invalidPasswordText"), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        else if (!password.equals(confirmPassword)) {
            CoreOptionPane.showMessage(dlg, _i18N.getString("passwordsDontMatchTitle"),
                                    _i18N.getString("passwordsDontMatchText"), JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////
    //
    //      Private data members
    //

    private int          _selected = CANCEL_SELECTED;
    /**
     * One resource bundle shared by the dialog, its inner classes and the static helpers.
     */
    private static I18N  _i18N = new I18N("nlk.acl.gui.encodings.ACLDialog");
    /**
     * Content-pane preferred size measured at the end of the constructor.
     */
    private int          _minWidth = 0;
    private int          _minHeight = 0;
    private MyTabPanel   _thisFolderTab;
    private MyTabPanel   _childFolderTab;
    private MyTabPanel   _otherFolderTab;
    private JTabbedPane  _tabPane;
    /**
     * Combined result built by the OK listener; read through getResult.
     */
    private ProjectAclInfo _projectAclInfo;
    private FolderFetcher _ff;
    private ResourceReference _folderRef;
    
    // Is directory lookup enabled for principals in ACL entries
    private boolean _directoryEnabled;
    /**
     * Chooses which effective-permissions call is made: the new-folder form keyed by project id,
     * or the existing-folder form keyed by resource id.
     */
    private boolean _isNewFolder; 
    /**
     * Passed to every add-entry dialog; set from supportsForceInheritPerm in the constructor.
     */
    private boolean _forceInheritPermEnabled = false;

    ///////////////////////////////////////////////////////////////////////////////
    /***************************************************************************
     * Returns true if the server supports the user directory
     ***************************************************************************/
    public static boolean supportsUserDirectory(ObjectId serverId)
    {
        ServerInfo sinfo = ServerList.getServerList().getServerInfo(serverId);
        // The server's advertised authentication modes; when null, LDAP lookup is reported as
        // unsupported.
        String authenticationModes = sinfo.getAuthenticationModes();
        
        if(authenticationModes == null) 
            return false;
        else
            return Authentication.modeSupported(authenticationModes, Authentication.AUTHENTICATION_LDAP_STR);
    }

    /**
     * The local server always qualifies. A remote server qualifies when its developer version is
     * at least 8. Any exception is printed and the answer is false.
     */
    public static boolean supportsForceInheritPerm(ObjectId serverId)
    {
        try {
            if (serverId.equals(ServerList.getServerList().getLocalServerId()))
                return true;
            else {
                ServerInfo sinfo = ServerList.getServerList().getServerInfo(serverId);
                return sinfo.getDeveloperVersion() >= 8; 
            }
        }
        catch (Exception xcp) {
            xcp.printStackTrace();
        }
        return false;
    }
    /***************************************************************************
     * Returns true if the server supports the standard auth
     ***************************************************************************/
    public static boolean supportsStandardAuth(ObjectId serverId)
    {
        // Unlike supportsUserDirectory, a null mode list here counts as supported.
        ServerInfo sinfo = ServerList.getServerList().getServerInfo(serverId);
        String authenticationModes = sinfo.getAuthenticationModes();
          
        // a server that advertised no modes ("") takes standard accounts
        if(authenticationModes == null || authenticationModes.length() == 0) 
            return true;
        else
            return Authentication.modeSupported(authenticationModes, Authentication.AUTHENTICATION_STANDARD_STR);
    }

    /**
     * Maps the three special ids, compared without regard to case, to localized labels. Any other
     * id is returned unchanged; for example "Guest" becomes the "anonymous" text and "alice" stays
     * "alice".
     */
    public static String getUserIdForDisplay(String userId)
    {
        // Check for special userIDs
        if (userId.equalsIgnoreCase("guest")) {
            return _i18N.getString("anonymous");
        }
        else if (userId.equalsIgnoreCase("dummy_owner")) {
            return _i18N.getString("creatorOfFolder");
        }
        else if (userId.equalsIgnoreCase("directory_guest")) {
            return _i18N.getString("allDirectoryUsers");
        }
        return userId;  
    }

    public static String getUserIdForDisplay(Principal p)
    {
        // Principals are formatted by PrincipalSearchDialog rather than by the special-id table
        // above.
        return PrincipalSearchDialog.getDisplayName(p);
    }

    /**
     * Forcing inheritance checks the this-folder inherit box and locks it. Passing false only
     * unlocks the box and leaves its checked state as it was.
     */
    public void setForceInherit(boolean b)
    {
        if (b) {
            _thisFolderTab._inheritBox.setSelected(true);
        }
        _thisFolderTab._inheritBox.setEnabled(!b);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //      Inner Classes
    //

    // Subclass JTable so I can limit the enabling of the Edit/Remove buttons
    // to the case where a row has been selected
    private class MyJTable extends JTable
    {
        /**
         * The table's constructor runs before _ready is set, so any selection event raised during
         * construction skips the button updates while the button fields are still unset.
         */
        public MyJTable(TableModel tm, JButton editBtn, JButton removeBtn)
        {
            super(tm);
            _editBtn = editBtn;
            _removeBtn = removeBtn;
            _ready = true;
        }

        /**
         * Keeps Edit and Remove enabled exactly when a row is selected, after the normal JTable
         * selection handling has run.
         */
        public void valueChanged(ListSelectionEvent e)
        {
            super.valueChanged(e);
            if (_ready) {
                if (getSelectedRowCount() == 0) {
                    _editBtn.setEnabled(false);
                    _removeBtn.setEnabled(false);
                }
                else {
                    _editBtn.setEnabled(true);
                    _removeBtn.setEnabled(true);
                }
            }
        }

        private JButton _editBtn = null;
        private JButton _removeBtn = null;
        private boolean _ready = false;
    }

    /**
     * One tab: a description label, the ACL table, Add/Edit/Remove buttons, and optional inherit,
     * use-parent-defaults and effective-permissions controls. All edits go to its own
     * MyTableModel.
     */
    private class MyTabPanel extends JPanel
    {
        public MyTabPanel(String description, boolean showInherit, ProjectAclInfo projectAclInfo,
                          boolean isDefaultsPanel)
        {
            super(new GridBagLayout());
            _isDefaultsPanel = isDefaultsPanel;

            // Create the buttons
            _addBtn = new JButton(_i18N.getString("add"));
            _removeBtn = new JButton(_i18N.getString("remove"));
            _effectivePermsBtn = new JButton(_i18N.getString("effectivePermsBtn"));
            // The effective-permissions button starts disabled and is only enabled below when a
            // folder reference exists, because the fetch needs its server and ids.
            _effectivePermsBtn.setEnabled(false);
            _effectivePermsBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    new GetEffectivePermsThread().start();
                }
            });
            _removeBtn.setEnabled(false);
            _editBtn = new JButton(_i18N.getString("edit"));
            _editBtn.setEnabled(false);

            _inheritBox = new JCheckBox(_i18N.getString("inherit"));
            
            if (_folderRef != null) {
                _effectivePermsBtn.setEnabled(true);
            }

            // With no ACL info the inherit box defaults to checked.
            boolean inherit = true;
            if (projectAclInfo != null) {
                inherit = projectAclInfo.getInherit();
            }
            _inheritBox.setSelected(inherit);

            // Create the table model and the table 
            Vector columnNames = new Vector();
            columnNames.addElement(_i18N.getString("user"));
            columnNames.addElement(_i18N.getString("permissions"));
            // The model wraps a clone of projectAclInfo, or nothing when it is null. Column
            // identifiers are set afterwards so the columns can be looked up by their localized
            // names.
            _tableModel = new MyTableModel(projectAclInfo);
            _tableModel.setColumnIdentifiers(columnNames);
            _table = new MyJTable(_tableModel, _editBtn, _removeBtn);
            // Single selection, because Edit and Remove act on getSelectedRow only.
            _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            _table.setShowHorizontalLines(false);
            _table.setShowVerticalLines(false);
            _table.addMouseListener(new MouseListener() {
                public void mouseClicked(MouseEvent e)
                {
                    // A left double-click edits the selected row, the same as the Edit button.
                    if (SysUtils.isLeftClick(e) && e.getClickCount() >= 2) {
                        editEntry();
                    }
                }
                public void mouseEntered(MouseEvent e) {}
                public void mouseExited(MouseEvent e) {}
                public void mousePressed(MouseEvent e) {}
                public void mouseReleased(MouseEvent e) {}
            });

            // Both columns get the custom renderer, which lays out the permission lists on several
            // lines and puts icons on the users.
            TableColumn tc = _table.getColumn(columnNames.elementAt(0));
            tc.setPreferredWidth(USER_ID_COLUMN_WIDTH);
            tc.setCellRenderer(new MyTableCellRenderer(_table));
            tc = _table.getColumn(columnNames.elementAt(1));
            tc.setCellRenderer(new MyTableCellRenderer(_table));
            tc.setPreferredWidth(PERMISSIONS_COLUMN_WIDTH);
            JScrollPane scrollPane = new JScrollPane(_table);
            // Paints the area below the last row in the table's background colour.
            scrollPane.getViewport().setBackground(_table.getBackground());

            Dimension d = _table.getPreferredSize();
            // Leaves room for four extra rows beyond the current content, so a short or empty ACL
            // still shows a usable viewport.
            d.height += _table.getRowHeight() * 4;
            _table.setPreferredScrollableViewportSize(d);

            // Add callbacks
            _removeBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    // Column 0 holds either a String user id or a Principal, so the matching
                    // removeEntry overload is picked from its runtime type.
                    int index = _table.getSelectedRow();
                    if (index > -1) {
                        Object user = _tableModel.getValueAt(index, 0);
                        if (user instanceof String) {
                            _tableModel.removeEntry((String) user);
                        }
                        else {
                            _tableModel.removeEntry((Principal) user);
                        }
                    }
                }
            });
            _addBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    addEntry();
                }
            });
            _editBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae)
                {
                    editEntry();
                }
            });

            // GridBag rows 10, 20, 22 and 30 only set the vertical order: table and buttons, then
            // inherit, then use-parent-defaults, then the effective-permissions button.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(10, 10, 0, 0);
            JLabel descripLbl = new JLabel(description);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            add(descripLbl, gbc);

            JPanel btnPanel = new JPanel(new GridBagLayout());
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 0.0;
            gbc.weighty = 0.0;
            btnPanel.add(_addBtn, gbc);

            gbc.insets = new Insets(5, 0, 0, 0);
            gbc.gridy = 1;
            btnPanel.add(_editBtn, gbc);

            gbc.gridy = 2;
            btnPanel.add(_removeBtn, gbc);

            gbc.anchor = GridBagConstraints.NORTH;
            gbc.fill = GridBagConstraints.NONE;
            gbc.insets = new Insets(10, 5, 0, 10);
            gbc.gridx = 1;
            gbc.gridy = 10;
            add(btnPanel, gbc);

            // Handle default panels (child/other)
            _useParentDefaults = new JCheckBox(_i18N.getString("useParentDefaults"));
            // Turning use-parent-defaults on clears the selection and hides the rows. It also
            // disables Add, Edit, Remove and Inherit; Edit and Remove come back only when it is
            // off and a row is selected.
            _useParentDefaults.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent ce)
                {
                    boolean selected = _useParentDefaults.isSelected();
                    if (selected && _table.getSelectedRowCount() > 0) {
                        _table.removeRowSelectionInterval(0, _table.getRowCount()-1);
                    }
                    _tableModel.setDataVisible(!selected);
                    _addBtn.setEnabled(!selected);
                    _removeBtn.setEnabled(!selected && _table.getSelectedRowCount() > 0);
                    _editBtn.setEnabled(!selected && _table.getSelectedRowCount() > 0);
                    _inheritBox.setEnabled(!selected);

                    // Add an admin entry for the folder creator if there is no ACL yet
                    if (!selected && _tableModel._projectAclInfo == null) {
                        // When a defaults tab switches to its own ACL and none exists yet, a
                        // "dummy_owner" entry with "admin" is seeded. It is shown as the folder
                        // creator, and it lets hasAdmin pass straight away.
                        _tableModel._projectAclInfo = new ProjectAclInfo();
                        Vector perms = new Vector(1);
                        perms.addElement("admin");
                        _tableModel.addEntry("dummy_owner", "dummy_owner", perms);
                    }
                }
            });
            // Selected when no ACL was supplied; the change fires the listener above and hides the
            // data. Setting it to false while it is already false raises no change event. The
            // state is set even on a tab where the box is not added.
            _useParentDefaults.setSelected(projectAclInfo == null);
            if (isDefaultsPanel) {
                gbc.insets = new Insets(0, 10, 5, 0);
                gbc.anchor = GridBagConstraints.NORTHWEST;
                gbc.gridx = 0;
                gbc.gridy = 22;
                add(_useParentDefaults, gbc);
            }

            gbc.insets = new Insets(10, 10, 0, 0);
            gbc.fill = GridBagConstraints.BOTH;
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.gridx = 0;
            gbc.gridy = 10;
            add(scrollPane, gbc);

            // Only tabs that show the inherit box can also show the effective-permissions button,
            // and of those only the non-defaults tab does.
            if (showInherit) {
                gbc.insets = new Insets(7, 10, 0, 0);
                gbc.fill = GridBagConstraints.NONE;
                gbc.weightx = 0.0;
                gbc.weighty = 0.0;
                gbc.gridx = 0;
                gbc.gridy = 20;
                add(_inheritBox, gbc);

                gbc.insets = new Insets(5, 10, 10, 5);
                gbc.anchor = GridBagConstraints.SOUTHWEST;
                gbc.gridx = 0;
                gbc.gridy = 30;
                if (!isDefaultsPanel) {
                    add(_effectivePermsBtn, gbc);
                }
            }
        }

        /**
         * A defaults tab that uses parent defaults always passes. Otherwise it passes if any
         * entry's permission vector contains "admin"; for example, a single entry with
         * ["read","admin"] passes and one with ["read"] does not.
         */
        public boolean hasAdmin()
        {
            boolean adminExists = false;

            if (_isDefaultsPanel && _useParentDefaults.isSelected()) {
                return true;
            }

            Iterator permissionLists = _tableModel.getEntries().values().iterator();
            while (permissionLists.hasNext()) {
                Vector permissionList = (Vector) permissionLists.next();
                if (permissionList.contains("admin")) {
                    adminExists = true;
                    break;
                }
            }
            return adminExists;
        }

        /**
         * Returns null for a defaults tab that uses parent defaults. Otherwise it writes the
         * inherit checkbox into the model's info and returns that same object, so the OK listener
         * combines the edited objects directly.
         */
        public ProjectAclInfo getProjectAclInfo()
        {
            if (_isDefaultsPanel && _useParentDefaults.isSelected()) {
                return null;
            }
            _tableModel._projectAclInfo.setInherit(_inheritBox.isSelected());
            return _tableModel._projectAclInfo;
        }

        private class GetEffectivePermsThread extends SwingWorker
        {
            public GetEffectivePermsThread()
            {
            }

            /**
             * Shows an indeterminate progress dialog, then asks the folder fetcher for effective
             * permissions based on the this-folder tab's current, unsaved ACL. The result reaches
             * finished through getValue.
             */
            public Object construct()
            {
                EffectivePermissions perms = null;
                CoreProgressDialog dlg = new CoreProgressDialog(_i18N.getString("getEffectivePermsTitle"),
                                                            _i18N.getString("getEffectivePermsText"), "", CoreProgressDialog.TYPE_INDETERMINATE,
                                                            ACLDialog.this._parent, true);
                // Calling getProjectAclInfo below also updates the tab's inherit flag as a side
                // effect.
                dlg.showDialog(1, true, PROGRESS_DIALOG_DELAY);
                try {
                    if (_isNewFolder) {
                        perms = _ff.getEffectivePermissionsForNewFolder(_folderRef.getServerId(), _folderRef.getProjectId(), 
                                                                        _thisFolderTab.getProjectAclInfo());
                    }
                    else {
                        perms = _ff.getEffectivePermissions(_folderRef.getServerId(), _folderRef.getResourceId(), 
                                                            _thisFolderTab.getProjectAclInfo());
                    } 
                    dlg.dispose();
                }
                catch (ResioXcp xcp) {
                    dlg.dispose();
                    // Access-denied errors close the progress dialog silently; other ResioXcp
                    // errors are reported with their message. Either way perms stays null.
                    if (xcp.getCode() != ResioXcp.ACCESS_DENIED) {
                        CoreOptionPane.showMessage(ACLDialog.this, _i18N.getString("getEffectivePermsErrorTitle"),
                                               _i18N.getString("getEffectivePermsErrorText") + ": " +
                                                   ResioXcpHelper.getErrorMsg(xcp), JOptionPane.INFORMATION_MESSAGE);
                    }
                }
                return perms;
            }

            /**
             * Does nothing when the fetch returned null. Otherwise it shows the effective ACL in a
             * read-only table inside a plain message box.
             */
            public void finished()
            {
                EffectivePermissions perms = (EffectivePermissions) getValue();
                if (perms != null) {
                    // A fresh MyTableModel wraps a clone of the returned info, using the same two
                    // columns and renderer as the editing table.
                    MyTableModel tableModel = new MyTableModel(perms._projectAclInfo);
                    Vector columnNames = new Vector();
                    columnNames.addElement(_i18N.getString("user"));
                    columnNames.addElement(_i18N.getString("permissions"));
                    tableModel.setColumnIdentifiers(columnNames);
                    JTable table = new JTable(tableModel);
                    TableColumn tc = table.getColumn(columnNames.elementAt(0));
                    tc.setPreferredWidth(USER_ID_COLUMN_WIDTH);
                    tc.setCellRenderer(new MyTableCellRenderer(table));
                    tc = table.getColumn(columnNames.elementAt(1));
                    tc.setCellRenderer(new MyTableCellRenderer(table));
                    tc.setPreferredWidth(PERMISSIONS_COLUMN_WIDTH);
                    Dimension d = table.getPreferredSize();
                    // The viewport height is fixed at ten rows, whatever the number of entries.
                    d.height = table.getRowHeight() * 10;
                    table.setPreferredScrollableViewportSize(d);
                    JScrollPane scrollPane = new JScrollPane(table);

                    JOptionPane.showMessageDialog(ACLDialog.this, scrollPane, _i18N.getString("effectivePermsTitle"), 
                                                  JOptionPane.PLAIN_MESSAGE);
                }
            }
        }

        /**
         * Opens an add dialog with "read" preselected. After OK it rejects an id or principal that
         * already has permissions, showing its display name, and otherwise adds the new entry to
         * the model.
         */
        private void addEntry()
        {
            Vector permissions = new Vector();
            permissions.addElement("read");

            ACLEntryDialog entryDlg;
            // With directory lookup the dialog can return a Principal, and it needs the fetcher
            // and server id to search. Without it only a user id and password are collected.
            if (_directoryEnabled) {
                entryDlg = new ACLEntryDialog(null, 
                                              permissions, ACLDialog.this._parent, true, _isDefaultsPanel,
                                              _ff, _folderRef.getServerId());
            } else {
                entryDlg = new ACLEntryDialog((String) null, 
                                              permissions, ACLDialog.this._parent, true, _isDefaultsPanel);
            }

            entryDlg.setForceInheritPermEnabled(_forceInheritPermEnabled);
            entryDlg.setTitle(_i18N.getString("addACLEntry"));
            entryDlg.centerOnScreen();
            if (entryDlg.showDlg() == ACLEntryDialog.OK_SELECTED) {

                // Check for duplicate entry
                Vector perms; String user;
                // A returned principal takes priority over a user id, both for the duplicate check
                // and for the entry that is added.
                if (entryDlg._principal != null) {
                    perms = _tableModel.getPermissionsForEntry(entryDlg._principal);
                    user = getUserIdForDisplay(entryDlg._principal);
                }
                else {
                    perms = _tableModel.getPermissionsForEntry(entryDlg._userId);
                    user = getUserIdForDisplay(entryDlg._userId);
                }
                // A non-null permission vector means the entry exists; the add is abandoned and
                // the table is left unchanged.
                if (perms != null) {
                    CoreOptionPane.showMessage(ACLDialog.this._parent, _i18N.getString("duplicateEntryTitle"),
                                               _i18N.getString("duplicateEntryText", new String[]{user}), JOptionPane.INFORMATION_MESSAGE);
                    return;
                }
                    
                if (entryDlg._principal != null) {
                    _tableModel.addEntry(entryDlg._principal, entryDlg._permissions);
                }
                else {
                    _tableModel.addEntry(entryDlg._userId, entryDlg._newPassword, entryDlg._permissions);
                }
            }
        }

        /**
         * Edits the selected row through ACLEntryDialog, choosing its form from the runtime type
         * of the column 0 value. After OK it writes the new permissions back, and for user ids
         * also the password.
         */
        private void editEntry()
        {
            int index = _table.getSelectedRow();

            if (index > -1) {
                Object user = _table.getValueAt(index, 0);
                Vector perms = (Vector) _table.getValueAt(index, 1);
                
                ACLEntryDialog entryDlg;
                if (user instanceof String) {
                    // For a String id the server id is null when there is no folder reference.
                    entryDlg = new ACLEntryDialog((String)user, perms, ACLDialog.this._parent, 
                                                  _isDefaultsPanel, (_folderRef == null) ? null : _folderRef.getServerId());
                }
                else {
                    entryDlg = new ACLEntryDialog((Principal)user, perms, ACLDialog.this._parent, 
                                                  false, _isDefaultsPanel, _ff, _folderRef.getServerId());
                }

                entryDlg.setTitle(_i18N.getString("editACLEntry"));
                entryDlg.centerOnScreen();
                if (entryDlg.showDlg() == ACLEntryDialog.OK_SELECTED) {
                    if (user instanceof String) {
                        String userId = (String)user;
                        _tableModel.setPermissionsForEntry(userId, entryDlg._permissions); 
                        // The password is only replaced when the dialog supplied a new one.
                        if (entryDlg._newPassword != null) {
                            _tableModel.setPasswordForEntry(userId, entryDlg._newPassword);
                        }
                    }
                    else {
                        _tableModel.setPermissionsForEntry((Principal) user, entryDlg._permissions);
                    }
                }
            }
        }

        private MyTableModel _tableModel;
        private JTable       _table;
        private JCheckBox    _inheritBox;
        private JButton      _effectivePermsBtn;
        private JCheckBox    _useParentDefaults;
        private JButton      _addBtn;
        private JButton      _editBtn;
        private JButton      _removeBtn;
        private boolean      _isDefaultsPanel;
    }

    /**
     * Table model over a ProjectAclInfo's permission table: one row per key, with the user (String
     * or Principal) in column 0 and its permission Vector in column 1. Every mutator fires a data
     * change so the view refreshes.
     */
    private class MyTableModel extends DefaultTableModel
    {
        /**
         * A null argument leaves _projectAclInfo null; the model then shows no rows until an entry
         * is added.
         */
        public MyTableModel(ProjectAclInfo projectAclInfo)
        {
            if (projectAclInfo != null) {
                _projectAclInfo = (ProjectAclInfo) projectAclInfo.clone();
            }
        }

        public int getColumnCount()
        {
            return 2;
        }

        /**
         * Zero rows when there is no info or the data is hidden by use-parent-defaults; otherwise
         * one row per permission entry.
         */
        public int getRowCount()
        {
            if (_projectAclInfo == null || !_dataVisible) {
                return 0;
            }

            return _projectAclInfo.getPermissions().size();
        }

        public void setDataVisible(boolean visible)
        {
            _dataVisible = visible; 
            fireTableDataChanged();
        }

        /**
         * Row numbers follow the order of the Hashtable's key set, which is rebuilt into an array
         * on every call. The same row index therefore names the same entry only while the table is
         * not modified.
         */
        public Object getValueAt(int rowIndex, int columnIndex) 
        {                                        
            Hashtable entries = _projectAclInfo.getPermissions();
            Object entry = entries.keySet().toArray()[rowIndex];

            if (columnIndex == 0) {
               return entry;
            }
            else {
                return entries.get(entry);
            }
        }

        /**
         * Cells are never edited in place; changes go through the entry dialogs.
         */
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }

        public void removeEntry(String userId)
        {
            _projectAclInfo.removeEntry(userId);
            fireTableDataChanged();
        }

        public void removeEntry(Principal p)
        {
            _projectAclInfo.removeEntry(p);
            fireTableDataChanged();
        }

        /**
         * The underlying permission table itself, which hasAdmin scans.
         */
        public Hashtable getEntries()
        {
            return (_projectAclInfo.getPermissions());
        }

        /**
         * Creates the info on first use, so adding to an empty model works.
         */
        public void addEntry(String userId, String password, Vector perms)
        {
            if (_projectAclInfo == null) {
                _projectAclInfo = new ProjectAclInfo();
            }
            _projectAclInfo.addEntry(userId, password, perms);
            fireTableDataChanged();
        }

        public void addEntry(Principal p, Vector perms)
        {
            if (_projectAclInfo == null) {
                _projectAclInfo = new ProjectAclInfo();
            }
            _projectAclInfo.addEntry(p, perms);
            fireTableDataChanged();
        }

        public Vector getPermissionsForEntry(String userId)
        {
            return _projectAclInfo.getPermissionsForEntry(userId);
        }

        public Vector getPermissionsForEntry(Principal p)
        {
            return _projectAclInfo.getPermissionsForEntry(p);
        }

        public void setPermissionsForEntry(String userId, Vector perms)
        {
            _projectAclInfo.setPermissionsForEntry(userId, perms);
            fireTableDataChanged();
        }

        public void setPermissionsForEntry(Principal p, Vector perms)
        {
            _projectAclInfo.setPermissionsForEntry(p, perms);
            fireTableDataChanged();
        }

        /**
         * No table event is fired, because passwords are not shown in any column.
         */
        public void setPasswordForEntry(String userId, String password)
        {
            _projectAclInfo.setPasswordForEntry(userId, password);
        }

        /**
         * Public so the tab panel can seed, read and update it directly.
         */
        public ProjectAclInfo _projectAclInfo = null;
        private boolean       _dataVisible = true;
    }

    /**
     * Places a component on the content pane at the given grid cell and span. It overwrites those
     * four fields of the caller's constraints object.
     */
    private void add(Component c, GridBagConstraints gbc, int x, int y, int w, int h)
    {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        getContentPane().add(c, gbc);
    }

    // Custom cell renderer for the user and permissions columns of the table
    private class MyTableCellRenderer extends DefaultTableCellRenderer
    {
        /**
         * Remembers the table whose row heights it adjusts and whose enabled state it follows.
         */
        public MyTableCellRenderer(JTable table)
        {
            super();
            _table = table;
        }

        /**
         * Permission vectors are drawn as a multi-line text area that also resizes its row; user
         * ids and principals are drawn as an icon label with their display name.
         */
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean isFocused,
                                                       int row, int column)
        {
            // Check for permissions
            if (value instanceof Vector) {

                // Each permission code becomes its localized name on its own line, and
                // unrecognized codes show as "unknown". For example ["read","admin"] gives the
                // readPerm text, a newline, then the adminPerm text.
                Iterator permissions = ((Vector) value).iterator();
                String permissionsText = "";

                while (permissions.hasNext()) {
                    String permission = (String) permissions.next();
                    String permissionStr = "unknown";

                    if (permission.equals("read")) {
                        permissionStr = _i18N.getString("readPerm");
                    }
                    else if (permission.equals("annotate")) {
                        permissionStr = _i18N.getString("annotatePerm");
                    }
                    else if (permission.equals("add_modify_delete_resources")) {
                        permissionStr = _i18N.getString("writeResourcesPerm");
                    }
                    else if (permission.equals("add_folder")) {
                        permissionStr = _i18N.getString("addFolderPerm");
                    }
                    else if (permission.equals("modify_delete_folder")) {
                        permissionStr = _i18N.getString("writeFolderPerm");
                    }
                    else if (permission.equals("admin")) {
                        permissionStr = _i18N.getString("adminPerm");
                    }
                    else if (permission.equals("force_inherit")) {
                        permissionStr = _i18N.getString("forceInheritPerm");
                    }
                    permissionsText += permissionStr;

                    if (permissions.hasNext(  )) {
                        permissionsText += "\n";
                    }
                }

                // Not a user principal => permission string
                JTextArea textArea = new JTextArea(permissionsText);
                // The text area takes the renderer's font and the table's selection colours so it
                // matches the other column.
                textArea.setFont(getFont());

                if (isSelected) {
                    textArea.setForeground(table.getSelectionForeground());
                    textArea.setBackground(table.getSelectionBackground());
                }
                else {
                    textArea.setForeground(table.getForeground());
                    textArea.setBackground(table.getBackground());
                }

                // Set the row height for all columns.  I have to setup a callback to be run
                // later because I can't change the size of the row while drawing it.
                int preferredHeight = textArea.getPreferredSize().height + 4;
                // The row must fit the text plus 4 pixels, which covers the 2-pixel top and bottom
                // margin set below. A 32-pixel text area therefore needs a 36-pixel row. The
                // resize is deferred because it cannot happen while painting, and the equality
                // check stops a new resize being queued on every repaint.
                if (_table.getRowHeight(row) != preferredHeight) {
                    SwingUtilities.invokeLater(new TableRowHeightRunnable(row, preferredHeight, _table));
                }
                textArea.setMargin(new Insets(2, 2, 2, 2));
                return textArea;
            }
            else {
                // The String ids "guest" and "directory_guest", and any Group principal, get the
                // group icon; everything else gets the individual icon.
                boolean isGroup = false;
                if (value instanceof String) {
                    String userId = (String) value;
                    isGroup = (userId.equals("guest") || userId.equals("directory_guest"));
                    value = getUserIdForDisplay(userId);
                }
                else if (value instanceof Principal) {
                    if (value instanceof Group) {
                        isGroup = true;
                    }
                    value = getUserIdForDisplay((Principal) value);
                }
                // Focus is passed as false so no focus border is drawn on the user cell.
                super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
                
                setEnabled(_table.isEnabled());
                if (isGroup)
                    setIcon(_principalLabel._groupIcon);
                else
                    setIcon(_principalLabel._individualIcon);
                // Top alignment keeps the name level with the first permission line in tall rows.
                setVerticalAlignment(SwingConstants.TOP);

                return this;
            }
        }

        private JTable _table;
        /**
         * Source of the group and individual icons, created once per renderer.
         */
        private ACLEntryDialog.PrincipalLabel _principalLabel = new ACLEntryDialog.PrincipalLabel();
    }

    /**
     * Applies a row height on the event thread after the current paint has finished.
     */
    private class TableRowHeightRunnable implements Runnable
    {
        public TableRowHeightRunnable(int row, int height, JTable table)
        {
            _row = row;
            _height = height;
            _table = table;
        }

        public void run()
        {
            // Sets the height of this one row only; other rows keep their own heights.
            _table.setRowHeight(_row, _height);
        }

        private int      _row;
        private int      _height;
        private JTable   _table;
    }
}
