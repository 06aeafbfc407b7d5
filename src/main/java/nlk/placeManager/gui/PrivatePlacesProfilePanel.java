/*
 * Edits the user's private places and servers in four tabs, one per place type ("cmapV3",
 * "wordnetService", "indexer", "wsServerCXL"), each tab backed by its own PlacesTable.
 * initializeValues fills the tables from PlaceManagerMod's list, and okSelected gathers every row
 * back into one list, hands it to the module, saves the server cache and clears the tables. Add
 * and Edit run on background threads: a ServerDialog collects host and ports, a PlaceInfo is
 * built, and a CheckPlaceThread tests it behind a modal progress dialog. On success, acceptPlace
 * puts the place into the table of the currently selected tab. The static nested classes read the
 * static _pmm and _i18n, so a panel must have been constructed before they are used.
 */
package nlk.placeManager.gui;

import core.base.CoreDialog;
import core.base.Module;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.cmapSrvLoc.ServerInfo;
import nlk.placeManager.PlaceInfo;
import nlk.placeManager.PlaceManagerMod;
import nlk.profile.ProfilePanel;
import nlk.util.CMapSettings;
import nlk.util.GeneralUtils;

public class PrivatePlacesProfilePanel extends ProfilePanel {
    /**
     * Static and overwritten by every constructor call, so the static validator and check threads
     * always use the module of the most recently built panel.
     */
    private static PlaceManagerMod _pmm;
    private SettingsProfilePanel _spp;
    private CoreDialog _parentCoreDlg;

    private JTabbedPane _tabPane;
    private JButton _addBtn;
    private JButton _removeBtn;
    private JButton _editBtn;
    private JButton _propertiesBtn;

    /**
     * Also static and replaced on each construction, because the static nested classes build their
     * dialog titles and messages from it.
     */
    protected static I18N _i18n;
    protected PlacesTable _placesTbl;
    protected PlacesTable _wordnetTbl;
    protected PlacesTable _indexerTbl;
    protected PlacesTable _websearchTbl;

    /**
     * Action commands set on the buttons in initComponents and matched by MyActionListener to pick
     * doAdd, doEdit or doRemove.
     */
    private final static String ADD_ACTION        = "add";
    private final static String EDIT_ACTION       = "edit";
    private final static String REMOVE_ACTION     = "remove";
    private final static String PROPERTIES_ACTION = "properties";

    /**
     * AddPlaceThread presets one of these in the ServerDialog by place type; DEFAULT_PORT is also
     * its fallback when the type matches none of the four.
     */
    public final static int DEFAULT_PORT          = 4447; // for cmaps
    public final static int DEFAULT_WORDNET_PORT  = 5000; // for wordnet server
    public final static int DEFAULT_INDEXER_PORT  = 31099; // for indexers
    public final static int DEFAULT_WEBSEARCH_PORT  = 4999; // for web search
    /**
     * Every new place starts with web server port 80, whatever its type.
     */
    public final static int DEFAULT_WS_PORT       = 80;  // web server port

    /**
     * A null SettingsProfilePanel makes checkAndApplyChanges return true at once, so Add and Edit
     * never compare scope or SSL settings.
     */
    public PrivatePlacesProfilePanel(Module module, CMapSettings cmapSettings) {
        this(module, cmapSettings, null);
    }

    public PrivatePlacesProfilePanel(Module module, CMapSettings cmapSettings,
                                     SettingsProfilePanel spp) {

        // The check runs before any field is set, so a wrong module type leaves the shared static
        // _pmm unchanged.
        if (!(module instanceof PlaceManagerMod)) {
            throw new IllegalArgumentException("module must be an instance of PlaceManagerMod");
        }
        _pmm = (PlaceManagerMod) module;
        _spp = spp;
      // Load the localized labels appearing in the GUI
        _i18n = new I18N("nlk.placeManager.encodings.PlacesProfilePanel");

        setLayout(new GridBagLayout());
        setBorder(new EmptyBorder(new Insets(0, 13, 0, 13)));

        // Runs after _pmm and _i18n are set, because the tables are built with the module and
        // every label comes from _i18n.
        initComponents();
    }

