package nlk.util.resourceChoosers;

import core.base.CoreDialog;
import core.exception.ImageNotFoundXcp;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.ImageLoader;
import core.util.ProgressReporter;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileSystemView;

import nlk.base.AliasResource;
import nlk.base.ObjectId;
import nlk.base.PlaceInfo;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReference;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.util.FolderFetcher;
import nlk.util.MIMETypeFileInfoMapper;
import nlk.util.ServerList;

/**
 * Class contains all of the widgets required to construct an object hierarchy browser.
 * This class can be used for selecting resources, selecting a place, or any other case
 * where a tree-like viewer of resources is required.
 */
public class ResourceChooser {
    /** Resource reference for the account's cloud folder, or null if there is none */
    private ResourceReference _cloudFolderRef;
    private JButton _cloudViewBtn;
    private TopEntry _cloudFolderEntry;
    private TopEntry _desktopEntry;

    /**
     * Constructor
     *
     * @param ff Class for getting folder TOCs, and other server information
     * @param dialog Dialog that contains the contents
     */
    public ResourceChooser(FolderFetcher ff, CoreDialog dialog) {
        this(ff, dialog, null, false);
    }

    /**
     * Alternative Constructor
     * @param	folderEntry	FolderEntry to go to initially
     */
    public ResourceChooser(FolderFetcher ff, CoreDialog dialog,
	    FolderEntry folderEntry) {
	this(ff, dialog, null, false, folderEntry);
    }
    
    /**
     * Constructor
     *
     * <p>Note: If you know what entry you want to start with, use the alternate constructor
     *   to avoid loading the <code>My CMaps</code> view first
     * 
     * @param ff Class for getting folder TOCs, and other server information
     * @param dialog Dialog that contains the contents
     * @param mimeTypeFilter Filter the contents of the resource chooser according to
     *			the given MIME type.  Multiple types may be given,
     *			separated by commas.  May be <code>null</code> to
     *			prevent filtering.
     * @param isMajor Indicates whether the <code>mimeTypeFilter</code> is for the major
     *			or minor type of the MIME type.  This setting is
     *			ignored if <code>mimeTypeFilter</code> is
     *			<code>null</code>.
     */
    public ResourceChooser(FolderFetcher ff, CoreDialog dialog, String mimeTypeFilter, boolean isMajor) {
        this(ff, dialog, mimeTypeFilter, isMajor, null);
    }

