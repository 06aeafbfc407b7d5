package nlk.soup.client.gui;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.indexer.ResourceSearchResult;
import nlk.indexer.SearchResult;
import nlk.indexer.SearchResultComparator;
import nlk.soup.common.SoupLocationInfo;
import nlk.soup.common.SoupUser;
import nlk.soup.common.SoupUserPublicInfo;
import nlk.soup.utils.SoupResultListener;
import nlk.util.BusinessCardPanel;
import nlk.util.CMapSettings;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;
import nlk.util.UserInfo;
import nlk.util.resourceChoosers.OpenDialog;
import nlk.util.resourceChoosers.TopEntry;

import us.quadenia.swing.TableSorter;

/**
 * This dialog is for entering the information required for joining a soup.
 * If all required information has been entered on this dialog and then
 * the user clicks the Join button, the JOIN_SELECTED result will be
 * returned by showDlg().
 */
public class SoupJoinCmapDialog extends CoreDialog implements SoupResultListener {
    /**
     * Constructs a Soup Join Dialog.
     *
     * @param parent The parent CoreWnd.
     * @param core The global Core object.
     * @param module The Module object.
     * @param cmapSettings A CMapSettings object used to obtain
     *        information such as the default user information to display.
     * @param modal Whether this dialog should be modal (blocking) or not.
     */
    public SoupJoinCmapDialog(CoreWnd parent, Core core, core.base.Module module,
            CMapSettings cmapSettings, boolean modal) {
        // The superclass is built before the null checks, so a null argument still throws only
        // after the dialog object exists.
        super(parent, modal);
        
        if (core == null) {
            throw new NullPointerException("core");
        }
        
        if (module == null) {
            throw new NullPointerException("module");
        }
        
        if (cmapSettings == null) {
            throw new NullPointerException("cmapSettings");
        }
        
        // Initialize the I18N object for providing internationalized strings
        _i18n = new I18N("nlk.soup.client.gui.encodings.SoupJoinCmapDialog");
        
        // The title comes from the I18N bundle, so _i18n has to be set on the line above before
        // any getString call.
        setTitle(_i18n.getString("dialogTitle"));
        
        _parent = parent;
        _core = core;
        _module = module;
        _cmapSettings = cmapSettings;
        
        // Set return type
        _returnType = CANCEL_SELECTED;
        
        // Initialize some components
        initComponents();
    }
    
    /**
     * Shows this modal dialog, returns user's selection.
     *
     * @return The user's selection.
     */
    public int showDlg() {
        // Make the dialog a decent size
        setSize(DEFAULT_DIALOG_WIDTH, DEFAULT_DIALOG_HEIGHT);

        // Center the dialog on its parent
        centerOnCoreWnd();

        // Show the dialog
        setVisible(true);

        // Return saved return type
        return _returnType;
    }

    ///////////////////////////////////////////////////////////////////////////
    //                           SoupResultListener methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Sets the description label to say that soups are now being searched
     * for in the background, and then starts the progress bar.
     */
    @Override
    public void startSearchingForSoupsProgressBar() {
        _soupsTableDescriptionLabel.setText(_i18n.getString("searchingForSoupsDescription"));
        _searchingForSoupsProgressBar.setIndeterminate(true);
    }

    /**
     * Sets the description label to notify the user that the search for soups
     * has completed, and then stops the progress bar.  Then adds the current
     * soup search results to the table.
     */
    @Override
    public void stopSearchingForSoupsProgressBar() {
        // Called when the search ends; buffered results reach the table only here, so anything
        // passed to addResult after this call stays in the buffer and is never shown.
        _soupsTableDescriptionLabel.setText(_i18n.getString("soupsFoundDescription"));
        _searchingForSoupsProgressBar.setIndeterminate(false);

        // Add the current buffered results
        if (!_bufferedResults.isEmpty()) {
            // Sort them using our search result sorter
            Collections.sort(_bufferedResults, new SearchResultComparator());

            // The buffer is never cleared, so a second stop call adds the same results again; the
            // model's contains check is what keeps rows from being duplicated.
            for (int i=0;i<_bufferedResults.size();i++) {
                // Every element is a ResourceSearchResult because addResult(SearchResult) buffers
                // only that type, so the cast below cannot fail.
                SearchResult searchResult = (SearchResult)_bufferedResults.elementAt(i);
                _soupsTableModel.addSoupResult((ResourceSearchResult)searchResult);
            }
        }
    }

