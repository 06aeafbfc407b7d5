/*
 * A modal Swing dialog for picking several resources or folders with a ResourceChooser, which
 * supplies the navigator, list and navigation buttons. Selecting a list entry enables OK only when
 * that entry fits the selection mode. Pressing OK gathers every fitting selected entry, then a
 * SwingWorker loads each entry's resource info behind a progress dialog and, in folder mode,
 * replaces folder shortcuts with their targets. When the worker finishes the dialog hides, which
 * returns control from showDlg with OK_SELECTED. Callers read the results with getSelectedItems or
 * getSelectedItem.
 */
package nlk.util.resourceChoosers;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreProgressDialog;
import core.util.I18N;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.FolderFetcher;

public class OpenMultipleDialog extends CoreDialog {
    // Constants, you shouldn't change this
    public static final int CANCEL_SELECTED = 0;
    /**
     * Values returned by showDlg; _selection holds one of them.
     */
    public static final int OK_SELECTED = 1;

    /**
     * Selection modes decide which entries enable OK, which are collected and which title is
     * shown.
     */
    public static final int RESOURCE_SELECTION_MODE = 1; 
    public static final int FOLDER_SELECTION_MODE = 2;
    public static final int CMAP_SELECTION_MODE = 3;
    public static final int IMAGE_SELECTION_MODE = 4;

    private JButton _cloudViewBtn;
    private ResourceChooser _rc;
    private JComboBox _hierarchyNav;
    private JList _hierarchyViewer;
    private JScrollPane _hierarchyViewerPane;
    private JButton _myView;
    private JButton _placesView;
    private JButton _parentDir;

    private JButton _cancelBtn;
    private JButton _okBtn;

    private int _selection;

    /**
     * Set only by the OK handler, to the last fitting entry in list order.
     */
    private ViewEntry _lastSelectedEntry;
    /**
     * Filled by the OK handler and returned as is by getSelectedItems.
     */
    private Vector _selectedEntries;

    public OpenMultipleDialog(FolderFetcher folderFetcher) {
        this(folderFetcher, RESOURCE_SELECTION_MODE, null, false);
    }