    /**
     * Edit, Remove and Properties start disabled because the tables are about to be cleared and no
     * row will be selected.
     */
    public void initializeValues(CoreDialog parent) {
        // Owner for the remove confirmation and the edit dialog, and passed on to add threads; it
        // stays null until this method runs.
        _parentCoreDlg = parent;

        _removeBtn.setEnabled(false);
        _editBtn.setEnabled(false);
        _propertiesBtn.setEnabled(false);

        _placesTbl.clear();
        _wordnetTbl.clear();
        _indexerTbl.clear();
        _websearchTbl.clear();

        // Types are matched exactly against the four strings. A PlaceInfo of any other type lands
        // in no table and is therefore absent from the list okSelected passes to the module.
        Enumeration e = _pmm.getPlaceInfoList().elements();
        while (e.hasMoreElements()) {
            PlaceInfo pi = (PlaceInfo) e.nextElement();
            if (pi.getPlaceType().equals("cmapV3"))   _placesTbl.addRow(pi);
            if (pi.getPlaceType().equals("wordnetService"))  _wordnetTbl.addRow(pi);
            if (pi.getPlaceType().equals("indexer")) _indexerTbl.addRow(pi);
            if (pi.getPlaceType().equals("wsServerCXL")) _websearchTbl.addRow(pi);
        }
    }

