/*
 * Shows a save-as dialog where the user browses folders through a ResourceChooser, types a name
 * and picks Save or Cancel. The constructor builds the widgets from the chooser, wires list
 * selection to copy file names into the name field, lays everything out and starts browsing at the
 * resource's cached server and project. The caller runs showDlg() and, on SAVE_SELECTED, reads
 * getResultingResourceInfo(). handleSave validates the name, resolves the target server and folder
 * ids from the current folder, checks that folder's listing for a same-named resource of the same
 * MIME type, and then builds or updates the result.
 */
package nlk.util.resourceChoosers;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.util.FolderFetcher;


public class SaveDialog extends CoreDialog {
	
	
	/**
	 * Return codes of showDlg(), held in _selection: 0 once handleSave completes, 1 after Cancel
	 * or any other way of hiding the dialog.
	 */
	public static int SAVE_SELECTED     = 0;
	public static int CANCEL_SELECTED   = 1;

	private JButton _cloudViewBtn;

	// ------------------------------------------------------------------------  
	public SaveDialog(FolderFetcher ff, ResourceInfo resourceInfo, CoreWnd coreWnd) {
		
		super(coreWnd, true);
		
		// Must run before the buttons are built, because their labels come from the static text
		// fields that this call replaces on first use.
		initI18N();
		
		System.out.println("SD: Id of the five ri "+resourceInfo.getCachedProjectId());
		
		_resourceInfo               = resourceInfo;
		_folderFetcher				= ff;
		_rc                         = new ResourceChooser(ff, this);
		// Starting as cancel means that any way of hiding the dialog other than a completed
		// handleSave reports CANCEL_SELECTED.
		_selection                  = CANCEL_SELECTED;

		
		// Set up the components that go inside the dialog
		_hierarchyViewer            = _rc.getViewerComponent();
		_hierarchyViewerPane        = new JScrollPane(_hierarchyViewer);
		_hierarchyNav               = _rc.getNavigatorComponent();

		_saveBtn                   = new JButton(_saveBtnTxt);
		_cancelBtn                 = new JButton(_cancelBtnTxt);
		
		// form the default save name from the resource, then override it based on what is selected in the viewer 
		_saveNameFld			= new JTextField(_resourceInfo.getResourceName());


		// Copies the name of a selected non-directory entry into the name field, so picking an
		// existing file prefills its name; directories and file-system roots leave the typed name
		// as it is.
		_hierarchyViewer.addListSelectionListener(new ListSelectionListener() { 
			public void valueChanged(ListSelectionEvent e) {
				// The cast assumes every list element is a FolderEntry; entries of other kinds
				// fall through both branches without changing anything.
				FolderEntry fe = (FolderEntry) _hierarchyViewer.getSelectedValue();
				
				if( fe instanceof ViewEntry) {
					ViewEntry ve = (ViewEntry)fe;
					if(! ve.isDir( true )) { 
						_saveNameFld.setText( ve.getName() );
					}
				} else
				if( fe instanceof FileSystemEntry) {
					FileSystemEntry fse = (FileSystemEntry)fe;
					if( !fse._isRoot && !fse.isDir() ) {
						_saveNameFld.setText( fse.getName() );
					}
				}
			}
		} );

        // The navigation buttons are owned and driven by the chooser; the dialog only places them
        // in its layout.
        _parentDir  = _rc.getParentDirBtn(); 
        _myView     = _rc.getMyViewBtn() ;
        _placesView = _rc.getPlacesViewBtn(); 
        _cloudViewBtn = _rc.getCloudViewBtn();

		// SAVE btn
		_saveBtn.addActionListener( new ActionListener() { 
			public void actionPerformed(ActionEvent ae) { 
				handleSave();
			} 
		});
		
		// Cancel Btn
		_cancelBtn.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent ae) { 
				_selection = CANCEL_SELECTED;
				setVisible(false);
			}
		});

		
		// Lay out the components
		layoutNormal();
		
		// Relative location to main application frame
		Point pt = coreWnd.getLocation();
		// Offsets the dialog 20 pixels right and down from the main window, e.g. a window at (100,
		// 50) puts the dialog at (120, 70).
		setLocation(pt.x + 20, pt.y + 20);
		
		// start browsing in the folder the resource is cached in
		_rc.go(resourceInfo.getCachedServerId(), resourceInfo.getCachedProjectId());
	
	}  // ctor 


	// ------------------------------------------------------------------------  
	public void handleSave() {
		
		// Every failure below shows a message and returns with the dialog still open and
		// _selection unchanged.
		String errMsg = null;
		
		// Surrounding spaces are dropped, so a name made only of spaces counts as empty.
		String newName = _saveNameFld.getText().trim();
		
		if( newName == null || newName.length() <= 0) {
			errMsg = _ErrMsgNoNameEnteredMsgTxt;
		}
		else
		if( ! EditLinkDialog.isResourceNameValid( newName ) ) { 
			errMsg = _ErrMsgNameContainsInvalidChar;
		}
		
		if( errMsg != null) {
			CoreOptionPane.showMessage(this, _ErrMsgInvalidName, errMsg, JOptionPane.ERROR_MESSAGE );
			return;
		}
		
		// Resolves the target (server id, folder id) pair from what the chooser shows: a view
		// entry supplies its own resource id as the folder, My CMaps uses the local root info, the
		// cloud top entry uses the chooser's cloud folder reference, and any other top entry is
		// refused.
		FolderEntry fe = _rc.getCurrentFolder();
		
		ObjectId sid = null;
		ObjectId fid = null;
		
		if( fe instanceof ViewEntry) {
			ViewEntry ve = (ViewEntry)fe;
			sid = ve.getResourceInfo().getCachedServerId();
			fid = ve.getResourceInfo().getResourceId();
		}
		else
		if( fe instanceof TopEntry) {
			TopEntry te = (TopEntry)fe; 
			if( te.getType() == TopEntry.MY_CMAPS ) {
				
				try { 
					ResourceInfo rootInfo = _folderFetcher.getLocalInfo(); 
					sid = rootInfo.getCachedServerId();
					fid = rootInfo.getCachedProjectId();
					
				} catch(Exception xcp) {
					// On failure both ids stay null, so the check below reports that no folder is
					// selected.
					xcp.printStackTrace();
				}
			}
			else
			if( te.getType() == TopEntry.CLOUD_FOLDER ) { 
				sid = _rc.getCloudFolderRef().getServerId();
				fid = _rc.getCloudFolderRef().getResourceId();
			}
			else {
				CoreOptionPane.showMessage(this, _ErrMsgBadFolderTitleTxt, _ErrMsgBadFolderMsgTxt, JOptionPane.INFORMATION_MESSAGE );
				return;
			}
		}

		// Also catches a current folder that is neither a ViewEntry nor a TopEntry, since neither
		// id is assigned then.
		if( sid == null || fid == null) { 
			CoreOptionPane.showMessage(this, _ErrMsgBadFolder2TitleTxt, _ErrMsgBadFolder2MsgTxt, JOptionPane.INFORMATION_MESSAGE );
			return;
		}

		// Get the directory TOC and check if a resource with the same name and type already exists in that 
		// folder and that it's not the same resource that we are trying to save as.
		try {
			// Any exception from the listing or the code after it lands in the final catch, which
			// leaves the dialog open and _selection unchanged.
			Vector resourceInfos = _folderFetcher.getFolderTOC(sid, fid, "guest", "guest", null);
			ResourceInfo ri = null;
			String mt = _resourceInfo.getResourceMIMETypeRef().toString();
			
			if(resourceInfos != null) {
				// After the loop, ri is non-null only when a break kept a match, because each
				// non-matching entry resets it to null. Example: a listing [Map, notes] with
				// newName "map" and the same MIME type stops at index 0 with ri = Map.
				for(int i = 0; i < resourceInfos.size(); i++) {
					ri = (ResourceInfo)resourceInfos.elementAt(i);
					// A clash needs both the name and the MIME type to match ignoring case, so a
					// resource of another type with the same name is no clash.
					if( (SysUtils.compareToIgnoreCase(newName, ri.getResourceName()) == 0) && 
						(SysUtils.compareToIgnoreCase(mt, ri.getResourceMIMETypeRef().toString()) == 0)) {
							// A match that is the very resource being saved is kept as the target
							// without asking.
							if(_resourceInfo.getResourceId().toString().compareTo(ri.getResourceId().toString()) == 0) {
								break;
							} else {
								System.out.println("SaveDialog: Trying to replace an existing Resource.");
								String options[] = { _OverWriteYesOptionTxt, _OverWriteNoOptionTxt };
								int rc = CoreOptionPane.showMessage(this, _OverWriteTitleTxt,
								   _OverWriteMsgTxt, options, _OverWriteNoOptionTxt ); 
								
								// Index 1 is the second option, the No text, which is also the
								// default; choosing it keeps the dialog open so the user can
								// change the name.
								if( rc == 1 )
								{ 
									return;
								}
								
								break;
							}
					}
					else {
						ri = null;
					}
				}
			}

			// A kept match is reused and rewritten in place, so its resource id survives and the
			// save targets the existing resource; otherwise a fresh ResourceInfo is built from the
			// new name and the source's description, owner, creator and MIME type.
			_resultingResourceInfo = ri;
			
			if(ri == null) {
				_resultingResourceInfo = new ResourceInfo(	newName, 
															_resourceInfo.getResourceDescription(), 
															_resourceInfo.getResourceOwner(), 
															_resourceInfo.getResourceCreator(), 
															_resourceInfo.getResourceMIMETypeRef()
															);
			} else {
				_resultingResourceInfo.setResourceName(newName);
				_resultingResourceInfo.setResourceDescription(_resourceInfo.getResourceDescription());
				_resultingResourceInfo.setResourceOwner(_resourceInfo.getResourceOwner());
				_resultingResourceInfo.setResourceCreator(_resourceInfo.getResourceCreator());
			}
			
			// Both paths record the chosen folder and server so the caller knows where the result
			// belongs.
			_resultingResourceInfo.cacheProjectId( fid );
			_resultingResourceInfo.cacheServerId( sid );

			// Set only here, after the result is complete, so SAVE_SELECTED from this dialog comes
			// with a non-null getResultingResourceInfo().
			_selection = SAVE_SELECTED;

			setVisible(false);

		} catch(Exception xcp) {
			System.out.println("Printing stack trace in FBHelper::updateViews");
			xcp.printStackTrace();
		}
		
	} // handleSave


	// ------------------------------------------------------------------------  
	public ResourceInfo getResultingResourceInfo() { 
		return _resultingResourceInfo;
	}
		
	/**
	 * Returns whatever _selection holds when setVisible(true) returns; it reflects the user's
	 * choice only if that call blocks until a button hides the dialog.
	 */
	public int showDlg() {
		setVisible(true);
		return _selection;
	}

	// ------------------------------------------------------------------------  
	private void layoutNormal() {
		
		setTitle(_SaveAsTitleTxt);
		
		// Three grid rows: the navigator combo and the nav buttons on row 0, the list viewer
		// spanning two columns on row 1, and the name field with Save and Cancel on row 2.
		GridBagLayout gbl = new GridBagLayout();
		this.getContentPane().setLayout(gbl);
		
		GridBagConstraints gbc = new GridBagConstraints();
		
		_hierarchyNav.setPreferredSize(new Dimension(250, 24));
		_hierarchyNav.setMinimumSize(  new Dimension(250, 24));
		
		gbc.insets = new Insets(13, 13, 5, 5);
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 0.0;  gbc.weighty = 0.0;
		add(_hierarchyNav, gbc, 0, 0, 1, 1);

		
		JPanel navButtons = new JPanel();
		navButtons.add(_parentDir);
		navButtons.add(_myView);
		navButtons.add(_cloudViewBtn);
		navButtons.add(_placesView);
		
		// Only the insets change here; fill NONE, the NORTHWEST anchor and the zero weights carry
		// over from the shared constraints object.
		gbc.insets = new Insets(11, 9, 5, 5);
		add(navButtons, gbc, 1, 0, 3, 1);
		
		
        _hierarchyViewerPane.setPreferredSize(new Dimension(350, 150));
		_hierarchyViewerPane.setMinimumSize(new Dimension(200, 150)); 
		gbc.insets = new Insets(2, 13, 2, 13);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// Only the viewer gets horizontal weight, so any extra width goes to it.
		gbc.weightx = 100;  gbc.weighty = 0;
		add(_hierarchyViewerPane, gbc, 0, 1, 2, 1);
		
		
		// fill HORIZONTAL and weightx 100 are still set from the viewer row and apply to the save
		// area as well.
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.insets = new Insets(2, 13, 13, 13);
		
		JPanel saveArea = new JPanel();
		JLabel saveNameLbl = new JLabel(_saveNameLabelTxt);
		_saveNameFld.setPreferredSize(new Dimension(200, 24));
		_saveNameFld.setMinimumSize( new Dimension(180, 24));
		
		saveArea.add(saveNameLbl);
		saveArea.add(_saveNameFld);
		saveArea.add(_saveBtn);
		saveArea.add(_cancelBtn);
		
		add(saveArea, gbc, 0, 2, 2, 1);
		
		setSize(454,272);
		
		// pack() resizes the dialog to the preferred sizes set above, replacing the 454 by 272
		// size; the size is then fixed.
		pack();
		setResizable(false);
	}

	/**
	 * Sets grid position and span on the shared constraints before adding; GridBagLayout keeps its
	 * own copy, so later changes to gbc don't move components already added.
	 */
	private void add(Component c, GridBagConstraints gbc, int x, int y, int w, int h) {
		gbc.gridx = x;      gbc.gridy = y;
		gbc.gridwidth = w;  gbc.gridheight = h;
		this.getContentPane().add(c,gbc);
	}


	// ------------------------------------------------------------------------  
	//
	// Support Method
	//
	
	protected void initI18N()

	{

		// The texts are static and shared by all SaveDialogs, so the bundle is read once per class
		// load; the initial values below hold only until that first read.
		if (_bI18NInited)
			return;

		_bI18NInited = true;

		I18N i18n = new I18N("nlk.util.resourceChoosers.encodings.SaveDialog");

		_saveBtnTxt = i18n.getString("saveBtn");
		_cancelBtnTxt = i18n.getString("cancelBtn");

		_placesViewIconName = i18n.getString("placesViewIconName");
		_placesViewRolloverIconName = i18n.getString("placesViewRolloverIconName");
		_placesViewPressedIconName = i18n
				.getString("placesViewPressedIconName");
		_placesViewToolTipTxt = i18n.getString("placesViewToolTip");

		_myViewIconName = i18n.getString("myViewIconName");
		_myViewRolloverIconName = i18n.getString("myViewRolloverIconName");
		_myViewPressedIconName = i18n.getString("myViewPressedIconName");
		_myViewToolTipTxt = i18n.getString("myViewToolTip");

		_parentDirIconName = i18n.getString("parentDirIconName");
		_parentDirRolloverIconName = i18n
				.getString("parentDirRolloverIconName");
		_parentDirPressedIconName = i18n.getString("parentDirPressedIconName");
		_parentDirToolTipTxt = i18n.getString("parentDirToolTip");

		_ErrMsgInvalidName = i18n.getString("ErrMsgInvalidName");
		_ErrMsgNameContainsInvalidChar = i18n
				.getString("ErrMsgNameContainsInvalidChar");
		_ErrMsgNoNameEnteredMsgTxt = i18n.getString("ErrMsgNoNameEnteredMsg");
		_ErrMsgBadFolderTitleTxt = i18n.getString("ErrMsgBadFolderTitle");
		_ErrMsgBadFolderMsgTxt = i18n.getString("ErrMsgBadFolderMsg");
		_ErrMsgBadFolder2TitleTxt = i18n.getString("ErrMsgBadFolder2Title");
		_ErrMsgBadFolder2MsgTxt = i18n.getString("ErrMsgBadFolder2Msg");

		_OverWriteTitleTxt = i18n.getString("OverWriteTitle");
		_OverWriteMsgTxt = i18n.getString("OverWriteMsg");
		_OverWriteYesOptionTxt = i18n.getString("OverWriteYesOption");
		_OverWriteNoOptionTxt = i18n.getString("OverWriteNoOption");

		_SaveAsTitleTxt = i18n.getString("SaveAsTitle");

		_saveNameLabelTxt = i18n.getString("saveNameLabel");

	}

	private static boolean _bI18NInited = false;

	private static String _saveBtnTxt = "Save";

	private static String _cancelBtnTxt = "Cancel";

	private static String _placesViewIconName = "places.gif";

	private static String _placesViewRolloverIconName = "places_rollover.gif";

	private static String _placesViewPressedIconName = "places_pressed.gif";

	private static String _placesViewToolTipTxt = "Places";

	private static String _myViewIconName = "myview.gif";

	private static String _myViewRolloverIconName = "myview_rollover.gif";

	private static String _myViewPressedIconName = "myview_pressed.gif";

	private static String _myViewToolTipTxt = "My CMaps";

	private static String _parentDirIconName = "parent.gif";

	private static String _parentDirRolloverIconName = "parent_rollover.gif";

	private static String _parentDirPressedIconName = "parent_pressed.gif";

	private static String _parentDirToolTipTxt = "Up";

	private static String _ErrMsgInvalidName = "Invalid Resource Name";

	private static String _ErrMsgNoNameEnteredMsgTxt = "Please enter a name for this resource.";

	private static String _ErrMsgNameContainsInvalidChar = "The resource name contains invalid characters.";

	private static String _ErrMsgBadFolderTitleTxt = "Invalid Folder selected";

	private static String _ErrMsgBadFolderMsgTxt = "You can't save to the general places view.  You must save to a place.";

	private static String _ErrMsgBadFolder2TitleTxt = "Invalid Folder selected";

	private static String _ErrMsgBadFolder2MsgTxt = "Please select a folder or place in which to save this resource.";

	private static String _OverWriteTitleTxt = "Overwrite Resource";

	private static String _OverWriteMsgTxt = "A Resource with this name already exists in this folder, do you want to overwrite it?";

	private static String _OverWriteYesOptionTxt = "Yes";

	private static String _OverWriteNoOptionTxt = "No";

	private static String _SaveAsTitleTxt = "Save As...";

	private static String _saveNameLabelTxt = "File name:";


	
	
	
	// ------------------------------------------------------------------------  
	// Data
	
	private ResourceChooser _rc;
	
	private JComboBox  _hierarchyNav;
	private JList       _hierarchyViewer;
	private JScrollPane   _hierarchyViewerPane;
	
	private JButton _saveBtn;
	private JButton _cancelBtn;

	private JButton _parentDir;
	private JButton _placesView;
	private JButton _myView;
	
	private JTextField _saveNameFld;
	
	private ResourceInfo      _resourceInfo;
	/**
	 * Null until handleSave succeeds; afterwards holds the name, server and folder chosen for the
	 * save.
	 */
	private ResourceInfo 	  _resultingResourceInfo;

    private FolderFetcher _folderFetcher;

	/**
	 * SAVE_SELECTED or CANCEL_SELECTED; written by handleSave and the Cancel button, read by
	 * showDlg.
	 */
	private int					_selection;
}