    /**
     * Buffers a vector of SearchResults for adding to the table.
     *
     * @param results A vector of SearchResults.
     */
    @Override
    public void addResult(Vector results) {
        // Iterate through each result, calling the single addResult() method for each one
        for (int i=0;i<results.size();i++) {
            // Each element must be a SearchResult or this cast throws ClassCastException; a null
            // vector throws NullPointerException before the loop runs.
            addResult((SearchResult)results.elementAt(i));
        }
    }
    
    /**
     * Buffers a single SearchResult for adding to the table.
     *
     * @param sr A SearchResult.
     */ 
    @Override
    public void addResult(SearchResult sr) {
        // Only process soup search results
        if (sr instanceof ResourceSearchResult) {
            // The description label is already set to say that soups are being
            // searched for.  Just add this result.
            _bufferedResults.add(sr);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //                      Private methods for the panels
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Helper method for creating the dialog's GUI components.
     */
    private void initComponents() {
        // The top panel creates the table, text fields and progress bar that the listener methods
        // later use, so initComponents must run before any search result arrives.
        JPanel selectSoupPanel = createTopPanel();
        JPanel bottomPanel = createBottomPanel();

        // Create the panel holding the top and bottom panels
        JPanel componentPanel = new JPanel(new GridBagLayout());

        // The top panel gets all the vertical weight (1.0) so it absorbs resizing, while the
        // bottom row keeps weight 0.0 and its natural height.
        componentPanel.add(selectSoupPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(13, 13, 6, 13), 0, 0));
        componentPanel.add(bottomPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(7, 13, 13, 13), 0, 0));

        // Add componentPanel to the content pane to complete creation of the GUI components
        getContentPane().add(componentPanel);
    }
    
    /**
     * Creates the top panel for this dialog.  This panel contains the
     * list of available soups to join, the user information, and the password.
     *
     * @return The top panel.
     */
    private JPanel createTopPanel() {
        // Column 0 holds the labels, columns 1 and 2 hold the fields; the table and most fields
        // span both field columns, except the selected-soup row, which splits them between the
        // text field and the Browse button.
        JPanel topPanel = new JPanel(new GridBagLayout());

        // A leading "*" marks a required field, matching the requiredFieldsLabel shown in the
        // bottom panel.
        JLabel selectSoupLabel = new JLabel("*" + _i18n.getString("selectSoupLabel") + ":");
        selectSoupLabel.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);

        JPanel soupsTablePanel = createSoupsTablePanel();