    /**
     * Rebuilds the full list in tab order (cmap, wordnet, indexer, web search), so edits,
     * additions and removals made in any tab are sent in one call. Any exception is printed and
     * swallowed, and the method always returns null.
     */
    public ModuleEvt okSelected(CoreDialog parent) throws Exception {
        try {
        // Update the list with new (and unchanged) values
          Vector newList = new Vector();
          for (int i = 0; i < _placesTbl.getRowCount(); i++) {
              newList.add(_placesTbl.getRowValue(i));
          }
          for (int i = 0; i < _wordnetTbl.getRowCount(); i++) {
              newList.add(_wordnetTbl.getRowValue(i));
          }
          for (int i = 0; i < _indexerTbl.getRowCount(); i++) {
              newList.add(_indexerTbl.getRowValue(i));
          }
          for (int i = 0; i < _websearchTbl.getRowCount(); i++) {
              newList.add(_websearchTbl.getRowValue(i));
          }
          _pmm.updatePlaceInfoList(newList);
          // the user's places are kept with the profile as it is saved, not only at a clean exit
          nlk.serverManager.ServerManager.getInstance().saveCache();
          // Clearing only happens after a successful update and save; if either throws, the catch
          // skips it and the rows stay in the tables.
          _placesTbl.clear();
          _wordnetTbl.clear();
          _indexerTbl.clear();
          _websearchTbl.clear();
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
        return null;
    }

    /**
     * Builds a description, four tables that each get their own selection model and listener, the
     * buttons, and a three-row layout of description, tabs and button bar.
     */
    private void initComponents() {

        //Component spec - description
        JTextArea description = new JTextArea(_i18n.getString("description"));
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setBackground(getBackground());
        description.setFocusable(false);
        description.setFont(GeneralUtils.FONT_TAHOMA_11);

        // Add scrollpane/tablepanel for Places
        DefaultListSelectionModel sm = new DefaultListSelectionModel();
        sm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sm.addListSelectionListener(new MyListSelectionListener());

        _placesTbl = new PlacesTable(_pmm, "cmapV3", _i18n.getString("nameTblClm"));
        _placesTbl.setIntercellSpacing(new Dimension(0, 0));
        _placesTbl.setSelectionModel(sm);

        JScrollPane sPanePlaces = new JScrollPane(_placesTbl);
        sPanePlaces.getViewport().setBackground(Color.white);
        sPanePlaces.setBorder(new EtchedBorder());
        // Keeps the viewport's preferred width but fixes its preferred height at 125 pixels, so
        // the tab pane does not size itself to the row count.
        sPanePlaces.getViewport().setPreferredSize(new Dimension(sPanePlaces.getViewport().
                                                                 getPreferredSize().width, 125));

        // Add scrollpane/tablepanel for Wordnet
        sm = new DefaultListSelectionModel();
        sm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sm.addListSelectionListener(new MyListSelectionListener());

        _wordnetTbl = new PlacesTable(_pmm, "wordnetService", _i18n.getString("wordnetNameTblClm"));
        _wordnetTbl.setIntercellSpacing(new Dimension(0, 0));
        _wordnetTbl.setSelectionModel(sm);

        JScrollPane sPaneWordnet = new JScrollPane(_wordnetTbl);
        sPaneWordnet.getViewport().setBackground(Color.white);
        sPaneWordnet.setBorder(new EtchedBorder());
        sPaneWordnet.getViewport().setPreferredSize(new Dimension(sPaneWordnet.getViewport().
                                                                  getPreferredSize().width, 125));

        // Add scrollpane/tablepanel for Indexer
        sm = new DefaultListSelectionModel();
        sm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sm.addListSelectionListener(new MyListSelectionListener());

        _indexerTbl = new PlacesTable(_pmm, "indexer", _i18n.getString("indexerNameTblClm"));
        _indexerTbl.setIntercellSpacing(new Dimension(0, 0));
        _indexerTbl.setSelectionModel(sm);

        JScrollPane sPaneIndexer = new JScrollPane(_indexerTbl);
        sPaneIndexer.getViewport().setBackground(Color.white);
        sPaneIndexer.setBorder(new EtchedBorder());
        sPaneIndexer.getViewport().setPreferredSize(new Dimension(sPaneIndexer.getViewport().
                                                                  getPreferredSize().width, 125));
        // Add scrollpane/tablepanel for Websearch
        sm = new DefaultListSelectionModel();
        sm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sm.addListSelectionListener(new MyListSelectionListener());

        _websearchTbl = new PlacesTable(_pmm, "wsServerCXL", _i18n.getString("websearchNameTblClm"));
        _websearchTbl.setIntercellSpacing(new Dimension(0, 0));
        _websearchTbl.setSelectionModel(sm);

        JScrollPane sPaneWebsearch = new JScrollPane(_websearchTbl);
        sPaneWebsearch.getViewport().setBackground(Color.white);
        sPaneWebsearch.setBorder(new EtchedBorder());
        sPaneWebsearch.getViewport().setPreferredSize(new Dimension(sPaneWebsearch.getViewport().
                                                                    getPreferredSize().width, 125));

        // getSelectedPlaceType reads the type from the PlacesTable inside the selected tab's
        // JScrollPane, so each tab component must stay a scroll pane whose view is one of these
        // tables.
        _tabPane = new JTabbedPane();
        _tabPane.add(_i18n.getString("placesTabTitle"), sPanePlaces);
        _tabPane.add(_i18n.getString("wordnetTabTitle"), sPaneWordnet);
        _tabPane.add(_i18n.getString("indexerTabTitle"), sPaneIndexer);
        _tabPane.add(_i18n.getString("websearchTabTitle"), sPaneWebsearch);

        //Buttons
        MyActionListener aListener = new MyActionListener();

        _addBtn = new JButton(_i18n.getString("addBtn"));
        _addBtn.setMargin(new Insets(_addBtn.getMargin().top, 14, _addBtn.getMargin().bottom, 14));
        _addBtn.setActionCommand(ADD_ACTION);
        _addBtn.addActionListener(aListener);

        _editBtn = new JButton(_i18n.getString("editBtn"));
        _editBtn.setMargin(new Insets(_editBtn.getMargin().top, 14, _editBtn.getMargin().bottom, 14));
        _editBtn.setEnabled(false);
        _editBtn.setActionCommand(EDIT_ACTION);
        _editBtn.addActionListener(aListener);

        _removeBtn = new JButton(_i18n.getString("removeBtn"));
        _removeBtn.setMargin(new Insets(_removeBtn.getMargin().top, 14, _removeBtn.getMargin().bottom, 14));
        _removeBtn.setEnabled(false);
        _removeBtn.setActionCommand(REMOVE_ACTION);
        _removeBtn.addActionListener(aListener);

        _propertiesBtn = new JButton(_i18n.getString("propertiesBtn"));
        _propertiesBtn.setMargin(new Insets(_propertiesBtn.getMargin().top, 14, _propertiesBtn.getMargin().bottom, 14));
        _propertiesBtn.setEnabled(false);
        _propertiesBtn.setActionCommand(PROPERTIES_ACTION);
        _propertiesBtn.addActionListener(aListener);

        // Add, Edit and Remove sit in one row at gridx 0, 1 and 2, with an 11-pixel gap before the
        // second and third.
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel btnPanel = new JPanel(new GridBagLayout());
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(0, 0, 0, 0);
        btnPanel.add(_addBtn, gbc);
        gbc.gridx = 1;
        gbc.insets = new Insets(0, 11, 0, 0);
        btnPanel.add(_editBtn, gbc);
        gbc.gridx = 2;
        gbc.insets = new Insets(0, 11, 0, 0);
        btnPanel.add(_removeBtn, gbc);

        // Fresh constraints for the main column: row 0 takes no extra height, row 1 (the tabs)
        // takes all extra space, and row 2 keeps the button bar at its natural size, anchored
        // south.
        gbc = new GridBagConstraints();

        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.insets = new Insets(0, 0, 0, 0);
        add(description, gbc);

        gbc.gridy = 1;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(10, 0, 0, 0);
        add(_tabPane, gbc);

        gbc.anchor = GridBagConstraints.SOUTH;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(13, 0, 0, 0);
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.gridx = 0;
        gbc.gridy = 2;
        add(btnPanel, gbc);

        // Switching tabs enables Edit and Remove whenever the new tab's table has a selected row;
        // unlike MyListSelectionListener, it does not look at isPrivate.
        _tabPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                PlacesTable table = getSelectedTable();
                boolean enabled = table.getSelectedRow() >= 0;
                _editBtn.setEnabled(enabled);
                _removeBtn.setEnabled(enabled);
            }
        });
    }
    //end initComponents

    private void doAdd() {
      // If user made changes to profile, they should accept/apply changes
      //   before any checking of the server is done.
        if (checkAndApplyChanges()) {
            // The type is fixed from the current tab at click time, but
            // MyAddPlaceThread.acceptPlace adds the result to whichever tab is selected when the
            // check succeeds.
            String placeType = getSelectedPlaceType();
            // The dialog loop and the blocking server check run off the event thread that
            // delivered this click.
            Thread t = new MyAddPlaceThread(placeType);
            t.start();
        }
    }

    private void doEdit() {
      // If user made changes to profile, they should accept/apply changes
      //   before any checking of the server is done.
        if (checkAndApplyChanges()) {
            String placeType = getSelectedPlaceType();
            // EditPlaceThread reads the selected row itself when it runs, not here.
            Thread t = new EditPlaceThread(placeType);
            t.start();
        }
    }

    /**
     * The title follows the selected place's type (empty for an unknown type). The options are yes
     * and no, with no as the default, and only the first option (index 0) deletes the selected row
     * of the current tab.
     */
    private void doRemove() {
        PlaceInfo pi = getSelectedPlaceInfo();
        String placeType = pi.getPlaceType();
        String title = "";
        if (placeType.equals("cmapV3"))    title = _i18n.getString("remWrngTitle");
        if (placeType.equals("wordnetService")) title = _i18n.getString("wordnetRemWrngTitle");
        if (placeType.equals("indexer")) title = _i18n.getString("indexerRemWrngTitle");
        if (placeType.equals("wsServerCXL")) title = _i18n.getString("websearchRemWrngTitle");
        String options[] = {_i18n.getString("yesOpt"), _i18n.getString("noOpt")};
        CoreOptionPane pane = new CoreOptionPane(title,
                                                 _i18n.getString("removeMsg", new String[]{pi.getPlaceName()}),
                                                 _parentCoreDlg, options, options[1]);
        if (pane.showMessage() == 0) {
            getSelectedTable().deleteSelectedRow();
        }
        _addBtn.requestFocus(); // selectedRow is no longer valid
    }

    /**
     * Only three error codes have a message. Any other code, PLACE_IS_OK included, shows no dialog
     * and just writes a line to the console. The method is static so that the static
     * PlaceValidator can call it.
     */
    private final static void showCheckPlaceErrorMessage(String title, int errorCode, Component parent) {
        String msg = null;
        if (errorCode == PlaceManagerMod.INVALID_CONN_MODE) {
            msg = _i18n.getString("invalidConnModeMsg");
        }
        if (errorCode == PlaceManagerMod.INVALID_SCOPE) {
          msg = _i18n.getString("invalidScopeMsg", new String[] {_pmm.getScope()} );
        }
        if (errorCode == PlaceManagerMod.PLACE_IS_UNREACHABLE) {
            msg = _i18n.getString("invalidPlaceIsDownMsg");
        }
        if (msg != null)
             CoreOptionPane.showMessageDialog(parent, msg, title, JOptionPane.WARNING_MESSAGE);
         else
             System.out.println("Nothing to show.");
     }

    /**
     * Checks whether the settings have changed (scope or secure mode).
     * If changed, prompts the user whether or not to apply the changes.
     * If the user wishes to apply changes, it executes the thread immediately
     * and returns true (i.e., allow the "Add..." or "Edit..." button to
     * execute its thread.) If the user opts not to apply changes, it
     * returns false. If no changes have been made, it will immediately
     * return true.
     */
     private boolean checkAndApplyChanges() {
        if (_spp == null) return true; // changes not necessary

        boolean doApply = false;

        // XOR is true only when the two flags differ; for example, SSL-only on in the settings
        // panel but secure mode off in the module gives true ^ false = true, so the user is
        // prompted.
        if (!_spp.getScope().equals(_pmm.getScope())) doApply = true;
        if (_spp.getSSLOnly() ^ _pmm.getSecureMode()) doApply = true;
        if (doApply) {
            // On Yes, the changes are applied on a separate thread and true is returned at once,
            // so the add or edit thread starts while applyChanges and the table reload may still
            // be running. Any other answer returns false and nothing is started.
            int option = CoreOptionPane.showConfirmDialog(this,
                                               _i18n.getString("applyChangesMsg"));
            if (option == JOptionPane.YES_OPTION) {
                Thread t = new Thread() {
                    public void run() {
                        _spp.applyChanges();
                        // Reloads all four tables from the module after the settings are applied.
                        initializeValues(_parentCoreDlg);
                    }
                };
                t.start();
                return true;
            } else {
                return false;
            }
        }
        return true;
     }

    /**
     * Casts without checking, so a tab holding anything other than a JScrollPane with a
     * PlacesTable view throws ClassCastException.
     */
    private String getSelectedPlaceType() {
        JScrollPane sPane = (JScrollPane) _tabPane.getSelectedComponent();
        PlacesTable table = (PlacesTable) sPane.getViewport().getView();
        return table.getPlacesType();
    }

    /**
     * Maps the tab's type back to its field and returns null for any other type; with the four
     * tabs built in initComponents, one of them always matches.
     */
    private PlacesTable getSelectedTable() {
        String placeType = getSelectedPlaceType();
        if (placeType.equals("cmapV3"))    return _placesTbl;
        if (placeType.equals("wordnetService")) return _wordnetTbl;
        if (placeType.equals("indexer")) return _indexerTbl;
        if (placeType.equals("wsServerCXL")) return _websearchTbl;
        return null;
    }

    /**
     * Returns null when the current tab has no selection; MyListSelectionListener checks for that,
     * and doRemove relies on Remove being enabled only while a row is selected.
     */
    private PlaceInfo getSelectedPlaceInfo() {
        PlacesTable table = getSelectedTable();
        return table.getSelectedRowValue();
    }

    private class MyActionListener implements ActionListener {

        public MyActionListener() {
        }

        /**
         * The commands are distinct, so at most one branch runs; Properties only prints a console
         * line.
         */
        public void actionPerformed(ActionEvent ae) {
            String cmd = ae.getActionCommand();
            if (cmd.equals(ADD_ACTION)) {
                doAdd();
            }
            if (cmd.equals(EDIT_ACTION)) {
                doEdit();
            }
            if (cmd.equals(REMOVE_ACTION)) {
                doRemove();
            }
            if (cmd.equals(PROPERTIES_ACTION)) {
                // not implemented, since this functionality doesn't exist yet.
                System.out.println("This function has not been implemented yet.");
            }
        }
    }
    //end MyActionListener

    private class MyListSelectionListener implements ListSelectionListener {
        /**
         * One instance is registered on each table's model, yet it always inspects the currently
         * selected tab's table rather than the event source. Events still marked as adjusting, as
         * during a drag, are ignored.
         */
        public void valueChanged(ListSelectionEvent e) {
            PlacesTable table = getSelectedTable();
            if (!e.getValueIsAdjusting()) {
                PlaceInfo pi = table.getSelectedRowValue();
                if (pi != null) {
                    // Only private places can be edited or removed; a selected row with isPrivate
                    // false leaves both buttons disabled.
                    boolean enabled = pi.isPrivate();  // disable Edit / Remove
                    _editBtn.setEnabled(enabled);        // if not private place
                    _removeBtn.setEnabled(enabled);
                } else {
                    _editBtn.setEnabled(false);
                    _removeBtn.setEnabled(false);
                }
            }
        }
    }

    /**
     * Binds AddPlaceThread to this panel: the parent dialog becomes the owner, and accepted places
     * are appended to the current tab's table.
     */
    private class MyAddPlaceThread extends AddPlaceThread {
        public MyAddPlaceThread(String placeType) {
            // _parentCoreDlg is read when the thread is built, so it is null unless
            // initializeValues has already run.
            super(_parentCoreDlg, placeType);
        }

        public void acceptPlace(PlaceInfo pi) {
            PlacesTable table = getSelectedTable();
            table.addRow(pi);
        }
    } //end MyAddPlaceThread

    /**
     * Public and static so that other callers can subclass it and decide in acceptPlace what to do
     * with a validated place; the one-argument constructor defaults the type to "cmapV3".
     */
    public static abstract class AddPlaceThread extends PlaceValidator {

        private String _placeType;
        private CoreDialog _parent;

        public AddPlaceThread(CoreDialog parent) {
            this(parent, "cmapV3");
        }

        public AddPlaceThread(CoreDialog parent, String placeType) {
            super();
            setName("PrivatePlacesProfilePanel.AddPlaceThread");
            _placeType = placeType;
            _parent = parent;
        }

        /**
         * Chooses a title, default name and default port by type; an unknown type keeps an empty
         * title and name and uses DEFAULT_PORT.
         */
        public void run() {
            String title = "";
            String placeName = "";
            int port = DEFAULT_PORT;
            if (_placeType.equals("cmapV3")) {
                title     = _i18n.getString("addDlgTitle");
                placeName = _i18n.getString("defaultPlaceName");
            }
            if (_placeType.equals("wordnetService")) {
                title     = _i18n.getString("wordnetAddDlgTitle");
                placeName = _i18n.getString("defaultWordnetName");
                port = DEFAULT_WORDNET_PORT;
            }
            if (_placeType.equals("indexer")) {
                title     = _i18n.getString("indexerAddDlgTitle");
                placeName = _i18n.getString("defaultIndexerName");
                port = DEFAULT_INDEXER_PORT;
            }
            if (_placeType.equals("wsServerCXL")) {
                title     = _i18n.getString("websearchAddDlgTitle");
                placeName = _i18n.getString("defaultWebSearchName");
                port = DEFAULT_WEBSEARCH_PORT;
            }

            ServerDialog addDlg = new ServerDialog(_parent, title);
            // The host field starts empty, and both ports are preset for the type.
            addDlg.setInetHostName("");
            addDlg.setPort(port);
            addDlg.setWebServerPort(DEFAULT_WS_PORT);

            PlaceInfo pi;
            // Loops until a check succeeds or the dialog closes with anything but OK. A failed or
            // cancelled check returns false, so the dialog is shown again; for example, cancelling
            // the progress dialog leaves error code -1, which shows no message and reopens the
            // dialog.
            while (true) {
                int option = addDlg.showDialog();
                if (option == ServerDialog.OK_OPTION) {
                    // The place name is the localized default name rather than the host, and new
                    // places are always marked preferred and private with status "havent_tried".
                    pi = new PlaceInfo(_placeType,
                                       placeName,
                                       addDlg.getInetHostName(),
                                       addDlg.getPort(),
                                       addDlg.getWebServerPort(),
                                       "havent_tried",
                                       true, // preferred
                                       true);// private
                    if (checkPlace(title, pi, _parent)) break;
                } else break;
            }
            // Reached on both exits from the loop, so the dialog is disposed whether the user
            // succeeded or gave up.
            addDlg.dispose();
        }

    } //end AddPlaceThread

    /**
     * An inner class, unlike AddPlaceThread, because it reads the panel's parent dialog and the
     * current selection directly.
     */
    private class EditPlaceThread extends PlaceValidator {

        private String _placeType;

        public EditPlaceThread(String placeType) {
            super();
            setName("PrivatePlacesProfilePanel.EditPlaceThread");
            _placeType = placeType;
        }

        public void run() {
            String title = "";
            if (_placeType.equals("cmapV3"))    title = _i18n.getString("edtDlgTitle");
            if (_placeType.equals("wordnetService")) title = _i18n.getString("wordnetEdtDlgTitle");
            if (_placeType.equals("indexer")) title = _i18n.getString("indexerEdtDlgTitle");
            if (_placeType.equals("wsServerCXL")) title = _i18n.getString("websearchEdtDlgTitle");

            ServerDialog editDlg;
            editDlg = new ServerDialog(_parentCoreDlg, title);
            // Read when the thread runs; Edit is enabled only while a private row is selected, so
            // a row should be present.
            PlaceInfo pi = getSelectedPlaceInfo();
            editDlg.setInetHostName(pi.getInetHostName());
            editDlg.setPort(pi.getPort());
            editDlg.setWebServerPort(pi.getWebServerPort());

            PlaceInfo newpi;
            // Each OK rebuilds the place. If it equals the original, the loop ends without
            // contacting the server; otherwise it ends only when checkPlace succeeds, because of
            // the short-circuit in the condition below.
            while (true) {
                int option = editDlg.showDialog();
                if (option == ServerDialog.OK_OPTION) {
                    String inetHostName = editDlg.getInetHostName();
                    // Uses the host name as both the place name and the host, keeps the original
                    // preferred and private flags, and resets the status to "havent_tried".
                    newpi = new PlaceInfo(_placeType,
                                          inetHostName,
                                          inetHostName,
                                          editDlg.getPort(),
                                          editDlg.getWebServerPort(),
                                          "havent_tried",
                                          pi.isPreferred(),
                                          pi.isPrivate());
                } else {
                    break;
                }
                // Stop if nothing changed or the place checks out
                if (newpi.equals(pi) || checkPlace(title, newpi, _parentCoreDlg))
                  break;
            }
            editDlg.dispose();
        }

        /**
         * Replaces the selected row of the current tab with the checked place, which may have been
         * rebuilt from server info by checkPlace.
         */
        public void acceptPlace(PlaceInfo pi) {
            PlacesTable table = getSelectedTable();
            table.setSelectedRowValue(pi);
        }

    } //end EditPlaceThread

    /**
     *  This class acts as a wrapper around CheckPlaceThread.  The wrapper
     *  creates the CheckPlaceThread, listens to the cancel button on the
     *  CoreProgressDialog, etc.
     */
    public static abstract class PlaceValidator extends Thread {

        public PlaceValidator() {
            super();
        }

        /**
         * Subclasses supply the dialog loop and call checkPlace from it.
         */
        public abstract void run();

        /**
         * Called only by checkPlace, and only after the check returns PLACE_IS_OK.
         */
        public abstract void acceptPlace(PlaceInfo pi);

        /**
         * Runs on the validator's own thread and blocks there until the check finishes, is
         * cancelled or times out. It returns true only after acceptPlace has run.
         */
        public boolean checkPlace(String title, PlaceInfo pi, CoreDialog dlg) {
          // Contact the server to test it
            final CheckPlaceThread cpt = new CheckPlaceThread(pi);

            String msg;
            if (pi.getPlaceType().equals("cmapV3")) {
                msg = _i18n.getString("contactingPlaceMsg");
            } else {
                msg = _i18n.getString("contactingServerMsg");
            }
            // The progress dialog is indeterminate and modal. Its cancel button calls cpt.cancel,
            // which wakes getErrorCode while the code is still -1, unless the check has already
            // set it.
            CoreProgressDialog cpDlg = new CoreProgressDialog(title, msg, null,
                                                CoreProgressDialog.TYPE_INDETERMINATE, dlg);
            cpDlg.setModal(true);
            cpDlg.addCancelActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    cpt.cancel();
                }
            } );
            cpDlg.showDialog(1, true);
            // getErrorCode blocks this thread until run calls cancel, the user cancels, or one
            // 30000 ms wait passes without a wakeup.
            cpt.start();
            int errorCode = cpt.getErrorCode();
            cpDlg.dispose();

            // If the error code is negative, the user cancelled the dialog.
            if (errorCode >= 0) {
                // When the module reports the last checked server, the accepted place is rebuilt
                // from it, marked "up", given the requested preferred flag and the original
                // private flag; otherwise pi is accepted as built.
                if (errorCode == PlaceManagerMod.PLACE_IS_OK) {
                    ServerInfo sinfo = _pmm.getLastCheckedServerInfo();
                    if (sinfo != null) {
                        sinfo.setStatus("up");
                        sinfo.setPreferred(pi.isPreferred());
                        pi = new PlaceInfo(sinfo, pi.isPrivate());
                    }
                    acceptPlace(pi);
                    return true;
                }
                // A non-negative code other than OK shows a warning for the codes that have a
                // message and returns false.
                showCheckPlaceErrorMessage(title, errorCode, dlg);
            }
            return false;
        }

    } //end PlaceValidator

    /**
     * Runs one module check on its own thread. The code starts at -1 and _finished at false, and
     * both are guarded by _lock so the waiting validator thread sees the result.
     */
    public static class CheckPlaceThread extends Thread {
        private PlaceInfo _pi;
        private int       _errorCode;
        private boolean   _finished;

        public CheckPlaceThread(PlaceInfo pi) {
            super("PrivatePlacesProfilePanel.CheckPlacesThread");
            _pi = pi;
            _finished  = false;
            _errorCode = -1;
        }

        public void run() {
            setErrorCode(_pmm.checkPlace(_pi));
            // Reuses cancel as the completion signal: it sets _finished and wakes the thread
            // waiting in getErrorCode.
            this.cancel();
        }

        /**
         * Returns the module's code, PLACE_IS_UNREACHABLE when a full 30000 ms wait passes with no
         * wakeup, or -1 when cancelled first. An early wakeup restarts a full wait, so the total
         * wait can exceed 30000 ms.
         */
        public int getErrorCode() {
            int timeout = 30000;
            synchronized(_lock) {
              // Wait until finished {_finished} or a certain amount of
              //  time has elapsed {timeout}.  The only way we'll get out of
              //  this loop is if 1) finished, 2) timeout
                while (!_finished)  {
                  try {
                      long before = System.currentTimeMillis();
                      // wait releases _lock, which lets run's setErrorCode and cancel take it
                      // while this thread waits.
                      _lock.wait(timeout);
                      long after = System.currentTimeMillis();
                      // If woken before the time out, keep going
                      if (after - before < timeout) continue;
                      // If the time out exceeds, then set the error code
                      //   appropriately and exit out of the loop.
                      setErrorCode(PlaceManagerMod.PLACE_IS_UNREACHABLE);
                      // After a timeout the check thread may still finish later and set the code,
                      // but the value returned here is already fixed.
                      break;
                  } catch (InterruptedException ex) {
                      continue; // if we somehow got interrupted, keep going
                  }
                }
            }
            return _errorCode;
        }

        /**
         * Synchronized on the same lock as getErrorCode and cancel, so a code written by the check
         * thread is visible to the waiting thread.
         */
        public void setErrorCode(int code) {
            synchronized (_lock) {
                _errorCode = code;
            }
        }

        public void cancel() {
            synchronized (_lock) {
                _finished = true;
                _lock.notifyAll();
            }
        }

        /**
         * This field initializer runs during construction, before start, so the lock exists before
         * any other thread can call these methods.
         */
        private Object _lock = new Object();

    } //end CheckPlaceThread

} //end PrivatePlacesProfilePanel
