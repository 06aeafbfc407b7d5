package nlk.util.resourceChoosers;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.I18N;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.MIMEType;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.FolderFetcher;
import nlk.util.IconMapper;

/**
 * This class is a general template for defining dialogs that allow the browsing
 * of the core hierarchy. The purpose for this dialog is to allow the selection
 * of a single item of a particular MIME type or a single folder entry.
 * Subclasses will decide how the selection of the final item is handled.
 */
public class OpenDialog extends CoreDialog
{
    /**
     * Flag for return value. Indicates that the user canceled the dialog.
     */
    public final static int CANCEL_SELECTED = 0;
    /**
     * Flag for return value. Indicates that the user accepted the dialog choice.
     */
    public final static int OK_SELECTED = 1;
    
    /**
     * Private: reached only through the MIMEType constructors, which supply the mt this mode
     * needs.
     */
    private final static int GIVEN_MIMETYPE_SELECTION_MODE = 0;
    /**
     * Flag setting mode of operation: selects resources (files).
     */
    public final static int RESOURCE_SELECTION_MODE = 1;
    /**
     * Flag setting mode of operation: selects folders.
     */
    public final static int FOLDER_SELECTION_MODE = 2;
    /**
     * Flag setting mode of operation: selects cmaps.
     */
    public final static int CMAP_SELECTION_MODE = 3;
    /**
     * Flag setting mode of operation: selects images.
     */
    public final static int IMAGE_SELECTION_MODE = 4;
    /**
     * Flag setting mode of operation: selects style sheets and style sheet groups.
     */
    public final static int STYLE_SELECTION_MODE = 5;
    /**
     * Flag setting mode of operation: selects individual soups.
     */
    public final static int SOUP_SELECTION_MODE = 6;
    
    private JButton _cloudViewBtn;
    
    private ResourceChooser _rc;
    
    protected JComboBox _hierarchyNav;
    protected JList _hierarchyViewer;
    private JScrollPane _hierarchyViewerPane;
    
    private JButton _myView;
    private JButton _placesView;
    private JButton _parentDir;
    
    private JButton _cancelBtn;
    private JButton _okBtn;
    
    private int _selection;
    
    private ViewEntry _lastSelectedEntry;
    
    private FolderEntry _lastSelectedNavEntry;
    
    /**
     * Constructor. Creates a modal dialog with the core hierarchy in it.
     * This is equivalent to calling the main constructor with selectionMode
     * set to RESOURCE_SELECTION_MODE, showViewButtons set to true, a null parent
     * component, and toSelect set to null.
     */
    public OpenDialog (FolderFetcher ff)
    {
        this(ff, RESOURCE_SELECTION_MODE, true, null, null);
    }
    
    /**
     * Constructor. Creates a modal dialog with the core hierarchy in it.
     * This is equivalent to calling the main constructor with selectionMode
     * set to RESOURCE_SELECTION_MODE, showViewButtons set to true, a null parent
     * component, and the toSelect parameter as passed.
     * @param toSelect folder entry that will start off being selected if maintained
     * in the list in the dialog. See description of the toSelect parameter in the
     * main constructor more details.
     */
    public OpenDialog (FolderFetcher ff, FolderEntry toSelect)
    {
        this(ff, RESOURCE_SELECTION_MODE, true, null, toSelect);
    }
    
    /**
     * Constructor. Creates a modal dialog with the core hierarchy in it.
     * This is equivalent to calling the main constructor with showViewButtons set
     * to true and toSelect set to null.
     * @param selectionMode mode of user selection. Select one of the RESOURCE_SELECTION_MODE,
     * FOLDER_SELECTION_MODE, CMAP_SELECTION_MODE, and given MIME type styles.
     * @see #OpenDialog(FolderFetcher,int,boolean,CoreWnd,FolderEntry)
     * @param parent parent component
     */
    public OpenDialog (FolderFetcher ff, int selectionMode, CoreWnd parent)
    {
        this(ff, selectionMode, true, parent, null);
    }
    
    /**
     * Constructor. Creates a modal dialog with the core hierarchy in it.
     * This is equivalent to calling the main constructor with showViewButtons set
     * to true and toSelect set to null.
     * @param mt mime type
     * @param parent parent component
     */
    public OpenDialog (FolderFetcher ff, MIMEType mt, CoreWnd parent)
    {
        this(ff, mt, true, parent, null);
    }
    