        JLabel selectedSoupLabel = new JLabel(_i18n.getString("selectedSoupLabel") + ":");
        selectedSoupLabel.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);

        _selectedSoupTextField = new JTextField();
        _selectedSoupTextField.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);
        // Read only because the selection may come only from the table or the Browse dialog, which
        // also set _selectedSoupLocationInfo; typing here would not update it.
        _selectedSoupTextField.setEditable(false);
        
        JButton selectSoupButton = new JButton(_i18n.getString("browseButton") + "...");
        selectSoupButton.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);
        selectSoupButton.addActionListener(new ActionListener() {
           @Override
           public void actionPerformed(ActionEvent e) {
               handleBrowseButtonAction();
           }
        });

        // The user name, account and password fields start out filled from the saved user
        // settings.
        UserInfo ui = UserInfo.getUserInfo(_cmapSettings);

        JLabel usernameLabel = new JLabel(_i18n.getString("usernameLabel") + ":");
        usernameLabel.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);

        _usernameTextField = new JTextField(ui.getName());
        _usernameTextField.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);

        JLabel usernameDescriptionLabel = new JLabel(_i18n.getString("usernameDescriptionLabel"));
        usernameDescriptionLabel.setFont(nlk.soup.utils.SoupUtils.SMALL_FONT);

        JLabel useridLabel = new JLabel("*" + _i18n.getString("useridLabel") + ":");
        useridLabel.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);

        _useridTextField = new JTextField(ui.getAccount());
        _useridTextField.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);

        JLabel useridDescriptionLabel = new JLabel(_i18n.getString("useridDescriptionLabel"));
        useridDescriptionLabel.setFont(nlk.soup.utils.SoupUtils.SMALL_FONT);

        // The width of 1000 is wider than the dialog, so under HORIZONTAL fill the password fields
        // take the column width instead of a collapsed minimum.
        Dimension dim = new Dimension(1000, 20);

        JLabel passwordLabel = new JLabel("*" + _i18n.getString("passwordLabel") + ":");
        passwordLabel.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);

        _passwordTextField = new JPasswordField(ui.getPassword());
        _passwordTextField.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);
        _passwordTextField.setPreferredSize(dim);
        _passwordTextField.setMinimumSize(dim);

        JLabel confirmPasswordLabel = new JLabel("*" + _i18n.getString("confirmPasswordLabel") + ":");
        confirmPasswordLabel.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);

        // Seeded with the same saved password, so a stored password passes the match check without
        // retyping.
        _confirmPasswordTextField = new JPasswordField(ui.getPassword());
        _confirmPasswordTextField.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);
        _confirmPasswordTextField.setPreferredSize(dim);
        _confirmPasswordTextField.setMinimumSize(dim);
        
        // Layout the top panel

        topPanel.add(selectSoupLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 11), 0, 0));
        topPanel.add(soupsTablePanel, new GridBagConstraints(1, 0, 2, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 13, 0), 0, 0));
        topPanel.add(selectedSoupLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 13, 11), 0, 0));
        topPanel.add(_selectedSoupTextField, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 13, 11), 0, 0));
        topPanel.add(selectSoupButton, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 13, 0), 0, 0));
        topPanel.add(usernameLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 2, 11), 0, 0));
        topPanel.add(_usernameTextField, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 2, 0), 0, 0));
        topPanel.add(usernameDescriptionLabel, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 11, 0), 0, 0));
        topPanel.add(useridLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 2, 11), 0, 0));
        topPanel.add(_useridTextField, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 2, 0), 0, 0));
        topPanel.add(useridDescriptionLabel, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 11, 0), 0, 0));
        topPanel.add(passwordLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 11, 11), 0, 0));
        topPanel.add(_passwordTextField, new GridBagConstraints(1, 6, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 11, 0), 0, 0));
        topPanel.add(confirmPasswordLabel, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 11), 0, 0));
        topPanel.add(_confirmPasswordTextField, new GridBagConstraints(1, 7, 2, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        
        return topPanel;
    }
    
    /**
     * Creates a panel containing the table of soups as well as a description
     * and progress bar which will indicate whether we are searching for soups
     * initially.
     *
     * @return The soups table panel.
     */
    private JPanel createSoupsTablePanel() {
        // Remove the focus border around table cells
        UIManager.put("Table.focusCellHighlightBorder",
            new EmptyBorder(1, 1, 1, 1));

        // Create vector for column names
        java.util.Vector columnNames = new java.util.Vector();
        columnNames.add(_i18n.getString("soupNameColumnHeading"));
        columnNames.add(_i18n.getString("locationColumnHeading"));

        // Create our custom table model
        _soupsTableModel = new SoupsTableModel(columnNames);

        TableSorter ts = new TableSorter(_soupsTableModel);

        // Create table and add the model
        _soupsTable = new JTable(ts);
        
        // Linking the sorter to the header lets header clicks change the sort order; after that,
        // view rows no longer equal model rows.
        ts.setTableHeader(_soupsTable.getTableHeader());
        
        // Set default things
        _soupsTable.clearSelection();
        _soupsTable.getTableHeader().setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);
        _soupsTable.getTableHeader().setReorderingAllowed(false);

        // Set better preferred and minimum size for header
        _soupsTable.getTableHeader().setPreferredSize(new Dimension(0, 20));
        // A preferred width of 0 leaves the width to the table, fixing only the 20 pixel header
        // height.
        _soupsTable.getTableHeader().setMinimumSize(new Dimension(0, 20));

        // Set the table to only allow one selection at a time
        _soupsTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        _soupsTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Make sure listSelectionChanged isn't being called with the list
                // being adjusted before accepting the final selection
                if (!e.getValueIsAdjusting()) {
                    // This is a row index in the sorted view, not in the model.
                    int selectedRow = _soupsTable.getSelectedRow();
                            
                    // Deselecting, for example after a Browse selection clears the table, keeps
                    // the earlier _selectedSoupLocationInfo instead of resetting it.
                    if (selectedRow == -1) {
                        // Must not have a selection
                        return;
                    }
                    
                    // gets the current model row.. 
                    int modelRow = ((TableSorter)_soupsTable.getModel()).modelIndex(selectedRow);
                    
                    // Get ResourceSearchResult from table model
                    ResourceSearchResult rsr = (ResourceSearchResult) 
                        _soupsTableModel.getValueAtRow(modelRow);
                    
                    // Normalize the serverId by replacing a leading "S-" or "Sa" with "S:"
                    String sid = rsr.getSid();
                    // Only the first two characters change; for example "S-abc" and "Saabc" both
                    // become "S:abc", and other ids are left as they are.
                    if (sid.startsWith("S-") || sid.startsWith("Sa")) {
                        sid = "S:" + sid.substring(2);
                    }
                    
                    // ObjectId is built from the normalized sid, so this id format must stay in
                    // step with the prefix rewrite above.
                    ObjectId serverId = new ObjectId(sid);
                    ObjectId folderId = new ObjectId(rsr.getPid());
                    ObjectId soupResId = new ObjectId(rsr.getRid());
                    
                    // Build the location information of the selected soup
                    SoupLocationInfo sli = new SoupLocationInfo(serverId, folderId, soupResId);
                    
                    // Remember the selection and show it
                    _selectedSoupLocationInfo = sli;
                    // The text shows the name and server in brackets, the same format the Browse
                    // path produces.
                    _selectedSoupTextField.setText(rsr.getName() + " [" + rsr.getServer() + "]");
                }
            }
        });

        // The white viewport background fills the empty area below the rows so it matches the
        // table.
        JScrollPane soupsScrollPanel = new JScrollPane(_soupsTable);
        soupsScrollPanel.getViewport().setBackground(Color.white);

        // Create the progress bar and description label
        _searchingForSoupsProgressBar = new JProgressBar();
        _soupsTableDescriptionLabel = new JLabel();
        _soupsTableDescriptionLabel.setFont(nlk.soup.utils.SoupUtils.SMALL_FONT);

        // Put the components together in a panel
        JPanel soupsTablePanel = new JPanel(new GridBagLayout());
        soupsTablePanel.add(soupsScrollPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        soupsTablePanel.add(_searchingForSoupsProgressBar, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 2, 0), 0, 0));
        soupsTablePanel.add(_soupsTableDescriptionLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        return soupsTablePanel;
    }

    /**
     * Create panel for the bottom of the dialog, containing Join and Cancel
     * buttons.
     *
     * @return The bottom panel to add to the dialog.
     */
    private JPanel createBottomPanel() {
        // The footnote for every label that starts with "*".
        JLabel requiredLabel = new JLabel("*" + _i18n.getString("requiredFieldsLabel"));
        requiredLabel.setFont(nlk.soup.utils.SoupUtils.SMALL_FONT);

        JButton joinButton = new JButton(_i18n.getString("joinButton"));
        joinButton.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);
        joinButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleJoinButtonAction();
            }
        });

        JButton cancelButton = new JButton(_i18n.getString("cancelButton"));
        cancelButton.setFont(nlk.soup.utils.SoupUtils.LARGE_FONT);
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Set our return to Cancel
                _returnType = CANCEL_SELECTED;
                
                // Dispose of the dialog
                dispose();
            }
        });

        // Put the buttons together so they are not widely separated
        JPanel buttonPanel = new JPanel(new BorderLayout());
        // BorderLayout keeps the buttons next to each other, 11 pixels apart, instead of letting
        // the grid spread them across the row.
        buttonPanel.add(joinButton, BorderLayout.WEST);
        buttonPanel.add(Box.createHorizontalStrut(11), BorderLayout.CENTER);
        buttonPanel.add(cancelButton, BorderLayout.EAST);

        // Layout the bottom panel
        JPanel bottomPanel = new JPanel(new GridBagLayout());
        bottomPanel.add(requiredLabel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Grid column 2 with column 1 empty; both cells have weight 1.0, so the label stays left
        // and the buttons right.
        bottomPanel.add(buttonPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        
        return bottomPanel;
    }
    
    /**
     * Handles the event of a user clicking the browse button.  The map
     * selection browser dialog is opened and used to select a soup.
     */
    private void handleBrowseButtonAction() {
        // The 6 and TopEntry.MY_PLACES are passed straight to OpenDialog and their meaning is set there.
        FolderFetcher ff =  new FolderFetcher(_core, _module);
        
        // Prompt the user for a resource to open.
        OpenDialog open = new OpenDialog(ff, 
                6, false, getParentWnd(),
                new TopEntry(TopEntry.MY_PLACES));
        
        // The dialog is centered before showDlg, which blocks until the user picks or cancels.
        open.centerOnCoreWnd();
        
        // Open the dialog, and wait for the user to choose (or cancel).
        if(open.showDlg() == OpenDialog.OK_SELECTED) {
            // Clear selection
            _soupsTable.clearSelection();
            
            // Get the information about the selected soup
            ResourceInfo ri = open.getSelectedItem();
            
            // Store the location information for later obtaining
            _selectedSoupLocationInfo = new SoupLocationInfo(ri.getCachedServerId(),
                    ri.getCachedProjectId(), ri.getResourceId());

            // Get the name of the server
            ServerInfo si = ServerList.getServerList().getServerInfo(ri.getCachedServerId());
            // This throws NullPointerException if the server list has no entry for the cached
            // server id.
            String serverName = si.getServerName();
            
            // Append the server name in brackets to the resource name
            _selectedSoupTextField.setText(ri.getResourceName() + " [" + serverName + "]");
        }
    }
    
    /**
     * Handles the event of a user clicking the join button. This
     * consists of checking all the fields for validity.  If all required
     * fields are filled in, we close the dialog, and tell the source of the
     * event what happened.
     */
    private void handleJoinButtonAction() {
        // Get passwords
        String pwd1 = new String(_passwordTextField.getPassword());
        // Both fields are read up front, before validation; new String never returns null, so the
        // null checks below can never be true.
        String pwd2 = new String(_confirmPasswordTextField.getPassword());
        
        // The checks run in a fixed order and the first failure shows its message and leaves the
        // dialog open with all input kept.
        if (_selectedSoupLocationInfo == null) {
            // User must select a soup
            JOptionPane.showMessageDialog(this, 
                    _i18n.getString("selectSoupErrorMessage"),
                    _i18n.getString("joinErrorMessageTitle"), 
                    JOptionPane.INFORMATION_MESSAGE);
            
            return;
        }
        
        // Only an empty user id is rejected here; a user id made of spaces passes on to the
        // account check below.
        if (_useridTextField.getText() == null || _useridTextField.getText().equals("")) {
            // User id must be entered
            JOptionPane.showMessageDialog(this, 
                    _i18n.getString("enterUseridErrorMessage"),
                    _i18n.getString("joinErrorMessageTitle"), 
                    JOptionPane.INFORMATION_MESSAGE);
            
            return;
        }
        
        // The account format rule lives in BusinessCardPanel, so this dialog accepts the same user
        // ids as that panel does.
        if (!BusinessCardPanel.isAccountValid(_useridTextField.getText())) {
            // User id is not a valid account
            JOptionPane.showMessageDialog(this, 
                    _i18n.getString("invalidUseridErrorMessage"),
                    _i18n.getString("joinErrorMessageTitle"), 
                    JOptionPane.INFORMATION_MESSAGE);
            
            return;
        }
        
        // An empty password is rejected before the two are compared, so two empty fields never
        // count as a match.
        if (pwd1 == null || pwd1.equals("") || pwd2 == null || pwd2.equals("")) {
            // Both passwords must be entered
            JOptionPane.showMessageDialog(this, 
                    _i18n.getString("enterPasswordErrorMessage"),
                    _i18n.getString("joinErrorMessageTitle"), 
                    JOptionPane.INFORMATION_MESSAGE);
            
            return;
        }
        
        // The check is exact and case sensitive, with no trimming.
        if (!pwd1.equals(pwd2)) {
            // Passwords do not match
            JOptionPane.showMessageDialog(this, 
                    _i18n.getString("passwordsDoNotMatchErrorMessage"),
                    _i18n.getString("joinErrorMessageTitle"), 
                    JOptionPane.INFORMATION_MESSAGE);
            
            // Only when every check passes is JOIN_SELECTED set, so callers may rely on the
            // getters after that result.
            return;
        }
        
        // Necessary data all entered properly
        
        // Set return type
        _returnType = JOIN_SELECTED;
        
        // Close the dialog
        dispose();
    }
    
    /**
     * Gets the SoupUser object built from the information entered
     * into the dialog.  This will contain the specified SoupUserPublicInfo
     * as well as the entered password.
     *
     * @return The SoupUser object.
     */
    public SoupUser getSoupUser() {
        // Obtain the publicly-known global CMapTools ID
        UserInfo ui = UserInfo.getUserInfo(_cmapSettings);

        // Create the public user information object
        SoupUserPublicInfo supi = new SoupUserPublicInfo(_useridTextField.getText(),
                _usernameTextField.getText(), ui.getAccount());

        // Get the password that was entered
        String password = new String(_passwordTextField.getPassword());

        // Create SoupUser
        SoupUser user = new SoupUser(supi, password);
	
        // The user name and user id come from the fields, but the third value is the account from
        // the saved settings, not the typed user id; the confirmation field is not used.
        return user;
    }
    
    /**
     * Gets the SoupLocationInfo about the selected soup that was
     * entered into the dialog.
     *
     * @return The SoupLocationInfo.
     */
    public SoupLocationInfo getSoupLocationInfo() {
        // May be null if the dialog was cancelled without a soup chosen; after JOIN_SELECTED it is
        // never null.
        return _selectedSoupLocationInfo;
    }

    // Vector for buffering results while the searching for soups progress bar runs
    private java.util.Vector _bufferedResults = new java.util.Vector();

    // Table and table model for soups list
    private javax.swing.JTable _soupsTable;
    /**
     * This is the unsorted model; table rows must be mapped through the TableSorter before they
     * index it.
     */
    private SoupsTableModel _soupsTableModel;

    // Progress bar and description label about finding soups initially
    private javax.swing.JProgressBar _searchingForSoupsProgressBar;
    private javax.swing.JLabel _soupsTableDescriptionLabel;

    // Text field displaying the selected soup
    private javax.swing.JTextField _selectedSoupTextField;

    // User information
    private javax.swing.JTextField _usernameTextField;
    private javax.swing.JTextField _useridTextField;
    private javax.swing.JPasswordField _passwordTextField;
    private javax.swing.JPasswordField _confirmPasswordTextField;

    // Selected soup information
    private SoupLocationInfo _selectedSoupLocationInfo;

    // Internationalization object
    private I18N _i18n;
    
    // Global Core reference
    private Core _core;
    
    // The Module reference
    private core.base.Module _module;
    
    // CMapSettings for obtaining user information
    private CMapSettings _cmapSettings;

    // Type of dialog return
    private int _returnType;
    
    /**
     * These values are the possible results of showDlg(); callers compare against them.
     */
    public static final int JOIN_SELECTED = 0;
    public static final int CANCEL_SELECTED = 1;
    
    // Constants for size information
    private static final int DEFAULT_DIALOG_WIDTH = 500;
    /**
     * The default size set by showDlg() each time the dialog is shown.
     */
    private static final int DEFAULT_DIALOG_HEIGHT = 449;
}