    /**
     * Creates a new OpenMultipleDialog.
     */
    public OpenMultipleDialog(
        FolderFetcher folderFetcher, 
        int selectionMode, 
        CoreWnd parent, 
        boolean onlyFolders) 
    {
        // The parent may be null, as the one-argument constructor passes it.
        super(parent);
       
        _rc = new ResourceChooser(folderFetcher, this);
        if (onlyFolders) {
            _rc.setOnlyShowFolders(true);
        }
        _selectedEntries = new Vector();

        // The bundle is static, so it is loaded by the first dialog built and shared by later
        // ones.
        if (_i18N == null) {
            _i18N = new I18N("nlk.util.resourceChoosers.encodings.OpenDialog");
        }
		
        // Must be set before the listeners fire and before layoutNormal, since both switch on it.
        _selectionMode = selectionMode;

        setModal(true);
	
        _hierarchyViewer = _rc.getViewerComponent();

        // support multiple selection mode
        _hierarchyViewer.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        _hierarchyViewerPane = new JScrollPane(_hierarchyViewer);
        _hierarchyNav = _rc.getNavigatorComponent();

        _rc.showMyView();

        _cancelBtn = new JButton(_i18N.getString("cancel")); 
        _okBtn = new JButton(_i18N.getString("ok")); 
        // OK starts disabled and _selection starts at cancel, so closing the dialog without a
        // valid choice reports CANCEL_SELECTED.
        _okBtn.setEnabled(false);
        _selection = CANCEL_SELECTED;

        _placesView = _rc.getPlacesViewBtn();
        _myView = _rc.getMyViewBtn();
        _parentDir = _rc.getParentDirBtn();
        _cloudViewBtn = _rc.getCloudViewBtn();
		
        _hierarchyViewer.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Skips the interim events a mouse drag produces and handles only the settled
                    // selection.
                    if (e.getValueIsAdjusting()) return;
                    // OK is disabled first, so it stays off unless the entry checked below fits
                    // the mode.
                    _okBtn.setEnabled(false);
                    // getSelectedValue gives only the lowest-index selected entry, so only that
                    // one decides whether OK is enabled.
                    ViewEntry entry = (ViewEntry)_hierarchyViewer.getSelectedValue();
                    if (entry != null) {
                        switch(_selectionMode) {
                        case RESOURCE_SELECTION_MODE:
                            if (!entry.isDir()) {
                                updateEntries(entry);
                            }
                            break;
				
                        case FOLDER_SELECTION_MODE:
                            if (entry.isDir(true)) {
                                updateEntries(entry);
                            }
                            break;
				
                        case CMAP_SELECTION_MODE:
                            // CMAP and image modes compare the MIME major type with exact,
                            // case-sensitive equals.
                            if (entry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmap")) {
                                updateEntries(entry);
                            }
                            break;
				
                        case IMAGE_SELECTION_MODE:
                            if (entry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("image")) {
                                updateEntries(entry);
                            }
                            break;
				
                        default:
                            break;
                        }
                    }
                }
            });
		
        // disable ok button in response to changing origins
        _hierarchyNav.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    _okBtn.setEnabled(false);
                }
            });
		
        _okBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // _selection is set before the worker starts, and it is read once finished
                    // hides the dialog.
                    _selection = OK_SELECTED;
                    // Disabled while the worker runs so a second click cannot start a second
                    // worker.
                    _okBtn.setEnabled(false);
                    // Clears results from any earlier OK so they do not pile up.
                    _selectedEntries.clear();
                    // Every selected value that fits the mode is taken in list order, not only the
                    // one the selection listener checked.
                    Object[] sels = _hierarchyViewer.getSelectedValues();
                    // Example in resource mode: rows 1 (folder), 3 (file) and 5 (file) selected
                    // gives a vector of rows 3 and 5, and row 5 as the last entry.
                    for (int i = 0; i < sels.length; i++) {
                        ViewEntry entry = (ViewEntry)sels[i];
                        if (!fitsMode(entry)) continue;
                        // Debug trace printed to standard output.
                        System.out.println("Adding entry " + entry.getName());
                        _selectedEntries.add(entry);
                        // the last selected entry is the last entry in the vector
                        _lastSelectedEntry = entry;
                    }

                    SwingWorker worker = new SwingWorker() {                        
                            public Object construct() {
                                // The progress dialog is passed to each getResourceInfo call
                                // below.
                                CoreProgressDialog dlg = new CoreProgressDialog(
                                                                                _i18N.getString("getPlaceInfoTitle"), 
                                                                                _i18N.getString("getPlaceInfoText"),
                                                                                "",
                                                                                CoreProgressDialog.TYPE_INDETERMINATE,
                                                                                _parent, 
                                                                                true);
                                dlg.showDialog(0, true, 1);

                                for (int i = 0; i < _selectedEntries.size(); i++) {
                                    ViewEntry ve = (ViewEntry)_selectedEntries.elementAt(i);
                                    // Each collected entry has its resource info fetched through
                                    // the chooser, in vector order.
                                    _rc.getResourceInfo(ve, dlg);																			
                                    // Handle special case of shortcuts to folders
                                    if (_selectionMode == FOLDER_SELECTION_MODE && ve.isShortcutDir()) {
                                        ViewEntry newEntry = _rc.resolveShortcut(ve);
                                        if (newEntry != null) {
                                            // Removing and inserting at the same index keeps the
                                            // vector's order and size, so the loop index stays
                                            // valid; a null result leaves the shortcut in place.
                                            _selectedEntries.remove(i);
                                            _selectedEntries.insertElementAt(newEntry, i);
                                        }														
                                    }
                                }
						
                                // The progress dialog is closed only after every entry has been
                                // processed.
                                dlg.dispose();
                                return null;
                            }
				
                            public void finished() {
                                // Re-enables OK for a later showing, then hiding the modal dialog
                                // lets showDlg return.
                                _okBtn.setEnabled(true);
                                setVisible(false);
                            }                            
                        };		
                    worker.start();
                }});
		
        _cancelBtn.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    // The vector keeps whatever an earlier OK left in it.
                    _selection = CANCEL_SELECTED;
                    setVisible(false);
                }
            });
		
        // Layout runs last, after every component it places has been created.
        layoutNormal();
    }

    /**
     * Public hook called by the selection listener; it only logs and enables OK, and the entries
     * themselves are gathered when OK is pressed.
     */
    public void updateEntries(ViewEntry entry) {
        System.out.println("Processing entry " + entry.getName());
        _okBtn.setEnabled(true);
    }
	
    /**
     * Whether the entry is one the selection mode takes, as the selection listener checks it.
     */
    private boolean fitsMode(ViewEntry entry) {
        // An unknown mode fits nothing, so OK collects no entries.
        switch(_selectionMode) {
        case RESOURCE_SELECTION_MODE:
            return !entry.isDir();
        case FOLDER_SELECTION_MODE:
            return entry.isDir(true);
        case CMAP_SELECTION_MODE:
            return entry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmap");
        case IMAGE_SELECTION_MODE:
            return entry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("image");
        default:
            return false;
        }
    }
	
    public void go(ObjectId serverId, ObjectId folderId, ObjectId selectId) {
        // Passed straight to the chooser, which changes what the list shows.
        _rc.go(serverId, folderId, selectId);
    }
	
    public ResourceInfo getSelectedItem() {
        // Valid only after an OK that collected at least one entry; otherwise this reads a null
        // field or an earlier result.
        return _lastSelectedEntry.getResourceInfo();
    }
    
    public Vector getSelectedItems() {
        // Returns the live vector rather than a copy, so caller changes show up here, and the next
        // OK clears it.
        return _selectedEntries;
    }
    
    public int showDlg() {
        // The dialog is modal, so this call blocks until the OK worker or Cancel hides it.
        setVisible(true);
        return _selection;
    }
	
    private void layoutNormal() {
        // For an unknown mode the title stays the literal text "title".
        String title = "title";
        switch(_selectionMode) {
        case RESOURCE_SELECTION_MODE:
            title = _i18N.getString("titleResourceMode"); 
            break;
			
        case FOLDER_SELECTION_MODE:
            title = _i18N.getString("titleFolderMode"); 
            break;
			
        case CMAP_SELECTION_MODE:
            title = _i18N.getString("titleCMapMode"); 
            break;
			
        case IMAGE_SELECTION_MODE:
            title = _i18N.getString("titleImageMode");
            break;
			
        default:
            break;
        }
		
        setTitle(title);
        GridBagLayout gbl = new GridBagLayout();
        getContentPane().setLayout(gbl);

        GridBagConstraints gbc = new GridBagConstraints();

        // Fixing the navigator's minimum size too keeps GridBagLayout from shrinking it below 250
        // by 24.
        _hierarchyNav.setPreferredSize(new Dimension(250,24));
        _hierarchyNav.setMinimumSize(new Dimension(250,24));

        // gbc is reused across the next adds, so these insets, fill and weights carry over until
        // they are reset.
        gbc.insets = new Insets(13,13,5,5);;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
	
        add(_hierarchyNav, gbc, 0, 0, 1, 1);

        JPanel navButtons = new JPanel();

        _parentDir.setMargin(new Insets(0,0,0,0));
        _myView.setMargin(new Insets(0,0,0,0));
        _placesView.setMargin(new Insets(0,0,0,0));
		
        _parentDir.setBorderPainted(false);
        _parentDir.setContentAreaFilled(false);		
        _myView.setBorderPainted(false);
        _myView.setContentAreaFilled(false);
        _placesView.setBorderPainted(false);
        _placesView.setContentAreaFilled(false);

        navButtons.add(_parentDir);
        navButtons.add(_myView);
        navButtons.add(_cloudViewBtn);
        navButtons.add(_placesView);

        gbc.insets = new Insets(11,9,5,5);;
        // The navigation buttons sit in row 0 from column 1, spanning three columns beside the
        // navigator.
        add(navButtons, gbc, 1, 0, 3, 1);

        _hierarchyViewerPane.setPreferredSize(new Dimension(350,150));

        gbc.insets = new Insets(2,13,2,13);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        // The list pane is the only cell with nonzero weights, so it takes all extra space when
        // the dialog is resized.
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
	
        add(_hierarchyViewerPane, gbc, 0, 1, 2, 1);
	
        JPanel btnArea = new JPanel(new GridBagLayout());

        // New constraints here belong to the button panel's own grid, putting OK at column 0 and
        // Cancel at column 1 with 10 pixels between them.
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(0,0,0,5);
        btnArea.add(_okBtn, gbc);

        gbc.gridx = 1;
        gbc.insets = new Insets(0,5,0,0);
        btnArea.add(_cancelBtn, gbc);

        // Fresh constraints again, so the list pane's fill and weights do not spread to the button
        // row, which stays in the lower right.
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        gbc.insets = new Insets(5,5,13,13);
        add(btnArea, gbc, 0, 2, 2, 1);
	
        // Sizes the dialog to its parts' preferred sizes, such as the 350 by 150 list pane.
        pack();
    }

    private void add(Component c, GridBagConstraints gbc, int x, int y, int w, int h) {
        // Sets position and span on the caller's shared constraints; GridBagLayout copies them
        // when adding, so reusing gbc does not move earlier components.
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;		
        getContentPane().add(c, gbc);
    }

    private static I18N _i18N = null;
    /**
     * Read by the selection listener, fitsMode, the worker and layoutNormal.
     */
    private int _selectionMode;
} // OpenMultipleDialog
