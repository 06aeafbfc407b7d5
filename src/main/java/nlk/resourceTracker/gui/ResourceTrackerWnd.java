/*
 * Builds a window with a side panel for choosing resources and two tables: tracked resources on
 * top and, below, the links of the tracked entry last clicked. init must run before setModule or
 * any table method, because initWnd is what creates both tables. setModule then attaches icons and
 * registers the module as observer of both tables. setResourceTracker supplies the tracker that
 * loadTrackedEntryTableData reads on a background thread. Single clicks notify the module and, in
 * the top table, fill the bottom table; double clicks ask the module to open the clicked resource.
 */
package nlk.resourceTracker.gui;

import core.base.Core;
import core.base.CoreWnd;
import core.exception.ImageNotFoundXcp;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.ImageLoader;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import nlk.base.ResourceInfo;
import nlk.resourceTracker.ResourceTracker;
import nlk.resourceTracker.ResourceTrackerMod;
import nlk.resourceTracker.ResourceTrackerUtils;
import nlk.resourceTracker.data.ResourceLinkEntry;
import nlk.resourceTracker.data.TrackedEntry;
import nlk.resourceTracker.gui.entryTable.EntryDragGestureListner;
import nlk.resourceTracker.gui.entryTable.EntryTable;
import nlk.resourceTracker.gui.entryTable.ResourceLinkEntryTableModel;
import nlk.resourceTracker.gui.entryTable.TrackedEntryDragGestureListener;
import nlk.resourceTracker.gui.entryTable.TrackedEntryTableModel;

public class ResourceTrackerWnd extends CoreWnd
{
	//=============================================================================================
	// ResourceTrackerWnd Static Public Attributes
	//=============================================================================================
	public static final String WND_NAME = "ResourceTrackerWnd";
	
	//=============================================================================================
	// ResourceTrackerWnd Constants
	//=============================================================================================
	private static final int DEFAULT_WND_WIDTH = 700;
	private static final int DEFAULT_WND_HEIGHT = 500;
	private static final String IN_LINK_IMAGE_NAME = "in_links.gif";
	private static final String OUT_LINK_IMAGE_NAME = "out_links.gif";
	
	private static final String BUNDLE_PATH = "nlk.resourceTracker.encodings.ResourceTrackerWnd";
	//=============================================================================================
	// ResourceTrackerWnd Static Attributes
	//=============================================================================================
	private static I18N _I18N;
	