    /**
     * Alternative Constructor
     */
    public ResourceChooser(FolderFetcher ff, CoreDialog dialog, String mimeTypeFilter, boolean isMajor,
	    FolderEntry folderEntry) {
        _isMajor = isMajor;

        if (mimeTypeFilter != null) {
            // Split on commas only, and values are compared with any spaces kept: "text, image"
            // yields "text" and " image".
            _mimeTypeFilter = mimeTypeFilter.split(",");//_mimeTypeFilter is a string array
        }

        _folderFetcher = ff;
        _dialog = dialog;
        _i18N = new I18N("nlk.util.resourceChoosers.encodings.ResourceChooser");
        _viewerModel = new MyDefaultListModel();
        _viewer = new JList<FolderEntry>(_viewerModel);
        _viewer.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        _navigatorModel = new NavigatorModel();
        _navigator = new JComboBox<FolderEntry>(_navigatorModel);
        _fsw = FileSystemView.getFileSystemView();

        // Be sure to set a valid prototype cell value for the viewer
        try {
            // A prototype lets the JList size every cell from this one entry. The call also fills
            // _localRootResourceInfo, which the My CMaps view and every id-based go() rely on; if
            // it fails, the error is only reported.
            _viewer.setPrototypeCellValue(new ViewEntry(this.getLocalInfo()));
        } catch (Exception xcp) {
            if (xcp instanceof ResioXcp) {
                showResioXcp((ResioXcp) xcp, _i18N.getString("getLocalInfoError"));
            } else {
                xcp.printStackTrace();
            }
        }
        _viewer.setCellRenderer(new MyListRenderer());
        _navigator.setRenderer(new MyComboBoxRenderer());

        // cache popular entries
        _desktopEntry = new TopEntry(TopEntry.DESKTOP);
        // Type codes read by updateView and NavigatorModel: 0 desktop, 1 My CMaps, 2 My Places, 3
        // All Places, 4 cloud folder.
        _myPlacesEntry = new TopEntry(TopEntry.MY_PLACES);
        _allPlacesEntry = new TopEntry(TopEntry.ALL_PLACES);
        _myCMapsEntry = new TopEntry(TopEntry.MY_CMAPS);
        _cloudFolderEntry = new TopEntry(TopEntry.CLOUD_FOLDER);
        
        try {
            // A missing image ends button setup at that point, so that button and every one built
            // after it stay null and their getters return null.
            _placesViewBtn = new JButton(ImageLoader.getImageAsImageIcon(this, "places.gif"));
            // Using the normal icon as the disabled one keeps these buttons from greying out when
            // disableComponents runs.
            _placesViewBtn.setDisabledIcon(_placesViewBtn.getIcon());
            _placesViewBtn.setRolloverIcon(ImageLoader.getImageAsImageIcon(this, "places_rollover.gif"));
            _placesViewBtn.setPressedIcon(ImageLoader.getImageAsImageIcon(this, "places_pressed.gif"));
            _placesViewBtn.setToolTipText(_i18N.getString("placesViewToolTipText"));
            _placesViewBtn.setRolloverEnabled(true);
            _placesViewBtn.setMargin(new Insets(0, 0, 0, 0));
            _placesViewBtn.setBorderPainted(false);
            _placesViewBtn.setContentAreaFilled(false);
            _placesViewBtn.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    showPlacesView();
                }
            });
            _myViewBtn = new JButton(ImageLoader.getImageAsImageIcon(this, "myview.gif"));
            _myViewBtn.setDisabledIcon(_myViewBtn.getIcon());
            _myViewBtn.setRolloverIcon(ImageLoader.getImageAsImageIcon(this, "myview_rollover.gif"));
            _myViewBtn.setPressedIcon(ImageLoader.getImageAsImageIcon(this, "myview_pressed.gif"));
            _myViewBtn.setToolTipText(_i18N.getString("myViewToolTipText"));
            _myViewBtn.setRolloverEnabled(true);
            _myViewBtn.setMargin(new Insets(0, 0, 0, 0));
            _myViewBtn.setBorderPainted(false);
            _myViewBtn.setContentAreaFilled(false);
            _myViewBtn.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    showMyView();
                }
            });
            
            //generate the cloud view button
            _cloudViewBtn = new JButton(ImageLoader.getImageAsImageIcon(this, "cloudview.png"));
            // No disabled icon is set here, so when the button is disabled below, Swing shows a
            // greyed version of its icon.
            _cloudViewBtn.setRolloverIcon(ImageLoader.getImageAsImageIcon(this, "cloudview_rollover.png"));
            _cloudViewBtn.setPressedIcon(ImageLoader.getImageAsImageIcon(this, "cloudview_pressed.png"));
            _cloudViewBtn.setToolTipText(_i18N.getString("cloudViewToolTipText"));
            _cloudViewBtn.setRolloverEnabled(true);
            _cloudViewBtn.setMargin(new Insets(0, 0, 0, 0));
            _cloudViewBtn.setBorderPainted(false);
            _cloudViewBtn.setContentAreaFilled(false);
            _cloudViewBtn.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    showCloudView();
                }
            });
            // Checked once, when the chooser is built. disableComponents and enableComponents
            // leave this button alone.
            if (getCloudFolderRef() == null) {
            	//Disable button if there is no cloud folder
            	_cloudViewBtn.setEnabled(false);
            	_cloudViewBtn.setToolTipText(_i18N.getString("cloudFolderDown"));
            }
            
            _desktopBtn = new JButton(ImageLoader.getImageAsImageIcon(this, "desktop.gif"));
            _desktopBtn.setDisabledIcon(_desktopBtn.getIcon());
            _desktopBtn.setRolloverIcon(ImageLoader.getImageAsImageIcon(this, "desktop_rollover.gif"));
            _desktopBtn.setPressedIcon(ImageLoader.getImageAsImageIcon(this, "desktop_pressed.gif"));
            _desktopBtn.setToolTipText(_i18N.getString("desktopToolTipText"));
            _desktopBtn.setRolloverEnabled(true);
            _desktopBtn.setMargin(new Insets(0, 0, 0, 0));
            _desktopBtn.setBorderPainted(false);
            _desktopBtn.setContentAreaFilled(false);
            _desktopBtn.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    showDesktop();
                }
            });
            _parentDirBtn = new JButton(ImageLoader.getImageAsImageIcon(this, "parent.gif"));
            _parentDirBtn.setDisabledIcon(_parentDirBtn.getIcon());
            _parentDirBtn.setRolloverIcon(ImageLoader.getImageAsImageIcon(this, "parent_rollover.gif"));
            _parentDirBtn.setPressedIcon(ImageLoader.getImageAsImageIcon(this, "parent_pressed.gif"));
            _parentDirBtn.setToolTipText(_i18N.getString("parentDirToolTipText"));
            _parentDirBtn.setRolloverEnabled(true);
            _parentDirBtn.setMargin(new Insets(0, 0, 0, 0));
            _parentDirBtn.setBorderPainted(false);
            _parentDirBtn.setContentAreaFilled(false);
            _parentDirBtn.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent ae) {
                    back();
                }
            });
        } catch (ImageNotFoundXcp xcp) {
            // Don't throw here, just report the missing image
            xcp.printStackTrace();
        }

        // add listeners
        MouseListener mouseListener = new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                if (evt.getClickCount() == 2) {
                    FolderEntry entry = (FolderEntry) _viewer.getSelectedValue();
                    if (entry instanceof FileSystemEntry) {
                        if (((FileSystemEntry) entry).isDir()) {
                            _navigatorModel.goDown(entry);
                        }
                    } else if (entry instanceof ViewEntry) {
                        if (((ViewEntry) entry).isDir(true)) {
                            _navigatorModel.goDown(entry);
                        }
                    }
                }
            }
        };
        _viewer.addMouseListener(mouseListener);
        _navigatorListener = new NavigatorListener();
        _navigator.addItemListener(_navigatorListener);

        // Load the initial view
        if (folderEntry != null) {
	    // The initial view is loaded here, before setOnlyShowFolders can be called, so that
	    // setting applies only to entries added later.
	    go(folderEntry);
        } else {
	    go(_myCMapsEntry);
        }
    }

    /**
     * Get the JList where the contents of the current folder are displayed.
     * @return the JList
     */
    public JList getViewerComponent() {
	return _viewer;
    }

    /**
     * Get the JComboBox used for navigating the folder hierarchy.
     * @return the JComboBox
     */
    public JComboBox getNavigatorComponent() {
	return _navigator;
    }

    /**
     * Get the component presently being previewed.
     * @return <code>null</code>.  Does nothing
     */
    public Component getPreviewComponent() {
	return null;
    }

    /**
     * Get the value of the current folder
     * @return the folder currently visible
     */
    public FolderEntry getCurrentFolder() {
        return (FolderEntry) _navigator.getSelectedItem();
    }

    /**
     * Go to a particular resource in the hierarchy
     * @param serverId the server for the resource
     * @param folderId the ID of the folder the resource resides in
     * @param resourceId the ID of the resource
     */
    public void go(ObjectId serverId, ObjectId folderId, ObjectId resourceId) {
        // folderId is not used. The folder is found from the resource's parents.
        _navigatorModel.go(serverId, resourceId);
    }

    /**
     * Go to a particular resource in the hierarchy
     * @param serverId the server for the resource and its folder
     * @param resourceId the ID of the resource
     */
    public void go(ObjectId serverId, ObjectId resourceId) {
        _navigatorModel.go(serverId, resourceId);
    }

    /**
     * Go to a particular folder.
     * @param entry The folder to go to
     */
    public void go(FolderEntry entry) {
        _navigatorModel.go(entry);
    }

    /**
     * Go down into a folder, adding it to the folder breadcrumbs.
     * @param entry The folder to go down into
     */
    public void goDown(FolderEntry entry) {
        _navigatorModel.goDown(entry);
    }

    /**
     * Go back a folder.
     */
    public void back() {
        // Back never leaves a TopEntry. Selecting the previous breadcrumb fires NavigatorListener,
        // whose go() trims the entries after it and reloads the view. For example, [My CMaps, A,
        // B] with B selected goes to A and drops B.
        if (_navigator.getSelectedItem() instanceof TopEntry) {
            return;
        }

        int index = _navigator.getSelectedIndex();
        if (index > 0) {
            _navigator.setSelectedIndex(index - 1);
        }
    }

    /**
     * Go to the Desktop directory.
     */
    public void showDesktop() {
        _navigatorModel.go(_desktopEntry);
    }

    /**
     * Go to the 'My CMaps' shortcuts directory.
     */
    public void showMyView() {
	_navigatorModel.go(_myCMapsEntry);
    }

    /**
     * Go to the my places shortcuts directory.
     */
    public void showPlacesView() {
        _navigatorModel.go(_myPlacesEntry);
    }

    /** Go to cloud folder */
    public void showCloudView() {
    	_navigatorModel.go(_cloudFolderEntry);
    }
    
    /**
     * Get the button used for switching to the place view.
     * @return the button
     */
    public JButton getPlacesViewBtn() {
	return _placesViewBtn;
    }

    /**
     * Get the button used for switching to my view.
     * @return the button
     */
    public JButton getMyViewBtn() {
	return _myViewBtn;
    }
    
    /**
     * Get the button used for switching to cloud view.
     */
    public JButton getCloudViewBtn() {
    	return _cloudViewBtn;
    }

    /**
     * Get the button used for switching to desktop view.
     * @return the button
     */
    public JButton getDesktopBtn() {
	return _desktopBtn;
    }

    /**
     * Get the button used for switching to the parent directory.
     * @return the button
     */
    public JButton getParentDirBtn() {
	return _parentDirBtn;
    }

    /**
     * Set whether to only allow selection of folders.
     * @param onlyShowFolders <code>true</code> to only allow folder
     *			<code>false</code> to only allow non-folders
     */
    public void setOnlyShowFolders(boolean onlyShowFolders) {
	_onlyShowFolders = onlyShowFolders;
    }

    /**
     * Sets the root folder, which will prevent the user from navigating up the hierarchy further than this folder.
     * @param serverId the server the root folder resides on
     * @param projectId the ID of the project that owns this folder
     * @param resourceId the ID of the folder itself
     */
    public void setRootFolder(ObjectId serverId, ObjectId projectId, ObjectId resourceId) {
        _navigatorModel.setRootFolder(serverId, projectId, resourceId);
    }

    private boolean _allowDirectorySelection = false;
    private boolean _onlyShowFolders = false; // filter out non-folders
    /**
     * The dialog that contains us
     */
    private CoreDialog _dialog;
    /**
     * Various buttons to switch views
     */
    private JButton _placesViewBtn, _myViewBtn, _desktopBtn, _parentDirBtn;
    /**
     * Class that interfaces with the server to fetch our content
     */
    private FolderFetcher _folderFetcher;
    /**
     * 'Local' ResourceInfo of the pseudo-CMap
     */
    private ResourceInfo _localRootResourceInfo;
    /**
     * Cached top-level entries
     */
    private TopEntry _myPlacesEntry, _allPlacesEntry, _myCMapsEntry;
    /** Widget for showing the contents of the current folder */
    private JList _viewer;
    /**
     * Widget for navigating up and down folder levels
     */
    private JComboBox _navigator;
    /**
     * The model for the navigator
     */
    private NavigatorModel _navigatorModel;
    /**
     * Data model to use for the viewer
     */
    private MyDefaultListModel _viewerModel;
    /**
     * Listens for navigator operations
     */
    private NavigatorListener _navigatorListener;
    /**
     * File system viewer
     */
    private FileSystemView _fsw;
    /**
     * Internationalizer for this class
     */
    private I18N _i18N;
    private Vector _placeInfos;
    /**
     * Cache of TOCs
     * Key is serverId + folderRI.getResourceId().toString()
     */
    private Hashtable _folderTOCs = new Hashtable();
    /**
     * Cache of ResourceInfos
     * Key is serverId + resourceId
     * Content is an instance of either ResourceInfo or PlaceInfo
     */
    private Hashtable _infoCache = new Hashtable();
    /**
     * Filter the contents of the chooser by MIME type.  <code>null</code> means filtering
     * is turned off.
     */
    private String[] _mimeTypeFilter = null;
    /**
     * Indicates whether to filter by the major or minor type of the MIME type.
     */
    private boolean _isMajor;

    /**
     * Returns a list of the ResourceInfos inside of the given folder. Cached.
     *
     * @throws Exception
     */
    private Vector getFolderTOC(ObjectId serverId, ObjectId folderId, String account, String password,
            ProgressReporter progressReporter) throws Exception {
        Vector toc = null;
        // The key is the two ids' strings joined with no separator. Entries are only ever added,
        // so each folder's contents are fetched once per chooser.
        String key = serverId.toString() + folderId.toString();
        if (_folderTOCs.containsKey(key)) {
            toc = (Vector) _folderTOCs.get(key);
        } else {
            toc = _folderFetcher.getFolderTOC(serverId, folderId, account, password, progressReporter);
            _folderTOCs.put(key, toc);
            // Cache all of the ResourceInfos
            Iterator it = toc.iterator();
            // Each item is also cached by server and resource id so getParentResourceInfos can
            // walk the hierarchy without asking the server.
            while (it.hasNext()) {
                ResourceInfo ri = (ResourceInfo) it.next();
                _infoCache.put(serverId.toString() + ri.getResourceId().toString(), ri);
            }
        }
        return toc;
    }

    private PlaceInfo getPlaceInfo(ServerInfo serverInfo, String account, String password,
            ProgressReporter progressReporter) throws Exception {
        PlaceInfo pi = _folderFetcher.getPlaceInfo(serverInfo, "guest", "guest", progressReporter);
        ResourceInfo rootRI = pi.getRootFolderInfo();
        // Stored under the root folder's key, so a parent walk in getParentResourceInfos stops at
        // this place.
        _infoCache.put(rootRI.getCachedServerId().toString() + rootRI.getResourceId().toString(), pi);
        return pi;
    }

    /**
     * Get the ResourceInfo for the local installation of CMap
     * Will cache for subsequent calls
     *
     * @throws Exception
     */
    private ResourceInfo getLocalInfo() throws Exception {
        if (_localRootResourceInfo == null) {
            _localRootResourceInfo = _folderFetcher.getLocalInfo();
        }
        return _localRootResourceInfo;
    }
    
    /**
     * Get the cloud folder reference, or null if none
     */
    public ResourceReference getCloudFolderRef() {
    	if (_cloudFolderRef == null) {
    		// A reference, once found, is kept for the chooser's lifetime. While none is found,
    		// each call asks HomeFoldersHelper again. With no selected home folder the first
    		// listed one is used, its folder id serving as both project and resource id.
    		_cloudFolderRef = HomeFoldersHelper.getInstance().getSelectedHomeFolder();
    		if (_cloudFolderRef == null) {//if no home folder is selected, use the first home folder
    			List<HomeFoldersHelper.HomeFolderInfo> homeFolders = HomeFoldersHelper.getInstance().getHomeFolders();
    			if (homeFolders != null && homeFolders.size() > 0) {
    				HomeFoldersHelper.HomeFolderInfo hfi = homeFolders.get(0);
    				_cloudFolderRef = new ResourceReference(hfi.serverId, hfi.folderId, hfi.folderId);
    			}
    		}
        }

    	return _cloudFolderRef;
    }
    

    /**
     * Get the parent ResourceInfos for the given serverId and resourceId.
     * Cached.
     */
    private Vector getParentResourceInfos(ObjectId serverId, ObjectId resourceId) throws Exception {
      // Relies on _localRootResourceInfo, which getLocalInfo fills during construction. The local
      // root has no parents, so it gets an empty list.
      Vector parentRIs = null;
      parentRIs = new Vector();

      // shortcut the local case
      if (resourceId.equals(_localRootResourceInfo.getResourceId())) {
              return parentRIs;
      }

      // check the cache first
      boolean gotCached = false;
      String key = serverId.toString() + resourceId.toString();
      // Walks up the cache. Each ResourceInfo's project id is the key of its parent, so the list
      // grows from the resource upward; for example, R in folder F inside place P gives [R, F, P's
      // PlaceInfo]. The walk succeeds at an item directly under the local root or at a PlaceInfo.
      // If a link is missing, the loop ends with gotCached false and the partial list is replaced
      // by a server fetch.
      while (_infoCache.containsKey(key)) {
          Object info = _infoCache.get(key);
          parentRIs.addElement(info);
  
	  if (info instanceof ResourceInfo) {
	      ResourceInfo ri = (ResourceInfo)info;
	      if (serverId.equals(_localRootResourceInfo.getCachedServerId())
		      && ri.getCachedProjectId().equals(_localRootResourceInfo.getResourceId())) {
		  gotCached = true;
		  break;
	      }
	      key = serverId.toString() + ri.getCachedProjectId().toString();
	  } else if (info instanceof PlaceInfo) {
	      gotCached = true;
	      break;
	  }
      }
      
      // if we could not get the entries from the cache, go back to the server
      if (!gotCached) {
          // Whatever is fetched is cached under each item's own server id, and places under their
          // root folder's key, so the next walk over the same path stays in the cache.
          parentRIs = _folderFetcher.getParentResourceInfos(serverId, null, resourceId);
          
          // Cache all of the ResourceInfos
          Iterator it = parentRIs.iterator();
          while (it.hasNext()) {
              Object info = it.next();
              if (info instanceof ResourceInfo) {
                  ResourceInfo ri = (ResourceInfo)info;
                  _infoCache.put(ri.getCachedServerId().toString() + ri.getResourceId().toString(), ri);
              } else if (info instanceof PlaceInfo) {
              	PlaceInfo pi = (PlaceInfo)info;
                  ResourceInfo rootRI = pi.getRootFolderInfo();
                  _infoCache.put(rootRI.getCachedServerId().toString() + rootRI.getResourceId().toString(), pi);
              }
          }
      }
      
      // A document cannot be shown as a folder, so only its parents are kept
      if (!parentRIs.isEmpty() && parentRIs.firstElement() instanceof ResourceInfo
              && !((ResourceInfo) parentRIs.firstElement()).isProject()) {
          parentRIs.removeElementAt(0);
      }
      
      return parentRIs;
    }

    /**
     * Update the Viewer to display the contents of the specified folder
     * Do not select anything
     *
     * @param entry the folder to display
     */
    private void updateView(FolderEntry entry) {
        updateView(entry, null);
    }

	private SwingWorker _updateViewOwner;//In updateView, sets initially to null, and whatever SwingWorker is being used for updating
	/**
	 * This synchronizes all accesses to _updateViewOwner (reads and writes)
	 */
	private String _updateViewSync = "updateViewSync";//arbitrary string

    /**
     * Update the Viewer to display the contents of the specified folder
     * Select the resource indicated by resourceId
     *
     * @param entry the folder to display
     * @param resourceId the ID of the resource to select after loading the view
     */
    private void updateView(FolderEntry entry, ObjectId resourceId) {
        // The lock is held for the whole method so a worker's finished() cannot run its ownership
        // check while the view is being cleared and refilled.
        synchronized (_updateViewSync) {
	        // Clearing the owner first disowns any worker still running from an earlier call. Each
	        // branch below that starts a worker makes it the owner before starting it.
	        _updateViewOwner = null;

	        // deselect previously selected item
	        _viewer.clearSelection();
	        // scroll to top
	        _viewer.scrollRectToVisible(new Rectangle(0, 0, 1, 1));

	        if (!_viewerModel.isEmpty()) {
	            // stop the loading entry thread if it is running
	            Object obj = _viewerModel.getElementAt(0);
	            if (obj instanceof LoadingEntry) {
	                ((LoadingEntry) obj).stopLoadingLabelThread();
	            }
	            _viewerModel.clear();
	        }

	        ArrayList viewEntries;
	        LoadingEntry loadingEntry;
	        ViewEntry ve;

	        // Select the resourceId
	        // default to the index if we cannot select the input resource
	        FolderEntry selectedEntry = null;

	        // load content in newModel first, then set viewer's model
	        // this prevents flicker
	        if (entry instanceof TopEntry) {
	            final TopEntry te = (TopEntry) entry;
	            if (te.getType() == TopEntry.DESKTOP) {// desktop
	                loadingEntry = new LoadingEntry(_viewer);
	                _viewerModel.add(loadingEntry);
	                loadingEntry.startLoadingLabelThread();
	                _updateViewOwner = new SwingWorker() {

	                    @Override
	                    public Object construct() {
	                        return FileSystemHierarchy.getDesktopContent();
	                    }

	                    @Override
	                    public void finished() {
	                    	loadingEntry.stopLoadingLabelThread();
	                    	synchronized(_updateViewSync) {
	                    		// Only the worker that still owns the update may replace the list.
	                    		// A stale one just stops its own loading label.
	                    		if (_updateViewOwner != this) {
	                    			return;
	                    		}
	                    		_viewerModel.clear();
	                    		FolderEntry[] contents = (FolderEntry[]) this.getValue();
	                    		_viewerModel.addAll(Arrays.asList(contents));
	                    	}
	                    }
	                };
	                _updateViewOwner.start();
	            } else if (te.getType() == TopEntry.MY_PLACES || te.getType() == TopEntry.ALL_PLACES) {// my places or all places
	                final boolean allPlaces = te.getType() == TopEntry.ALL_PLACES;
	                loadingEntry = new LoadingEntry(_viewer);
	                _viewerModel.add(loadingEntry);
	                loadingEntry.startLoadingLabelThread();
	                _updateViewOwner = new SwingWorker() {
	                    
	                    private Vector _serverInfos = null;
	                    private Exception _xcp = null;

	                    @Override
	                    public Object construct() {
	                        try {
	                            if (allPlaces) {
	                                _serverInfos = ServerList.getServerList().getEntirePlacesList();
	                                // Filter out servers that are down or unknown
	                                Iterator it = _serverInfos.iterator();
	                                while (it.hasNext()) {
	                                    ServerInfo si = (ServerInfo) it.next();
	                                    // Servers whose status is "down" or "unknown" are dropped
	                                    // from All Places. My Places keeps only preferred servers.
	                                    if (si.getStatus().equals("down") || si.getStatus().equals("unknown")) {
	                                        it.remove();
	                                    }
	                                }
	                            } else {
	                                _serverInfos = ServerList.getServerList().getPlacesList();
	                                // Filter down to preferred places
	                                Iterator it = _serverInfos.iterator();
	                                while (it.hasNext()) {
	                                    ServerInfo si = (ServerInfo) it.next();
	                                    if (!si.isPreferred()) {
	                                        it.remove();
	                                    }
	                                }
	                            }
	                        } catch (Exception xcp) {
	                            _xcp = xcp;
	                        }
	                        return null;
	                    }

	                    @Override
	                    public void finished() {
	                    	synchronized(_updateViewSync) {
		                    	loadingEntry.stopLoadingLabelThread();
		                    	if (_updateViewOwner != this) {
		                    		return;
		                    	}
		                    	_viewerModel.clear();
		                    	if (_xcp != null) {
		                    		_xcp.printStackTrace();
		                    		if (_xcp instanceof ResioXcp) {
		                    			showResioXcp((ResioXcp) _xcp, _i18N.getString("getPlacesError"));
		                    		} else {
		                    			_xcp.printStackTrace();
		                    		}
		                    		System.out.println("ResourceChooser::UpdateView: Even though an error occurred, we will still examine _serverInfos");
		                    	}
		                    	// Whatever server list was obtained is still shown after an error.
		                    	if (_serverInfos != null) {
		                    		ArrayList viewEntries = new ArrayList();
		                    		ViewEntry viewEntry;
		                    		for (int i = 0; i < _serverInfos.size(); i++) {
		                    			viewEntry = new ViewEntry((ServerInfo) _serverInfos.elementAt(i));
		                    			viewEntries.add(viewEntry);
		                    		}
		                    		_viewerModel.addAll(viewEntries);
		                    	} else {
		                    		System.out.println("ResourceChooser::UpdateView: _serverInfos is null!");
		                    	}
	                    	}
	                    }
	                };
	                _updateViewOwner.start();
	            } else if (te.getType() == TopEntry.MY_CMAPS) {// my cmaps
	                Vector resourceInfos = null;
	                try {
	                    resourceInfos = getFolderTOC(_localRootResourceInfo.getCachedServerId(),
	                            _localRootResourceInfo.getResourceId(), "guest", "guest", null);
	                } catch (Exception xcp) {
	                    if (xcp instanceof ResioXcp) {
	                        showResioXcp((ResioXcp) xcp, _i18N.getString("getFolderTOCError"));
	                    } else {
	                        xcp.printStackTrace();
	                    }
	                }

	                // The My CMaps listing is read on the calling thread, so its selection can be
	                // applied at the end of this method. On failure the view is left empty.
	                viewEntries = new ArrayList(resourceInfos != null ? resourceInfos.size() : 0);
	                if (resourceInfos != null) {
	                    for (int i = 0; i < resourceInfos.size(); i++) {
	                        ResourceInfo ri = (ResourceInfo) resourceInfos.elementAt(i);
	                        ve = new ViewEntry(ri);
	                        viewEntries.add(ve);
	                        if (resourceId != null && ri.getResourceId().equals(resourceId)) {
	                            selectedEntry = ve;
	                        }
	                    }
	                }
	                _viewerModel.addAll(viewEntries);
	            } else if (te.getType() == TopEntry.CLOUD_FOLDER) {// cloud folder
                	//no cloud folder reference, return without showing anything.
                	if (getCloudFolderRef() == null) {
                		// Without a cloud folder the view stays empty.
                		return;
                	}
                	
                	// Loads by ids. The cloud folder has no ViewEntry of its own, and resourceId
                	// is selected once the listing arrives.
                	_updateViewOwner = new LoadFolderThread(_cloudFolderRef.getServerId(), _cloudFolderRef.getResourceId(), resourceId);
                	_updateViewOwner.start();
	            } else {
	                System.out.println("UpdateView: invalid TopEntry");
	            }
	        } else if (entry instanceof FileSystemEntry) {
	            FileSystemEntry fse = (FileSystemEntry) entry;
	            if (fse.isDir()) {
	                FolderEntry[] contents = FileSystemHierarchy.getFolderContent(fse);
	                _viewerModel.addAll(Arrays.asList(contents));
	            } else {
	                System.out.println("Error: updateView called with leaf entry");
	            }
	        } else if (entry instanceof ViewEntry) {
	            ve = (ViewEntry) entry;
	            if (ve.isDir(true)) {
	                // Launch a thread to load the folder's content
	                _updateViewOwner = new LoadFolderThread(ve, resourceId);
	                _updateViewOwner.start();
	            } else {
	                System.out.println("Error: updateView called with leaf entry");
	            }
	        }

	        // Only the synchronous branches set selectedEntry. Workers select their entry in
	        // finished().
	        if (selectedEntry != null) {
	            _viewer.setSelectedValue(selectedEntry, true);
	        }
        }
    }

    /**
     * Disable all window elements so that the user can't do anything
     */
    private void disableComponents() {
        _placesViewBtn.setEnabled(false);
        _myViewBtn.setEnabled(false);
        _desktopBtn.setEnabled(false);
        _parentDirBtn.setEnabled(false);
        _navigator.setEnabled(false);
        _viewer.setEnabled(false);
    }

    /**
     * Enable all window elements
     */
    private void enableComponents() {
        _placesViewBtn.setEnabled(true);
        _myViewBtn.setEnabled(true);
        _desktopBtn.setEnabled(true);
        _parentDirBtn.setEnabled(true);
        _navigator.setEnabled(true);
        _viewer.setEnabled(true);
    }

    /**
     * Shows a resio xcp dialog for the given message.  Intended to be used by subclasses
     * when presenting a detailed error message to the user.
     */
    public void showResioXcp(ResioXcp xcp, String title) {
        CoreOptionPane.showMessage(_dialog, title, ResioXcpHelper.getErrorMsg(xcp), JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * ResourceChooser breadcrumb model, including the cloud folder entry
     */
    private class NavigatorModel extends DefaultComboBoxModel {

        public void go(FolderEntry entry) {
            // The listener is off while the model is edited because addElement and setSelectedItem
            // fire selection events, which would otherwise call go() again. It is switched back on
            // just before updateView.
            _navigatorListener.setEnabled(false);
            _dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

            int index = getIndexOf(entry);

            // A TopEntry restarts the breadcrumbs. The two place entries are always kept together,
            // My Places first, so the user can switch between them from the navigator.
            if (entry instanceof TopEntry) {
                // TopEntry can only have preceding TopEntries
                removeAllElements();
                TopEntry te = (TopEntry) entry;
                if (te.getType() == TopEntry.ALL_PLACES) {// all places
                    addElement(_myPlacesEntry);
                    addElement(entry);
                } else if (te.getType() == TopEntry.MY_PLACES) {// my places
                    addElement(entry);
                    addElement(_allPlacesEntry);
                } else {
                    addElement(entry);
                }
            } else if (index > -1) {
                // If the object is already in the model
                // Remove all non-top elements following the element
                int i = index + 1;
                // Trims deeper folders but keeps TopEntries. For example, [My CMaps, A, B, C]
                // going to A leaves [My CMaps, A].
                while (i < this.getSize()) {
                    FolderEntry fe = (FolderEntry) getElementAt(i);
                    if (!(fe instanceof TopEntry)) {
                        this.removeElementAt(i);
                    } else {
                        i++;
                    }
                }
            } else if (entry instanceof FileSystemEntry) {
                // Completely new FileSystemEntry can wipe out any existing navigation
                removeAllElements();
                addElement(_desktopEntry);
                FileSystemEntry fse = (FileSystemEntry) entry;
                Vector pathComponents = new Vector();
                // Collects the entry and then each parent until getParentDir returns null. The
                // list is deepest-first, so it is read backwards to put the file system root right
                // after the desktop entry. Entries FileSystemView reports as roots are flagged on
                // the way.
                do {
                    pathComponents.addElement(fse);
                } while ((fse = (FileSystemEntry) FileSystemHierarchy.getParentDir(fse)) != null);

                for (int i = pathComponents.size() - 1; i >= 0; i--) {
                    fse = (FileSystemEntry) pathComponents.elementAt(i);
                    if (_fsw.isRoot(fse.getFileRepresentation())) {
                        fse._isRoot = true;
                    }
                    addElement(fse);
                }
            } else if (entry instanceof ViewEntry) {
                // There could be leading navigators that should not be purged
                // Examine the resorce's path to determine if we should zoom-out before going
                ViewEntry ve = (ViewEntry) entry;
                ResourceInfo ri = ve.getResourceInfo();
                ObjectId serverId = ri.getCachedServerId();
                ObjectId resourceId = ri.getResourceId();
                // A shortcut folder is shown as its target. The alias is resolved and navigation
                // continues by the target's server and resource id.
                if (ve.isShortcutDir()) {
                    try {
                        AliasResource alias = _folderFetcher.getAliasResource(ri.getCachedServerId(),
                                ri.getCachedProjectId(), ri.getResourceId());
                        serverId = alias.getTargetServerId();
                        resourceId = alias.getTargetResourceIdRef();
                    } catch (Exception xcp) {
                        if (xcp instanceof ResioXcp) {
                            showResioXcp((ResioXcp) xcp, _i18N.getString("getFolderTOCError"));
                        } else {
                            xcp.printStackTrace();
                        }
                        _navigatorListener.setEnabled(true);
                        _dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        return;
                    }
                }
                go(serverId, resourceId);
                // go(ObjectId, ObjectId) handles the listener, the cursor and the view itself, so
                // this path must not fall through to the code below.
                return;
            }

            setSelectedItem(entry);

            _navigatorListener.setEnabled(true);
            updateView(entry);
            _dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

        /**
         * Go to a resource 
         * Determine if we should zoom-out before acting
         */
        public void go(ObjectId serverId, ObjectId resourceId) {
            FolderEntry entry = null;
            _navigatorListener.setEnabled(false);
            _dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));

            // A null server id stands for the local installation.
            if (serverId == null) {
                serverId = _localRootResourceInfo.getCachedServerId();
            }

            Vector pathComponents = new Vector();
            try {
                // On failure pathComponents stays empty, so no breadcrumbs are inserted and the
                // view falls back to the matching TopEntry.
                pathComponents = getParentResourceInfos(serverId, resourceId);
            } catch (Exception xcp) {
                if (xcp instanceof ResioXcp) {
                    showResioXcp((ResioXcp) xcp, _i18N.getString("getParentFoldersError"));
                } else {
                    xcp.printStackTrace();
                }
            }

            // determine if we hit the root folder's ResourceInfo
            // purge previous ViewEntries if we hit the root
            int index = -1; //indicates the navigator index which is the root navigator

            if (_rootFolderRef != null) {
                for (int i = 0; i < pathComponents.size(); i++) {
                    Object info = pathComponents.elementAt(i);
                    if ((info instanceof ResourceInfo)
                            && (((ResourceInfo) info).getResourceId().equals(_rootFolderRef.getResourceId()))) {
                        // With a root folder set, breadcrumbs start at the root. It and everything
                        // below it are inserted, its ancestors are left out, and no TopEntry is
                        // added unless the cloud block below changes index.
                        index = i;
                        break;
                    }
                }
            }

            int insertionIndex = 0; // index to insert the new ViewEntries

            removeAllElements();

            // If the resource is on the cloud folder's server
            if (getCloudFolderRef() != null && _cloudFolderRef.getServerId().equals(serverId))
            {
    	        //If the cloud folder is WITHIN the breadcrumb structure, show the path below the cloud folder entry
            	if (!resourceId.equals(_cloudFolderRef.getResourceId())) {
	            	for (int i = 0; i < pathComponents.size(); i++)
	            	{
	            		Object info = pathComponents.elementAt(i);
	            		// When the cloud folder is on the path, only the items below it become
	            		// breadcrumbs. index stops one short of it, and the cloud TopEntry stands
	            		// in for the folder and its ancestors. For example, path [R, F, Cloud, X]
	            		// gives index 1 and breadcrumbs [Cloud, F, R].
	            		if ((info instanceof ResourceInfo) && (((ResourceInfo) info).getResourceId().equals(_cloudFolderRef.getResourceId()))) {
	            			//set index at parent of cloud folder
	            			index = i - 1;
	            			//insert the breadcrumb entries after the cloud folder icon
	            	    	addElement(_cloudFolderEntry);
	            	    	insertionIndex = 1;
	            	    	break;
	            		}
	            	}
            	} else {//the resource is the cloud folder itself
                	addElement(_cloudFolderEntry);
                	entry = _cloudFolderEntry;
                }
            }
            
            // Go to my places or all places if not on the local machine.
            // If on the places list we're already on the right page.
            if (index == -1 && this.getSize() == 0)
            {
                // Reached only when neither the root folder nor the cloud folder fixed the
                // breadcrumbs. The whole path then goes under My Places, All Places or My CMaps.
                // When the resource is the cloud folder itself, the model already holds the cloud
                // entry and this block is skipped.
                if (serverId != null && !serverId.equals(_localRootResourceInfo.getCachedServerId())) {
                    addElement(_myPlacesEntry);// ancestor navigator is PLACE cmap
                    addElement(_allPlacesEntry);// ancestor navigator is PLACE cmap
                    // Non-preferred servers go under 'All Places'
                    ServerInfo si = ServerList.getServerList().getServerInfo(serverId);
                    if (si != null && !si.isPreferred()) {
                        entry = _allPlacesEntry;
                        // Non-preferred servers appear only under All Places, so that entry is
                        // selected and the path is inserted after both place entries.
                        insertionIndex = 2;
                    } else {
                        entry = _myPlacesEntry;
                        insertionIndex = 1;
                    }
                } else {//the resource is local
                    addElement(_myCMapsEntry);// ancestor navigator is personal cmap
                    entry = _myCMapsEntry;
                    insertionIndex = 1;
                }
                // Every item of the path becomes a breadcrumb. For a three-item path, index is 2.
                index = pathComponents.size() - 1;
            }

            for (int i = 0; i <= index; i++) {
                ViewEntry ve;
                Object info = pathComponents.elementAt(i);
                if (info instanceof PlaceInfo) {
                    ve = new ViewEntry((PlaceInfo) info);
                } else {
                    ve = new ViewEntry((ResourceInfo) info);
                }

                // Hang on to the first element so we can set it on the view
                if (i == 0) {
                    // Item 0 is the deepest item of the path (the resource itself when it is a
                    // folder, else its parent). It becomes the selected breadcrumb and the folder
                    // shown.
                    entry = ve;
                }
                // Every item is inserted at the same position, so each ancestor pushes the deeper
                // ones right and the breadcrumbs end up root-first. For example, path [R, F, P]
                // with insertionIndex 1 turns [My Places] into [My Places, P, F, R].
                this.insertElementAt(ve, insertionIndex);
            }

            if (entry != null) {
                setSelectedItem(entry);
            }
            _navigatorListener.setEnabled(true);

            if (entry != null) {
                updateView(entry, resourceId);
            }

            _dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

        public void goDown(FolderEntry entry) {
            // Shortcut folders are not pushed as a child. go() resolves them and rebuilds the
            // breadcrumbs for the target.
            if (entry instanceof ViewEntry && ((ViewEntry) entry).isShortcutDir()) {
                // Follow the shortcut
                go(entry);
            } else {
                _navigatorListener.setEnabled(false);
                _dialog.setCursor(new Cursor(Cursor.WAIT_CURSOR));
                int index = this.getSize();

                Object selectedItem = getSelectedItem();

                if (selectedItem != null) {
                    // The new folder goes directly after the current selection, or at the end when
                    // nothing is selected. Entries already after the selection are left in place.
                    index = getIndexOf(selectedItem) + 1;
                }
                this.insertElementAt(entry, index);
                setSelectedItem(entry);
                _navigatorListener.setEnabled(true);
                updateView(entry);
                _dialog.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        }

        public void setRootFolder(ObjectId sid, ObjectId pid, ObjectId rid) {
            _rootFolderRef = new ResourceReference(sid, pid, rid);
        }

        private ResourceReference _rootFolderRef = null;
    }

    /**
     * Resolve the target of a shortcut to its resource.
     * Returns null if there is an error.
     */
    public ViewEntry resolveShortcut(ViewEntry shortcut) {
        // get target info
        ResourceInfo ri = shortcut.getResourceInfo();
        try {
            AliasResource alias = _folderFetcher.getAliasResource(
                    ri.getCachedServerId(), ri.getCachedProjectId(), ri.getResourceId());
            return new ViewEntry(
                    _folderFetcher.getResourceInfo(
                    alias.getTargetServerId(),
                    alias.getTargetProjectId(),
                    alias.getTargetResourceIdRef(),
                    "guest", "guest", null));
        } catch (Exception xcp) {
            if (xcp instanceof ResioXcp) {
                showResioXcp((ResioXcp) xcp, _i18N.getString("resolveShortcutError"));
            } else {
                xcp.printStackTrace();
            }
            return null;
        }
    }
    
    /**
     * Gets the ResourceInfo for the ViewEntry, showing progress in the given
     * dialog, or in a new one if it is null.
     *
     * @param ve ViewEntry to get ResourceInfo for
     * @return ResourceInfo for ViewEntry
     */
    public ResourceInfo getResourceInfo(ViewEntry ve, CoreProgressDialog dlg) {
        // Returns null if the fetch fails, after reporting the error. A progress dialog created
        // here is disposed on every path; one passed in is only updated and left open.
        ResourceInfo ri = ve.getResourceInfo();
        if (ri == null) {
            boolean createdDlg = false;
            if (dlg == null) {
                createdDlg = true;
                dlg = new CoreProgressDialog(_i18N.getString("getPlaceInfoTitle"),
                        _i18N.getString("getPlaceInfoText", new String[]{ve.getName()}),
                        "", CoreProgressDialog.TYPE_INDETERMINATE,
                        _dialog.getParentWnd(), true);
                dlg.showDialog(0, true);
            } else {
                dlg.updateLowerMessage(_i18N.getString("getPlaceInfoText", new String[]{ve.getName()}));
            }

            try {
                ri = getResourceInfo(ve);
            } catch (Exception xcp) {
                if (xcp instanceof ResioXcp) {
                    showResioXcp((ResioXcp) xcp, _i18N.getString("getPlaceInfoError"));
                } else {
                    xcp.printStackTrace();
                }
            } finally {
                if (createdDlg) {
                    dlg.dispose();
                }
            }
        }

        return ri;
    }
    
    /**
     * Gets the ResourceInfo for the ViewEntry.
     *
     * @param ve ViewEntry to get ResourceInfo for
     * @return ResourceInfo for ViewEntry
     */
    public ResourceInfo getResourceInfo(ViewEntry ve) throws Exception {
        ResourceInfo ri = ve.getResourceInfo();
        if (ri == null) {
            if (!ve.isPlace()) {
                throw new IllegalArgumentException("ViewEntry is not a place, and RI is null!");
            }
            // Only place entries may lack a ResourceInfo. The place's root folder info is fetched
            // and stored on the entry, so the next call returns it directly.
            PlaceInfo pi = getPlaceInfo(ve.getServerInfo(), "guest", "guest", null);
            ri = pi.getRootFolderInfo();

            // Cache it
            ve.setResourceInfo(ri);
        }

        return ri;
    }

    
    
    /**
     * Thread class to handle updating of the cmaps model
     */
    private class LoadFolderThread extends SwingWorker {
		private ObjectId _serverId = null;
		private ObjectId _folderId = null;
		private MyDefaultListModel _newModel = new MyDefaultListModel();
		private ViewEntry _selectedEntry = null;
		private LoadingEntry _loadingEntry;

		public LoadFolderThread(ViewEntry entry) {
		    this(entry, null);
		}
		
		public LoadFolderThread(ViewEntry entry, ObjectId resourceId) {
		    _resourceId = resourceId;
		    if (entry.isDir(true)) {
			_entry = entry;
			startLoadingEntry();
		    } else {
			// Only folders can be loaded, and updateView checks isDir(true) before creating one.
			throw new IllegalArgumentException("entry is not a directory");
		    }
		}

		public LoadFolderThread(ObjectId serverId, ObjectId folderId, ObjectId resourceIdToSelect) {
		    _serverId = serverId;
		    _folderId = folderId;
		    _resourceId = resourceIdToSelect;
		    startLoadingEntry();
		}
		
		/**
		 * Called from the constructors, so the loading entry shows in the current model before the
		 * worker starts.
		 */
		private void startLoadingEntry() {
	        _loadingEntry = new LoadingEntry(_viewer);
	        _viewerModel.add(_loadingEntry);
	        _loadingEntry.startLoadingLabelThread();
		}

		@Override
		public Object construct() {
		    try {
			if (_entry != null) {
		            ResourceInfo ri = getResourceInfo(_entry);
		            // For the ViewEntry form the ids come from the entry's ResourceInfo. For a
		            // place, getResourceInfo may first request the place info.
		            _serverId = ri.getCachedServerId();
		            _folderId = ri.getResourceId();
			}
				Vector resourceInfos = getFolderTOC(_serverId, _folderId, "guest", "guest", null);

				// make sure we have not been stopped in the meantime
				synchronized (_updateViewSync) {
				    // updateView sets _updateViewOwner to null and then stores its new worker, so
				    // any earlier worker fails this check and drops its result instead of
				    // overwriting the newer view. The check is repeated in finished() because
				    // another navigation may begin between the two.
				    if (_updateViewOwner != this) {
					System.out.println("LoadFolderThread no longer owns the update, aborting");
					return null;
				    }
				}

		        ArrayList viewEntries = new ArrayList();
				ViewEntry ve;
				if (resourceInfos != null) {
				    for (int i = 0; i < resourceInfos.size(); i++) {
				        ResourceInfo ri = (ResourceInfo) resourceInfos.elementAt(i);
				        ve = new ViewEntry(ri);
				        viewEntries.add(ve);
					if (_resourceId != null && ri.getResourceId().equals(_resourceId)) {
					    _selectedEntry = ve;
					}
				    }
				}
				// Entries go into a private model, not the displayed one, so nothing visible
				// changes until finished() swaps it in.
				_newModel.addAll(viewEntries);
		    } catch (Exception xcp) { // catch everything rather than crash here
				_xcp = xcp;
		    }
		    return null;
		}

		@Override
		public void finished() {
	        _loadingEntry.stopLoadingLabelThread();
	        System.out.println("stopped the loading label");

		    synchronized (_updateViewSync) {
		        // make sure we still own the updating of the view
		    	if (_updateViewOwner != this) {
				    System.out.println("LoadFolderThread no longer owns the update, aborting");
					return;
			    }
		    	// Removes the loading entry from the old model before that model is replaced.
		    	if (!_viewerModel.isEmpty()) {
		            _viewerModel.clear();
		        }
		        if (_xcp != null) {
				    if (_xcp instanceof ResioXcp) {
				    	// Code 55 is not shown to the user, but _xcp is still set, so the chooser
				    	// still navigates back below.
				    	ResioXcp resioXcp = (ResioXcp) _xcp;
						// error code 55 is not reported to the user
						if (resioXcp.getCode() != ResioXcp.ACCESS_DENIED) {
						    showResioXcp(resioXcp, _i18N.getString("getFolderTOCError"));
						}
				    } else {
				    	_xcp.printStackTrace();
				    }
		        }

				// The displayed model is swapped rather than refilled. _viewerModel is pointed at
				// the freshly built model so that later clear and add calls in updateView and
				// startLoadingEntry act on the list the JList actually shows. Setting only one of
				// the two would leave the field and the view on different models.
				_viewerModel = _newModel;
				long time = System.currentTimeMillis();
				_viewer.setModel(_newModel);
				System.out.println("set the new model in "+(System.currentTimeMillis()-time)+"ms");
				if (_selectedEntry != null) {
				    _viewer.setSelectedValue(_selectedEntry, true);
				}

				// navigate backwards if we should
				if (_xcp != null) {
				    // if the failed folder is the root folder, hide the dialog
				    ResourceReference rootRef = _navigatorModel._rootFolderRef;
				    // After a failed load the chooser steps back one breadcrumb. If the failed
				    // folder is the root set with setRootFolder, there is nothing above it to
				    // show, so the dialog is hidden instead.
				    if (rootRef != null
					    && rootRef.getServerId().equals(_serverId)
					    && rootRef.getResourceId().equals(_folderId)) {
					    _dialog.setVisible(false);
					} else {
					    back();
					}
				}
		    }
		}
		private ViewEntry _entry = null;
		private ObjectId _resourceId = null;
		private Exception _xcp = null;
    }

    /**
     * Data model supports sorting the items so they always appear in a consistent order
     * List can also be filtered only folders
     */
    private class MyDefaultListModel extends SortedListModel {

        public MyDefaultListModel() {
            super(new FolderEntryComparator());
        }

        @Override
        public void add(Object o) {
            if (checkFilter(o)) {
                super.add(o);
            }
        }

        @Override
        public void addAll(Collection items) {
            // filter out the objects that don't match our filter requirements
            ArrayList filteredItems = new ArrayList(items.size());
            for (Object item : items) {
                if (checkFilter(item)) {
                    filteredItems.add(item);
                }
            }

            super.addAll(filteredItems);
        }

        /**
         * Entries that are neither FileSystemEntry nor ViewEntry always pass. _onlyShowFolders and
         * the MIME filter are read when an entry is added, so changing them does not refilter what
         * is already listed.
         */
        private boolean checkFilter(Object o) {
            if (o instanceof FolderEntry) {
                if (o instanceof FileSystemEntry) {
                    final FileSystemEntry fse = (FileSystemEntry) o;
                    if (_onlyShowFolders && !fse.isDir()) {
                        return false;
                    }
                    // the MIME filter picks among resources; folders stay to be browsed
                    if (_mimeTypeFilter != null && !fse.isDir()) {
                        boolean matched = false;
                        if (_isMajor) {//major MIME type
                            for (int i = 0; i < _mimeTypeFilter.length; i++) {
                                if (MIMETypeFileInfoMapper.getMIMEType(fse.getFileRepresentation()).getMajorType().equals(_mimeTypeFilter[i])) {
                                    matched = true;
                                    break;
                                }
                            }
                        } else {//minor MIME type
                            for (int i = 0; i < _mimeTypeFilter.length; i++) {
                                if (MIMETypeFileInfoMapper.getMIMEType(fse.getFileRepresentation()).getMinorType().equals(_mimeTypeFilter[i])) {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        if (!matched) {
                            return false;
                        }
                    }
                } else if (o instanceof ViewEntry) {
                    final ViewEntry ve = (ViewEntry) o;
                    if (_onlyShowFolders && !ve.isDir(true)) {
                        return false;
                    }
                    // places and folders stay to be browsed
                    if (_mimeTypeFilter != null && !ve.isDir(true)) {
                        boolean matched = false;
                        if (_isMajor) {//major MIME type
                            for (int i = 0; i < _mimeTypeFilter.length; i++) {
                                if (ve.getResourceInfo().getResourceMIMETypeRef().getMajorType().equals(_mimeTypeFilter[i])) {
                                    matched = true;
                                    break;
                                }
                            }
                        } else {//minor MIME type
                            for (int i = 0; i < _mimeTypeFilter.length; i++) {
                                if (ve.getResourceInfo().getResourceMIMETypeRef().getMinorType().equals(_mimeTypeFilter[i])) {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                        if (!matched) {
                            return false;
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Listens for state changes in the navigator list
     */
    private class NavigatorListener implements ItemListener {

        public void setEnabled(boolean enabled) {
            _enabled = enabled;
        }

        public void itemStateChanged(ItemEvent itemEvt) {
            // Ignored while NavigatorModel rebuilds itself, so programmatic selection changes do
            // not start a second navigation.
            if (_enabled) {
                if (itemEvt.getStateChange() == ItemEvent.SELECTED) {
                    // Go to the selected item
                    _navigatorModel.go((FolderEntry) itemEvt.getItem());
                }
            }
        }
        private boolean _enabled = true;
    }

    /**
     * Custom list component renderer.  Sets the correct icon for the given file.
     */
    private class MyListRenderer extends DefaultListCellRenderer {
        
        private Font _defaultFont;
        
        public MyListRenderer() {
        	// The starting font is kept because this one renderer paints every cell. Resetting to
        	// it stops a shortcut's italics from carrying over to the next cell.
        	_defaultFont = getFont();
        }
        
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            // The focus flag is passed as false below so the focus border is never painted.
            FolderEntry entry = (FolderEntry) value;
            //never draw the focus border
            super.getListCellRendererComponent(list, entry.getName(),
                    index, isSelected, false);
            setIcon(entry.getIcon());
            // Keeps entries drawn normally even while disableComponents has disabled the list.
            setEnabled(true);
            //set(shortcut) entry to italics
            if (entry instanceof ViewEntry && ((ViewEntry) entry).getResourceInfo() != null && ((ViewEntry) entry).getResourceInfo().getResourceMIMETypeRef().getMajorType().equals("x-nlk-alias")) {//shortcut
            	// Shortcuts are entries whose major MIME type is "x-nlk-alias". Entries without a
            	// ResourceInfo, such as unresolved places, are never italic.
            	setFont(new Font(_defaultFont.getName(), Font.ITALIC, _defaultFont.getSize()));
            } else {
            	setFont(_defaultFont);
            }

            return this;
        }
    }

    /**
     * Custom combo box for presenting the folder hierarchy to the user
     */
    private class MyComboBoxRenderer extends DefaultListCellRenderer {

        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {

            FolderEntry entry = (FolderEntry) value;
            super.getListCellRendererComponent(list, entry.getName(),
                    index, isSelected, cellHasFocus);

            // Swing paints the closed combo box's selected item with index -1. It is drawn
            // unindented, like the first row.
            if (index < 0) {
                index = 0;
            }

            // Indent all entries except TopEntries
            if (entry instanceof TopEntry) {
                index = 0;
            }
            // Each row is indented 8 pixels per position, so the third breadcrumb sits 16 pixels
            // in. TopEntries stay at the left edge.
            setBorder(new EmptyBorder(0, 8 * index, 0, 0));

            setIcon(entry.getIcon());
            setEnabled(true);

            Dimension size = getPreferredSize();
            // Fixed row height of 18 pixels, whatever the font or icon.
            size.height = 18;
            setPreferredSize(size);

            return this;
        }
    }

}