    /**
     * Constructor. Creates a modal dialog with the core hierarchy in it.
     * This is equivalent to calling the main constructor with showViewButtons set
     * to true.
     * @param selectionMode mode of user selection. Select one of the RESOURCE_SELECTION_MODE,
     * FOLDER_SELECTION_MODE, CMAP_SELECTION_MODE, and given MIME type styles.
     * @see #OpenDialog(FolderFetcher,int,boolean,CoreWnd,FolderEntry)
     * @param parent parent component
     * @param toSelect folder entry that will start off being selected if maintained
     * in the list in the dialog. See description of the toSelect parameter in the
     * main constructor more details.
     */
    public OpenDialog (FolderFetcher ff, int selectionMode, CoreWnd parent, FolderEntry toSelect)
    {
        this(ff, selectionMode, true, parent, toSelect);
    }
    
    /**
     * Constructor. Creates a modal dialog with the core hierarchy in it.
     * This is equivalent to calling the main constructor with showViewButtons set
     * to true.
     * @param mt mime type
     * @param parent parent component
     * @param toSelect folder entry that will start off being selected if maintained
     * in the list in the dialog. See description of the toSelect parameter in the
     * main constructor more details.
     */
    public OpenDialog (FolderFetcher ff, MIMEType mt, CoreWnd parent, FolderEntry toSelect)
    {
        this(ff, mt, true, parent, toSelect);
    }
    
    /**
     * Constructor. Creates a modal dialog with the core hierarchy in it.
     * This is equivalent to calling the main constructor with toSelect set to null.
     * @param showViewButtons whether or not to show the core hierarchy view mode
     * buttons that allow quick jumping between the my view, cloud view, and places view.
     * @param parent parent component
     */
    public OpenDialog (FolderFetcher ff, int selectionMode, boolean showViewButtons, CoreWnd parent)
    {
        this(ff, selectionMode, showViewButtons, parent, null);
    }
    
    /**
     * Constructor. Creates a modal dialog with the core hierarchy in it.
     * This is equivalent to calling the main constructor with selectionMode set to
     * the given mimetype and toSelect set to null.
     * @param showViewButtons whether or not to show the core hierarchy view mode
     * buttons that allow quick jumping between the my view, cloud view, and places view.
     * @param mt mime type
     * @param parent parent component
     */
    public OpenDialog (FolderFetcher ff, MIMEType mt, boolean showViewButtons, CoreWnd parent)
    {
        this(ff, GIVEN_MIMETYPE_SELECTION_MODE, showViewButtons, parent, null, mt);
    }
    
    /**
     * Constructor. Creates a modal dialog with the core hierarchy in it.
     * While the currently selected item may not be currently listed in the core view
     * chooser after making an intermediate selection, the selected value will be
     * restored to the toSelect parameter. In other words, the selected value from
     * before making the folder selection will be restored after initially setting it to
     * the selected folder.
     * @param selectionMode mode of user selection. Select one of the RESOURCE_SELECTION_MODE,
     * FOLDER_SELECTION_MODE, CMAP_SELECTION_MODE, and given MIME type styles.
     * @param showViewButtons whether or not to show the core hierarchy view mode
     * buttons that allow quick jumping between the my view, cloud view, and places view.
     * @param parent parent component
     * @param toSelect folder entry that will start off being selected if maintained
     * in the list in the dialog. If the folder currently being browsed is the same
     * as the previously selected item's folder, the previously selected item will
     * be the selected item. If it is not, the default selected item will be the
     * first item in the list as is common in file dialogs.
     */
    public OpenDialog (FolderFetcher ff, int selectionMode, boolean showViewButtons, CoreWnd parent, FolderEntry toSelect)
    {
        this(ff, selectionMode, showViewButtons, parent, toSelect, null);
    }
    