	//=============================================================================================
	// ResourceTrackerWnd Attributes
	//=============================================================================================
	private boolean[] _checkedColumns;
	private EntryTable _resourceLinkEntryTable;
	private EntryTable _trackedEntryTable;
	private ResourceTracker _resourceTracker;
	private ResourceTrackerMod _rtMod;
	private String _wndTitle;
	
/*****************************************************************************
 * Public Constructors
 ****************************************************************************/
	public ResourceTrackerWnd( Core c)
	{
		super( c);
		if( _I18N == null){
			_I18N = new I18N( BUNDLE_PATH);
		}
		_wndTitle = _I18N.getString( "WindowTitle_ResourceTracker");
	}
	public static String getStaticWndType()
	{
		return WND_NAME;
	}

/*****************************************************************************
 * Public Methods
 ****************************************************************************/
    public String getContainerType()
    {
    	return WND_NAME;
    }	
	public void init( boolean bWndVisible)
	{
		initWnd();
		// initWnd runs first so the content pane and both tables exist before the base class init
		// runs.
		super.init( bWndVisible);
	}
	public void setResourceTracker( ResourceTracker tracker)
	{ 
		_resourceTracker = tracker; 
		// The title becomes the localized window title, a dash, then the tracked resource's name,
		// so the tracker must not be null.
		setTitle( _wndTitle +" - "+ _resourceTracker.getKMResourceInfo().getResourceName()) ;
	}
	public ResourceTracker getResourceTracker(){ return _resourceTracker; }
	public ResourceTrackerMod getResourceTrackerMod(){ return _rtMod; }
	public void setModule( ResourceTrackerMod module)
	{ 
		_rtMod = module; 
		ImageIcon inLinksIcon = null; 
		ImageIcon outLinksIcon = null; 
		// If the first image fails, the second is never tried and both icons stay null; if only
		// the second fails, the in-link icon is kept. Either way the tables receive whatever was
		// loaded, nulls included.
		try{ 
			inLinksIcon = ImageLoader.getImageAsImageIcon( _rtMod, IN_LINK_IMAGE_NAME);
			outLinksIcon = ImageLoader.getImageAsImageIcon( _rtMod, OUT_LINK_IMAGE_NAME);
		} 
		catch( ImageNotFoundXcp imageNotFoundXcp){
			imageNotFoundXcp.printStackTrace();
		} 
		_trackedEntryTable.setInLinkIcon( inLinksIcon);
		_trackedEntryTable.setOutLinkIcon( outLinksIcon); 
		_resourceLinkEntryTable.setInLinkIcon( inLinksIcon);
		_resourceLinkEntryTable.setOutLinkIcon( outLinksIcon); 
		
		// From here on the module receives the "Row Selected" notifications sent by both tables'
		// mouse handlers.
		_trackedEntryTable.getEntryTableObservable().addObserver( _rtMod);
		_resourceLinkEntryTable.getEntryTableObservable().addObserver( _rtMod);
	}
	public void setTrackedEntryTableFilter( int filter)
	{
		// The link table is emptied so it no longer shows links for a tracked row the new filter
		// may have hidden.
		_resourceLinkEntryTable.clearTableData();
		_trackedEntryTable.applyFilter( filter);
		_trackedEntryTable.repaint();
	}
	public void setViewOptions( boolean[] checkedColumns)
	{
		// Only the tracked-entry table's columns change; the link table keeps all of its columns.
		_trackedEntryTable.showHideColumns( checkedColumns);
		
		_trackedEntryTable.repaint();
	}
	public boolean[] getCheckedColumns() { return _checkedColumns; }
	
	public Vector getTrackedEntrySpreadsheetHeaders(){ return _trackedEntryTable.getColumnNames(); }
	public Vector getTrackedEntrySpreadsheetData(){ return _trackedEntryTable.getViewData(); }
	public TrackedEntry getSelectedTrackedEntry()
	{
		Vector v = _trackedEntryTable.getViewData();
		// getSelectedRow gives a view row, or -1 with no selection, in which case null is
		// returned.
		int selectedRow = _trackedEntryTable.getSelectedRow();
		if( selectedRow == -1){
			return null;
		}
		// The view row is turned into a model index before it is used to index the data vector.
		int row = _trackedEntryTable.getModelIndex( selectedRow);
		return (TrackedEntry)v.get( row);
	}
	public ResourceLinkEntry getSelectedResourceLinkEntry()
	{
		// Same lookup as getSelectedTrackedEntry, applied to the link table.
		Vector v = _resourceLinkEntryTable.getViewData();
		int selectedRow = _resourceLinkEntryTable.getSelectedRow();
		if( selectedRow == -1){
			return null;
		}
		int row = _resourceLinkEntryTable.getModelIndex( selectedRow);
		return (ResourceLinkEntry)v.get( row);
	}
	
	public void refreshTables()
	{
		_trackedEntryTable.repaint();
		_resourceLinkEntryTable.repaint();
	}
/*****************************************************************************
 * Private Methods
 ****************************************************************************/
	private void initWnd()
	{
		JPanel mainPanel = new JPanel( new GridBagLayout());
		// The side panel sits in column 0 at its preferred size (weights 0, fill NONE), and the
		// tables panel in column 1 takes all extra space.
		mainPanel.add( new ResourceSelectionSidePanel( this),
			new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.NONE, new Insets( 13, 13, 13, 13), 0, 0));
		JPanel tablesPanel = new JPanel( new GridBagLayout());
		
