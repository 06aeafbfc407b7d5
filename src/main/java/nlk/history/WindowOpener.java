package nlk.history;

import core.base.Core;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.util.Vector;

import javax.swing.JOptionPane;

import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.event.resourceManager.GetResourceReaderEvt;
import nlk.event.resourceManager.GetResourceReaderRepEvt;
import nlk.event.resourceViewerFactory.ShowResourceInWnd_ResReaderEvt;

/**
 * Opens a history entry's resource, or raises the window that already shows it.
 */
public class WindowOpener {

    /**
     *  This class provides the interface to opening a concept map (collection)
     *  via logical interface objects used for displaying concept map names.
     *  It also holds the internal UI data structures for managing the active go
     *  menu concept map (collection) names.
     * */

    // constructor

    public WindowOpener(HistoryMod module ) {
		// These fields refer to the module's own vectors, so changes made through the module are
		// seen here.
		_thisModule = module;
        _core = _thisModule._core;
		_context = _thisModule._context; 
		_i18n = _thisModule._i18n; 
		_ids = _thisModule._goMenuIds;
		_items = _thisModule._goMenuItems;
		_windows = _thisModule._goMenuWindows;
    }

	/**
	 * @method load
	 * @param ri ResourceInfo
	 */
    public void load(ResourceInfo ri ) {
        // The outer catch only logs. No message is shown for failures outside the reply handling.
        try {

			// get a resource reader from resource manager;
			GetResourceReaderEvt grre = 
			new GetResourceReaderEvt(_thisModule, ri.getCachedServerId(),
				ri.getCachedProjectId(),ri.getResourceId(),
				"guest","guest",null);

			// prepare to get reply
			EventSynchronizer eventSync = new EventSynchronizer(_core,_thisModule );
			eventSync.addEventToPost(grre );
			eventSync.addExpectedReplyEvent(new GetResourceReaderRepEvt(  ) );
			eventSync.setNrExpectedReplies(1 );
			// would it be ok not to have a timeout limit ? 
			eventSync.setTimeout(-1); 
			eventSync.go(0, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD );

			// get the reply
			GetResourceReaderRepEvt repEvt = 
			(GetResourceReaderRepEvt) eventSync.getReplyEvent();

			// A window is requested only when a reply arrived with no exception. Otherwise the
			// error message is shown, and the stack trace is printed only if a reply exists.
			if(repEvt != null && repEvt._exception == null ){

				// open the resource in a window
				// this is the reader and associated keys
				ResourceReader resReader = repEvt._resourceReader;

				try {
					ShowResourceInWnd_ResReaderEvt showResourceEvt 
						= new ShowResourceInWnd_ResReaderEvt(_thisModule);
					showResourceEvt.resReader = resReader;
					_core.postModuleEvt(showResourceEvt );
		
				}catch (Exception xcp ){
					System.out.println("WindowOpener::openResourceInWindow");
					xcp.printStackTrace(); 

					// popup option panel message if exceptions occur
					CoreOptionPane.showMessage(_i18n.getString("openErrorTitle"),
						_i18n.getString("openErrorMsg"),JOptionPane.INFORMATION_MESSAGE);
				}
		
			} else {
				// still include any exception caught while sending evt
				if (repEvt != null )
					repEvt._exception.printStackTrace();

				// popup option panel message if exceptions occur
				CoreOptionPane.showMessage(_i18n.getString("openErrorTitle"),
					_i18n.getString("openErrorMsg"),JOptionPane.INFORMATION_MESSAGE);
			}
		
        }catch( Exception  xcp ) {
			System.out.println("WindowOpener::openResourceInWindow");
			xcp.printStackTrace(); 
		}
	}

 	/**
     *  Open the concept map (collection) in a window OR give focus to the
	 *  window that has it open.
	 *  @param o ContextObject
     * */
  
    public void open(ContextObject o ) {

        // Entries without an id or resource info are ignored.
        if( o == null ||  o.getId() == null || o.getResourceInfo() == null )
            return;
        
		// get the cwnd associated with this logical UI item
        int i=0;
       	CoreWnd w;

       	try {
			// get the index of the Id
           	i = _ids.lastIndexOf(o.getId() );
           	
           	// NOTE NEED A TEST TO VERIFY INDEX IS STILL VALID ???
           	// NOTE FOR NOW JUST HAGLE THROUGH EXCEPTION
           	
           	w = (CoreWnd) _windows.elementAt(i );

			// test just the CoreWnd main window pane
           	
           	if(w.getDialogParentFrame() != null ) // if non null Wnd still appears
				w.toFront();
 			else 
           		load(o.getResourceInfo() );

       	}catch(Exception xcp ) { // error getting hidden CoreWnd
			load(o.getResourceInfo() );
		}
    }
    
    // intance members
    private Core _core;
	private HistoryMod _thisModule;
    private Context _context;
	private Vector _windows;
    private Vector _ids;
    private Vector _items;
    private I18N _i18n;
}