    /**
     * Constructor. Creates a modal dialog with the core hierarchy in it.
     * While the currently selected item may not be currently listed in the core view
     * chooser after making an intermediate selection, the selected value will be
     * restored to the toSelect parameter. In other words, the selected value from
     * before making the folder selection will be restored after initially setting it to
     * the selected folder.
     * @param mt mime type
     * @param showViewButtons whether or not to show the core hierarchy view mode
     * buttons that allow quick jumping between the my view, cloud view, and places view.
     * @param parent parent component
     * @param toSelect folder entry that will start off being selected if maintained
     * in the list in the dialog. If the folder currently being browsed is the same
     * as the previously selected item's folder, the previously selected item will
     * be the selected item. If it is not, the default selected item will be the
     * first item in the list as is common in file dialogs.
     */
    public OpenDialog (FolderFetcher ff, MIMEType mt, boolean showViewButtons, CoreWnd parent, FolderEntry toSelect)
    {
        this(ff, GIVEN_MIMETYPE_SELECTION_MODE, showViewButtons, parent, toSelect, mt);
    }
    
    /**
     * All other constructors delegate here. selectionMode must be one of the mode constants;
     * otherwise _rc stays null and construction fails at getViewerComponent. In
     * GIVEN_MIMETYPE_SELECTION_MODE, mt must be non-null, because its major type drives the
     * chooser filter, the validity check and the title.
     */
    public OpenDialog (FolderFetcher ff, int selectionMode, boolean showViewButtons, CoreWnd parent, FolderEntry toSelect, MIMEType mt)
    {
        super(parent);
        
        _folderFetcher = ff;
        
        _showViewButtons = showViewButtons;
        _selectionMode = selectionMode;
        _mimetype = mt;
        
        // Resource, folder and cmap modes use the unfiltered chooser and differ only in their
        // validity checks. Image, style and soup modes pass fixed major types.
        switch (_selectionMode)
        {
            case GIVEN_MIMETYPE_SELECTION_MODE:
                _rc = new ResourceChooser(ff, this, _mimetype.getMajorType(), true, toSelect);
                break;
            case RESOURCE_SELECTION_MODE:
                _rc = new ResourceChooser(ff, this, toSelect);
                break;
            case FOLDER_SELECTION_MODE:
                _rc = new ResourceChooser(ff, this, toSelect);
                break;
            case CMAP_SELECTION_MODE:
                _rc = new ResourceChooser(ff, this, toSelect);
                break;
            case IMAGE_SELECTION_MODE:
                _rc = new ResourceChooser(ff, this, "image", true, toSelect);
                break;
            case STYLE_SELECTION_MODE:
                _rc = new ResourceChooser(ff, this, "x-cmapstylesheet,x-cmapstylesheetgroup", true, toSelect);
                break;
            case SOUP_SELECTION_MODE:
                _rc = new ResourceChooser(ff, this, "x-soup", true, toSelect);
                break;
        }
        
        // The bundle is static, shared by all instances and loaded on the first construction.
        if (_i18N == null)
        {
            _i18N = new I18N("nlk.util.resourceChoosers.encodings.OpenDialog");
        }
        
        // Modal, so showDlg() blocks in setVisible(true) until the dialog is hidden.
        setModal(true);
        
        // Init the ui and buttons
        _hierarchyViewer = _rc.getViewerComponent();
        _hierarchyViewerPane = new JScrollPane(_hierarchyViewer);
        _hierarchyNav = _rc.getNavigatorComponent();
        
        // The dialog opens on My View only when toSelect is null; otherwise the chooser's initial
        // view is left as it is.
        if (toSelect == null)
        {
            _rc.showMyView();
        }
        
        _cancelBtn = new JButton(_i18N.getString("cancel"));
        _okBtn = new JButton(_i18N.getString("ok"));
        
        _okBtn.setEnabled(false);
        
        // Default outcome: closing the dialog any way other than OK reports CANCEL_SELECTED.
        _selection = CANCEL_SELECTED;
        
        _placesView = _rc.getPlacesViewBtn();
        _myView = _rc.getMyViewBtn();
        _parentDir = _rc.getParentDirBtn();
        _cloudViewBtn = _rc.getCloudViewBtn();
        
        _hierarchyViewer.addListSelectionListener(new ListSelectionListener()
        {
            public void valueChanged (ListSelectionEvent lse)
            {
                _okBtn.setEnabled(isSelectionValid());
            }
        });
        
        // In folder mode a double click never accepts; only the OK button does.
        if (_selectionMode != FOLDER_SELECTION_MODE)
        {
            _hierarchyViewer.addMouseListener(new MyMouseListener());
        }
        // Navigating changes the navigator model, and in folder mode that can change validity
        // while the viewer has no selection. So OK is re-evaluated on every model change.
        _hierarchyNav.getModel().addListDataListener(new ListDataListener()
        {
            public void contentsChanged (ListDataEvent lde)
            {
                _okBtn.setEnabled(isSelectionValid());
            }
            
            public void intervalAdded (ListDataEvent lde)
            {
                _okBtn.setEnabled(isSelectionValid());
            }
            
            public void intervalRemoved (ListDataEvent lde)
            {
                _okBtn.setEnabled(isSelectionValid());
            }
        });
        
        
        _okBtn.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed (java.awt.event.ActionEvent ae)
            {
                doOKSelected();
            }
        });
        
        // Re-evaluated after the listeners are attached, because toSelect may already have put a
        // valid entry in the viewer.
        _okBtn.setEnabled(isSelectionValid());
        
        _cancelBtn.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed (java.awt.event.ActionEvent ae)
            {
                // Reset explicitly, so a dialog shown again after an earlier OK still reports
                // cancel.
                _selection = CANCEL_SELECTED;
                
                setVisible(false);
            }
        });
        
        layoutNormal();
    }
    
    /**
     * Shared by the OK button and by a double click on a valid entry.
     */
    private void doOKSelected ()
    {
        ViewEntry lastSelectedEntry = (ViewEntry)_hierarchyViewer.getSelectedValue();
        
        _lastSelectedEntry = lastSelectedEntry;
        _lastSelectedNavEntry = (FolderEntry)_hierarchyNav.getSelectedItem();
        
        // This is set before the worker starts, so showDlg() returns OK_SELECTED even when
        // resolveSelectedItem yields null.
        _selection = OK_SELECTED;
        
        // Resolving the item may call the FolderFetcher, so it runs in construct(). The dialog is
        // hidden only in finished(), which keeps the modal showDlg() blocked until _selectedItem
        // is set.
        new SwingWorker()
        {
            public Object construct()
            {
                _selectedItem = resolveSelectedItem();
                
                return null;
            }
            
            public void finished()
            {
                setVisible(false);
            }
        }.start();
    }
    
    /**
     * Navigates the dialog to the given server/folder/resource id.
     */
    public void go (ObjectId serverId, ObjectId folderId, ObjectId resourceId)
    {
        _rc.go(serverId, folderId, resourceId);
    }
    
    /**
     * This sets the root folder of the dialog to the given server/folder/resource id.
     */
    public void setRootFolder (ObjectId serverId, ObjectId folderId, ObjectId resourceId)
    {
        _rc.setRootFolder(serverId, folderId, resourceId);
    }
    
    /**
     * Decides whether OK is enabled and whether a double click accepts. It must accept the same
     * entries that resolveSelectedItem can resolve, or OK closes the dialog with a null item.
     */
    private boolean isSelectionValid ()
    {
        ViewEntry lastSelectedEntry = (ViewEntry)_hierarchyViewer.getSelectedValue();
        
        if (lastSelectedEntry != null)
        {
            switch (_selectionMode)
            {
                // Only the major type is compared. With mt "image/png", any "image/..." resource
                // is valid.
                case GIVEN_MIMETYPE_SELECTION_MODE:
                    return (lastSelectedEntry.getResourceInfo() != null
                    && lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals(_mimetype.getMajorType()));
                    
                case RESOURCE_SELECTION_MODE:
                    return !lastSelectedEntry.isDir();
                    
                case FOLDER_SELECTION_MODE:
                    return lastSelectedEntry.isDir(true);
                    
                case CMAP_SELECTION_MODE:
                    return (lastSelectedEntry.getResourceInfo() != null
                    && lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmap"));
                    
                case IMAGE_SELECTION_MODE:
                    return (lastSelectedEntry.getResourceInfo() != null
                    && lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("image"));
                    
                // These must be the same two major types as the comma-joined filter passed to
                // ResourceChooser in the constructor.
                case STYLE_SELECTION_MODE:
                    return (lastSelectedEntry.getResourceInfo() != null
                    && (lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmapstylesheet")
                    || lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmapstylesheetgroup")));
                    
                case SOUP_SELECTION_MODE:
                    return (lastSelectedEntry.getResourceInfo() != null
                    && lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-soup"));
            }
        }
        else if (_selectionMode == FOLDER_SELECTION_MODE)
        {
            // Entries selected in the navigator may be valid folders as well
            int selectedIdx = _hierarchyNav.getSelectedIndex();
            
            // With no viewer selection in folder mode, a ViewEntry, or a TopEntry of type 1 or 4,
            // picked in the navigator is accepted. These are the cases resolveSelectedItem
            // handles.
            if (selectedIdx >= 0)
            {
                FolderEntry fe = (FolderEntry)_hierarchyNav.getItemAt(selectedIdx);
                
                if (fe instanceof ViewEntry)
                {
                    return true;
                }
                else if ((fe instanceof TopEntry)
                && (((TopEntry)fe).getType() == TopEntry.MY_CMAPS || 
                    ((TopEntry)fe).getType() == TopEntry.CLOUD_FOLDER))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Returns the selected item. If the dialog is for folder selection, this may
     * be a ResourceInfo for a folder. If the dialog is for resource selection, this
     * may be a ResourceInfo for a resource.
     * @return selected item, null if no item was selected.
     * @see #showDlg()
     */
    public ResourceInfo getSelectedItem ()
    {
        // Set by the OK worker. It is null before OK, after Cancel, or when the selection did not
        // resolve.
        return _selectedItem;
    }
    
    /**
     * Takes the selection captured when OK was accepted, checks it against the mode and returns its ResourceInfo, or
     * null when nothing matches. It is called from the worker in doOKSelected, so
     * getSelectedItem() can be null after OK_SELECTED.
     */
    private ResourceInfo resolveSelectedItem ()
    {
        ViewEntry lastSelectedEntry = _lastSelectedEntry;
        
        ResourceInfo ret = null;
        
        if (lastSelectedEntry != null)
        {
            ViewEntry newEntry = null;
            
            // Fills in the entry's ResourceInfo before the MIME checks below dereference it.
            _rc.getResourceInfo(lastSelectedEntry, null);
            
            switch (_selectionMode)
            {
                case GIVEN_MIMETYPE_SELECTION_MODE:
                    if (lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals(_mimetype.getMajorType()))
                    {
                        ret = lastSelectedEntry.getResourceInfo();
                    }
                    break;
                    
                case RESOURCE_SELECTION_MODE:
                    if (!lastSelectedEntry.isDir())
                    {
                        ret = lastSelectedEntry.getResourceInfo();
                    }
                    break;
                    
                case FOLDER_SELECTION_MODE:
                    if (lastSelectedEntry.isDir())
                    {
                        ret = lastSelectedEntry.getResourceInfo();
                    }
                    // Resolve the shortcut dir to an actual folder
                    else if (lastSelectedEntry.isShortcutDir())
                    {
                        newEntry = _rc.resolveShortcut(lastSelectedEntry);
                        
                        if (newEntry != null)
                        {
                            ret = newEntry.getResourceInfo();
                        }
                    }
                    break;
                    
                case CMAP_SELECTION_MODE:
                    if (lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmap"))
                    {
                        ret = lastSelectedEntry.getResourceInfo();
                    }
                    break;
                    
                case IMAGE_SELECTION_MODE:
                    if (lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("image"))
                    {
                        ret = lastSelectedEntry.getResourceInfo();
                    }
                    break;
                    
                case STYLE_SELECTION_MODE:
                    if (lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmapstylesheet"))
                    {
                        ret = lastSelectedEntry.getResourceInfo();
                    }
                    else if (lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-cmapstylesheetgroup"))
                    {
                        ret = lastSelectedEntry.getResourceInfo();
                    }
                    break;
                    
                case SOUP_SELECTION_MODE:
                    if (lastSelectedEntry.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-soup"))
                    {
                        ret = lastSelectedEntry.getResourceInfo();
                    }
                    break;
            }
        }
        else if (_selectionMode == FOLDER_SELECTION_MODE)
        {
            // Entries selected in the navigator may be valid folders as well
            FolderEntry fe = _lastSelectedNavEntry;
            
            // With nothing selected in the viewer, folder mode falls back to the navigator's
            // current item, the same fallback used in isSelectionValid.
            if (fe instanceof ViewEntry)
            {
                _rc.getResourceInfo((ViewEntry)fe, null);
                
                ret = ((ViewEntry)fe).getResourceInfo();
            }
            else if (fe instanceof TopEntry)
            {
                // Type 1 entries resolve through getLocalInfo. The result is cached in
                // _localRootResourceInfo after the first success; a failed fetch leaves it null
                // and is retried on the next OK.
                if (((TopEntry)fe).getType() == TopEntry.MY_CMAPS)
                {
                    if (_localRootResourceInfo == null)
                    {
                        try
                        {
                            _localRootResourceInfo = _folderFetcher.getLocalInfo();
                        }
                        catch (Exception xcp)
                        {
                            xcp.printStackTrace();
                        }
                    }
                    
                    ret = _localRootResourceInfo;
                }
                else if (((TopEntry)fe).getType() == TopEntry.CLOUD_FOLDER)
                {
                    // Type 4 entries resolve through the chooser's cloud folder reference. A
                    // failure is printed and the result stays null.
                    try {
                        ret = _folderFetcher.getResourceInfo(_rc.getCloudFolderRef().getServerId(),
                                                             _rc.getCloudFolderRef().getProjectId(),
                                                             _rc.getCloudFolderRef().getResourceId(),
                                                             "guest", "guest", null);
                    } catch (Exception xcp) {
                        xcp.printStackTrace();
                    }
                }
            }
        }
        
        return ret;
    }
    
    /**
     * Displays the dialog and returns the user selection. When this method returns,
     * the selected view entry may be extracted from getSelectedItem() if this
     * returns OK_SELECTED and CANCEL_SELECTED if the user canceled the dialog.
     *
     * For example, subclasses may implement different setters and getters making
     * the user interaction with the dialog similar to JFileChooser:
     *
     * <pre>
     * if (dlg.showDlg() == OK_SELECTED)
     * {
     *	ResourceInfo info = dlg.getSelectedItem();
     *	// Do something with the selected item
     * }
     * </pre>
     *
     * @return OK_SELECTED if the user accepted the dialog, CANCEL_SELECTED otherwise.
     */
    public int showDlg ()
    {
        // Blocks until the dialog is hidden by OK, Cancel or closing; _selection then holds the
        // outcome.
        _selection = CANCEL_SELECTED;
        setVisible(true);
        
        return _selection;
    }
    
    private void layoutNormal ()
    {
        // Literal fallback, used only if the mode matches no case below.
        String title = "title";
        
        switch (_selectionMode)
        {
            case RESOURCE_SELECTION_MODE:
                title = _i18N.getString("titleResourceMode");
                break;
            case FOLDER_SELECTION_MODE:
                title = _i18N.getString("titleFolderMode");
                break;
            case CMAP_SELECTION_MODE:
                title = _i18N.getString("titleCMapMode");
                break;
            case GIVEN_MIMETYPE_SELECTION_MODE:
                // The MIME type's user-friendly name is the only argument to the titleMIMETypeMode
                // string.
                String[] args = new String[1];
                
                args[0] = IconMapper.getUserFriendlyName(_mimetype.toString());
                
                title = _i18N.getString("titleMIMETypeMode", args);
                break;
            case IMAGE_SELECTION_MODE:
                title = _i18N.getString("titleImageMode");
                break;
            case STYLE_SELECTION_MODE:
                title = _i18N.getString("titleStyleMode");
                break;
            case SOUP_SELECTION_MODE:
                title = _i18N.getString("titleSoupMode");
                break;
        }
        
        setTitle(title);
        
        GridBagLayout gbl = new GridBagLayout();
        getContentPane().setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        
        // Fixed 250x24 preferred and minimum sizes keep the navigator from shrinking, since its
        // cell uses fill NONE.
        _hierarchyNav.setPreferredSize(new Dimension(250, 24));
        _hierarchyNav.setMinimumSize(new Dimension(250, 24));
        
        gbc.insets = new Insets(13, 13, 5, 5);
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        
        add(_hierarchyNav, gbc, 0, 0, 1, 1);
        
        JPanel navButtons = new JPanel();
        
        // Zero margins with no border or content fill draw the navigation buttons without a frame
        // or padding.
        _parentDir.setMargin(new Insets(0, 0, 0, 0));
        _myView.setMargin(new Insets(0, 0, 0, 0));
        _placesView.setMargin(new Insets(0, 0, 0, 0));
        _parentDir.setBorderPainted(false);
        _parentDir.setContentAreaFilled(false);
        _myView.setBorderPainted(false);
        _myView.setContentAreaFilled(false);
        _placesView.setBorderPainted(false);
        _placesView.setContentAreaFilled(false);
        
        navButtons.add(_parentDir);
        // The parent-folder button is always shown; the view buttons appear only when
        // showViewButtons is true.
        if (_showViewButtons)
        {
            navButtons.add(_myView);
            navButtons.add(_cloudViewBtn);
            navButtons.add(_placesView);
        }
        
        gbc.insets = new Insets(11, 9, 5, 5);
        // Starts at column 1, to the right of the navigator, and spans 3 columns.
        add(navButtons, gbc, 1, 0, 3, 1);
        
        // The viewer pane takes all spare space on resize: it has weight 1.0 in both directions
        // and fill BOTH.
        _hierarchyViewerPane.setPreferredSize(new Dimension(350, 150));
        gbc.insets = new Insets(2, 13, 2, 13);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        
        // Spans columns 0 and 1, under the navigator and the button panel.
        add(_hierarchyViewerPane, gbc, 0, 1, 2, 1);
        
        // Bottom buttons
        JPanel btnArea = new JPanel(new GridBagLayout());
        
        // A fresh constraints object, so the OK/Cancel panel does not inherit fill, weights or
        // anchor from the main grid.
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 5);
        
        btnArea.add(_okBtn, gbc);
        
        gbc.gridx = 1;
        gbc.insets = new Insets(0, 5, 0, 0);
        
        btnArea.add(_cancelBtn, gbc);
        
        gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.SOUTHEAST;
        gbc.insets = new Insets(5, 5, 13, 13);
        
        // Row 100 keeps the OK/Cancel row below any rows added in layoutCustomComponents, as long
        // as those use a gridy under 100.
        add(btnArea, gbc, 0, 100, 2, 1);
        
        // Called before pack(), so custom components count toward the packed size.
        layoutCustomComponents();
        
        pack();
    }
    
    /**
     * This method is for adding custom components to the dialog by overriding this
     * method in a subclass. Any custom components should be added in this method
     * using the add() method, which is a convenience method for adding components
     * using a GridBagConstraints object.
     */
    protected void layoutCustomComponents ()
    {
    }
    
    /**
     * Returns the resource chooser component.
     */
    public ResourceChooser getResourceChooser ()
    {
        return _rc;
    }
    
    /**
     * Writes the grid position and span into the caller's gbc before adding. Insets, fill, anchor
     * and weights carry over from whatever the caller last set.
     */
    protected void add (Component c, GridBagConstraints gbc, int x, int y, int w, int h)
    {
        gbc.gridx = x;
        gbc.gridy = y;
        gbc.gridwidth = w;
        gbc.gridheight = h;
        
        getContentPane().add(c, gbc);
    }
    
    private static I18N _i18N = null;
    
    private int _selectionMode;
    
    private MIMEType _mimetype;
    
    private boolean _showViewButtons;
    
    private class MyMouseListener extends MouseAdapter
    {
        public void mouseClicked (MouseEvent me)
        {
            if (me.getClickCount() >= 2)
            {
                if (isSelectionValid())
                {
                    doOKSelected();
                }
            }
        }
    }
    
    // Keep references to these objects in case they are fetched and need to be
    // cached here
    protected FolderFetcher _folderFetcher;
    
    /**
     * Holds the cached result of getLocalInfo for type 1 navigator entries. It is protected, so
     * subclasses can read or set it; a non-null value skips the fetch.
     */
    protected ResourceInfo _localRootResourceInfo;
    
    private ResourceInfo _selectedItem = null;
}