		_trackedEntryTable = new EntryTable( new TrackedEntryTableModel( ResourceTrackerUtils.EMPTY_VECTOR), this);
		// The model gets a back-reference to the table it drives before any data is set.
		_trackedEntryTable.getEntryTableModel().setEntryTable( _trackedEntryTable);
		
    	// Thirteen flags in the order ViewOptionsDlg lists its boxes: resource name, linked by,
    	// links to, group and type shown; creator, MIME type, owner and description hidden; path,
    	// created and modified dates shown; size hidden.
    	_checkedColumns = new boolean[]{ true, true, true, true, true, false, false, false, false, true, true, true, false};
    	setViewOptions( _checkedColumns);
    			
		// Only the tracked-entry table gets drag support.
		EntryDragGestureListner etdgl = new TrackedEntryDragGestureListener( _trackedEntryTable);
		_trackedEntryTable.setUpDrag( etdgl);
		
		_trackedEntryTable.addMouseListener( new MouseAdapter(){
			public void mouseClicked( MouseEvent me)
			{
				// Swing reports a double click as a click with count 1 followed by one with count
				// 2, so a double click also runs this branch first and refills the link table
				// before the resource is opened.
				if( me.getClickCount() == 1 && me.getButton() == MouseEvent.BUTTON1){
					Point point = new Point( me.getX(), me.getY());
					int viewRow = _trackedEntryTable.rowAtPoint( point);
					Vector v = _trackedEntryTable.getViewData();
					int row = _trackedEntryTable.getModelIndex( viewRow);
					
					// In-links come first, then out-links, merged into one list for the bottom
					// table.
					Vector links = new Vector();
					// The module registered in setModule hears of the selection before the link
					// table is refilled.
					_trackedEntryTable.getEntryTableObservable().setChangedAndNotify( "Row Selected");
					TrackedEntry te = (TrackedEntry)v.get( row);
					links.addAll( te.getInLinkVector());
					links.addAll( te.getOutLinkVector());
					_resourceLinkEntryTable.clearTableData();
					_resourceLinkEntryTable.setTableData( links);
					_resourceLinkEntryTable.repaint();
				}
				else if( me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1){
					Point point = new Point( me.getX(), me.getY());
					int viewRow = _trackedEntryTable.rowAtPoint( point);
					Vector v = _trackedEntryTable.getViewData();
					int row = _trackedEntryTable.getModelIndex( viewRow);
					
					ResourceInfo ri = ((TrackedEntry)v.get( row)).getResourceInfo();
					try{
						// A failure to open is only printed, so the window stays in use.
						_rtMod.openResource( ri);
					}
					catch( Exception xcp){
						xcp.printStackTrace();
					}
				}
			}
		});
		
		// The vertical scrollbar is always shown; the horizontal one only when the columns are
		// wider than the view. The preferred size is just a starting size that the GridBag weights
		// can stretch.
		JScrollPane trackedEntryTableScrollPane = new JScrollPane( _trackedEntryTable, 
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		trackedEntryTableScrollPane.getViewport().setBackground( Color.WHITE);
		trackedEntryTableScrollPane.setPreferredSize( new Dimension( 500, 200));

		// Row 0 with both weights at 1, so the two tables split the height equally; no left inset
		// because the side panel already has one.
		tablesPanel.add( trackedEntryTableScrollPane,
			new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets( 13, 0, 13, 13), 0, 0)); 
		
		_resourceLinkEntryTable = new EntryTable( new ResourceLinkEntryTableModel( ResourceTrackerUtils.EMPTY_VECTOR), this);
		_resourceLinkEntryTable.getEntryTableModel().setEntryTable( _resourceLinkEntryTable);
		
		_resourceLinkEntryTable.addMouseListener( new MouseAdapter(){
			public void mouseClicked( MouseEvent me)
			{
				if( me.getClickCount() == 1 && me.getButton() == MouseEvent.BUTTON1){
					Point point = new Point( me.getX(), me.getY());
					int viewRow = _resourceLinkEntryTable.rowAtPoint( point);
					Vector v = _resourceLinkEntryTable.getViewData();
					int row = _resourceLinkEntryTable.getModelIndex( viewRow);
					
					_resourceLinkEntryTable.getEntryTableObservable().setChangedAndNotify( "Row Selected");
					ResourceLinkEntry rle = (ResourceLinkEntry)v.get( row);
					// A single click on a link only notifies observers and writes the entry to the
					// debug output.
					ResourceTrackerUtils.debug( "ResourceTrackerWnd", "mouseClicked", "\n"+ rle.toString());
				}
				else if( me.getClickCount() == 2 && me.getButton() == MouseEvent.BUTTON1){
					Point point = new Point( me.getX(), me.getY());
					int viewRow = _resourceLinkEntryTable.rowAtPoint( point);
					Vector v = _resourceLinkEntryTable.getViewData();
					int row = _resourceLinkEntryTable.getModelIndex( viewRow);
					
					ResourceLinkEntry rle = (ResourceLinkEntry)v.get( row);
					try{
						// Links are opened by their reference and name, whereas tracked entries
						// are opened by their ResourceInfo.
						_rtMod.openResource( rle.getResourceReference(), rle.getResourceName());
					}
					catch( Exception xcp){
						xcp.printStackTrace();
					}
				}
			}
		});
		
		JScrollPane resourceLinkEntryTableScrollPane = new JScrollPane( _resourceLinkEntryTable, 
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		resourceLinkEntryTableScrollPane.getViewport().setBackground( Color.WHITE);
		resourceLinkEntryTableScrollPane.setPreferredSize( new Dimension( 500, 200));
		
		tablesPanel.add( resourceLinkEntryTableScrollPane, 
			new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets( 0, 0, 13, 13), 0, 0)); 
		
		mainPanel.add( tablesPanel, 
			new GridBagConstraints( 1, 0, 1, 1, 1, 1, GridBagConstraints.FIRST_LINE_START, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0), 0, 0));
		getContentPane().add( mainPanel);
		
		// The window starts at 700x500. The open-time flags below may then limit it to the visible
		// screen area and fit it to its contents, while centering always uses the 700x500 default.
		setSize( DEFAULT_WND_WIDTH, DEFAULT_WND_HEIGHT);
		restrictSizeToVisibleAreaOnOpen( true);
		fitContentsOnOpen( true);
		packWhenOpened( true);
		ResourceTrackerUtils.centerOnScreen( this, DEFAULT_WND_WIDTH, DEFAULT_WND_HEIGHT); 		
	}

	protected void loadTrackedEntryTableData( final List resourceTypes, final boolean loadAll)
	{
		// Both tables are emptied on the calling thread before loading starts, so no old rows or
		// links remain while the new data loads.
		_trackedEntryTable.clearTableData();
		_trackedEntryTable.repaint();
		_resourceLinkEntryTable.clearTableData();
		_resourceLinkEntryTable.repaint();
		
		try{
			// resources are loaded off the calling thread while a progress dialog is shown
			Thread t = new Thread( "ResourceTracker-Progress"){
				public void run()
				{
					// The progress dialog is created on the loading thread and passed to the
					// tracker; it is disposed only after the new data is set.
					CoreProgressDialog cpd = new CoreProgressDialog( _I18N.getString( "CoreProgressDialog_Title_TrackingResources"), 
						_I18N.getString( "CoreProgressDialog_Msg_LoadingResources"), "", 2, ResourceTrackerWnd.this, true);
					// With loadAll set, resourceTypes is ignored and every resource is fetched;
					// otherwise only the listed types are fetched.
					Vector v = loadAll ? _resourceTracker.getAllResources( cpd) : _resourceTracker.getResources( resourceTypes, cpd);
					_trackedEntryTable.setTableData( v);
					_trackedEntryTable.repaint();
					cpd.dispose();
				}
			};
			t.start();
		}
		catch( Exception e){
			e.printStackTrace();
		}
	}
}
