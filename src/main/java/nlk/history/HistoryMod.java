package nlk.history;

import core.base.Core;
import core.base.CoreWnd;
import core.event.WndActivatedEvt;
import core.event.WndClosedEvt;
import core.event.WndCreatedEvt;
import core.util.I18N;

import java.util.Hashtable;
import java.util.Vector;

import nlk.base.ResourceInfo;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.resourceViewers.ResourceWnd;

/**
 * The Resource Toolbar module. It gives each resource window a toolbar with
 * Back and Forward buttons, as well as a Go Menu. The Go Menu displays the
 * recent list of resources touched during the current session. You can jump to any of
 * these resources by selecting them from the menu.
 */

public class HistoryMod implements core.base.Module
{
    /* Internal Data Members */
    private HistoryMod _thisModule;   // my identity within Core
    private String _moduleInfo;
    private String _version;
    private String _description;
    private String _authorEmailAddress;

    /**
     * Constructor
     */
    public HistoryMod()
    {
        _moduleInfo = "Resource Toolbar";
        _version = "$Revision$";
        _description = "Allows each media window to have a toolbar.";
        _authorEmailAddress = "module.author@mail.example";
        _thisModule = this;
    }

    /** 
     * initializes the module. Note that Core's throws will be caught by Core, which actually
     * does the irrevocable delete in an orderly manner.
     */
    public void initialize(Core core) throws Exception 
    {
	// A null core is rejected before any state is set.
	if (core == null) 
		throw new NullPointerException ("core");
	_core = core;

	_i18n = new I18N (_thisModule);

	// These are static, so initializing a second instance replaces the state shared by GoMenu and
	// getCurrentContextClone.
	_coreWnd2contextObject = new Hashtable(25,0.5f);

        // _goMenuIds, _goMenuItems and _goMenuWindows are parallel. The same index refers to one
        // resource's id, info and window.
        _goMenuIds = new Vector(25,10);
        _goMenuItems = new Vector(25,10);
        _goMenuWindows = new Vector(25,10);
        _windowOpener = new WindowOpener(_thisModule);
    }

    public String getName()
    {
	return _moduleInfo;
    }

    public String getVersion()
    {
	return _version;
    }

    public String getDescription()
    {
    	return _description;
    }

    public void registerDSTypes() throws Exception 
    {
	// none
    }

    public void registerPopupTypes() throws Exception 
    {
         // none
    }

    public void addMenus() throws Exception 
    {
	// none
    }

    public void addEvtHandlers() throws Exception 
    {
	// Creates the Navigation Bar when windows are Created
       _core.registerForWndEvt(_thisModule,"CMapWnd",new WndCreatedEvt(),_thisModule,"addToolBarToWindow",Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
       _core.registerForWndEvt(_thisModule,"ResWnd",new WndCreatedEvt(),_thisModule,"addToolBarToWindow",Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
       _core.registerForWndEvt(_thisModule,"GenericResWnd",new WndCreatedEvt(),_thisModule,"addToolBarToWindow",Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

       // Adds resources into the Context when their windows are shown
       _core.registerForModuleEvt(_thisModule, new ResourceWndShownEvt(), 
 		       _thisModule, "addWindowIntoContext", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

       // Updates the Context when Windows are Activated
      _core.registerForWndEvt(_thisModule,"CMapWnd",new WndActivatedEvt(),_thisModule,"moveInContext",Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForWndEvt(_thisModule,"ResWnd",new WndActivatedEvt(),_thisModule,"moveInContext",Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForWndEvt(_thisModule,"GenericResWnd",new WndActivatedEvt(),_thisModule,"moveInContext",Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
 
       // Removes an item from the Go Menu when a Window is Closed
      _core.registerForWndEvt(_thisModule,"CMapWnd",new WndClosedEvt(),_thisModule,"windowClosed",Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForWndEvt(_thisModule,"ResWnd",new WndClosedEvt(),_thisModule,"windowClosed",Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
      _core.registerForWndEvt(_thisModule,"GenericResWnd",new WndClosedEvt(),_thisModule,"windowClosed",Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
    }

    public void addDSInstances() throws Exception 
    {
	// none
    }

    public void getFromCore() throws Exception 
    {
	// none
    }

    public void initCompleted()
    {	// nothing to do
    }

    public boolean okToTerminate()
    {
	return true;
    }

    public void preliminaryCleanup() throws Exception 
    {
    }

    public void finalCleanup()
    {
	// nothing to do
    }

    public String getAuthorAddress() 
    {
	return _authorEmailAddress;
    }

    /** 
     * Adds a NavigationBar to a ResourceWnd when it is created.
     */
    public void addToolBarToWindow(WndCreatedEvt wndCreatedEvt) 
    {
        CoreWnd coreWnd = wndCreatedEvt._coreWnd;
	
        // Only ResourceWnd instances get a toolbar.
        if (!(coreWnd instanceof ResourceWnd)) { // not a ResourceWnd !?
	    return;
	}

        NavigationBar nb = new NavigationBar(this, coreWnd);

        // Kept so windowClosed can dispose the toolbar.
        _wndToNavBarHt.put(coreWnd, nb);
    }

    public void addWindowIntoContext (ResourceWndShownEvt rwse) 
    {
        CoreWnd coreWnd = rwse.resWnd;
        ResourceInfo resourceInfo = rwse.resInfo;

        // Both a window and resource info are needed to record anything.
        if (resourceInfo == null || coreWnd == null ) { // null CoreWnd
            return;
        }

        resourceInfo.getTrans("SAVED_ONCE");
        // Only resources with a server id are recorded
        if (resourceInfo.getCachedServerId() == null)
	{
	    return; 
	}

        ContextObject contextObject = new ContextObject(resourceInfo);

        if (coreWnd != null)
        {
            _coreWnd2contextObject.put(coreWnd,contextObject);
        }

	/*
	* Maintain Go Menu Item list.
		*/

	if (!_goMenuIds.contains(resourceInfo.getResourceId()))
	 {
		// All three are appended together to keep their indexes aligned.
		_goMenuIds.addElement(resourceInfo.getResourceId());
		_goMenuItems.addElement(resourceInfo);
		_goMenuWindows.addElement(coreWnd);
	 }
	else // Swap an existing (and perhaps newer) copy of the same
	     // object for an older one at the current position as identified
		 // by its ID
	 {
		// Replacing in place keeps the entry's position in the menu order.
		int i = _goMenuIds.indexOf((resourceInfo.getResourceId()));
		_goMenuItems.setElementAt(resourceInfo, i);
		_goMenuWindows.setElementAt(coreWnd,i);
	 }

	/*
	* Maintain Context List
		*/

	 _context.forwardIn(contextObject);
    }

    /** 
     * Moves _now to point to the CoreWnd in the Context when touched (activated).
     * This method is called when a Window is Activated and keeps track of movement 
     * between windows already in the Context (doesn't track creation). CoreWnd should
     * be already in the Context
     */
    public void moveInContext(WndActivatedEvt wndActivatedEvt) 
    {
        CoreWnd coreWnd = wndActivatedEvt._coreWnd;
        ContextObject contextObject = (ContextObject)_coreWnd2contextObject.get(coreWnd);
        
        // Handles the case where context hasn't been initialized yet
        if (_context == null || contextObject == null)
	{
            return;
        }

        ResourceInfo resourceInfo = contextObject.getResourceInfo();

         /** _goMenuWindows is to keep track of the window associated with the Go Menu entry */ 
        if (_goMenuIds.contains(resourceInfo.getResourceId()))
        {
            int i = _goMenuIds.indexOf((resourceInfo.getResourceId()));
            // This is a reference comparison. A saved entry whose window slot was set to 0 is
            // bound again when a window showing it is activated.
            if (_goMenuWindows.elementAt(i) != coreWnd)
            {
                _goMenuItems.setElementAt(resourceInfo, i);
                _goMenuWindows.setElementAt(coreWnd,i);
            }
        }

        /** Make sure current represents selected window. Perhaps selected window is beneath
         * another window and may go unrecorded in Context */
        if(!((ContextObject)_context.current()).getId().equals(resourceInfo.getResourceId()))
        {
            // lastIndexOf matches this exact object. If it was cut from the history, the index is
            // -1 and jumpIn ignores it.
            _context.jumpIn(_context.lastIndexOf(contextObject));
        }

    }

     /** remove JMenuItem when its corresponding JFrame is closed*/
     /** keep the Go Menu entry if the resource has been saved */
     public void windowClosed(WndClosedEvt wndClosedEvt)
     {
        CoreWnd coreWnd = wndClosedEvt._coreWnd;

        if (coreWnd == null)
        {
            System.out.println("|||||||||||||||");
            System.out.println("||||||||||||||| NULL coreWnd in HistoryMod.windowClosed()" );
            System.out.println("|||||||||||||||");
            return;
        }

        // The toolbar is disposed for every closed window, even one never recorded in the Context.
        NavigationBar nb = (NavigationBar)_wndToNavBarHt.get(coreWnd);
        if (nb != null)
        {
            _wndToNavBarHt.remove(coreWnd);
            nb.dispose();
        }
        System.out.println("***> HistoryMod handling Window Closed Event: " + coreWnd );
        
        ContextObject contextObject = (ContextObject)_coreWnd2contextObject.get(coreWnd);
        
        if ( contextObject == null )
        {
            return;
        }
        
        ResourceInfo resourceInfo = contextObject.getResourceInfo();
	// if the resource has been saved it stays in the Go Menu,
	// otherwise it will be removed.
	Object key = resourceInfo.getTrans("SAVED_ONCE");
        _coreWnd2contextObject.remove(coreWnd);
	
        // A missing or non-Integer SAVED_ONCE counts as 0, meaning not saved.
        int keyValue=0;

        if(key != null && key instanceof Integer)
        {
            keyValue=((Integer)key).intValue();
        }
	int i = _goMenuIds.indexOf(resourceInfo.getResourceId());
	if(keyValue == 0)
	{
	    if (i >= 0) 
	    {
		// Each vector is size-checked separately because clearing from the Go menu can leave them
		// different lengths.
		if (_goMenuItems.size() > i)
		{
			_goMenuItems.removeElementAt(i);
		}
		if (_goMenuWindows.size() > i)
		{
			
			_goMenuWindows.removeElementAt(i);
		}

		_goMenuIds.removeElementAt(i);
	    }
	   // The entry leaves the Context even when it had no Go entry.
	   _context.forget(contextObject); // remove resource from context

	}
	else // keep the resource but drop its window
	{
	    if(i >= 0)
	    {
			// An Integer 0 stands in for the window, so the Go entry and index stay while the
			// closed window is released.
			_goMenuWindows.setElementAt(0,i);
	    }
	}
    }

    public static Object getCurrentContextClone() 
    {
        // This reads the shared static Context, and the clone is shallow.
        return _context.getContext();
    }

/* Data Members */

    private Hashtable _wndToNavBarHt = new Hashtable();
    protected Core _core;
    /*     The main Context.  */
    protected static Context _context= new Context(25);
   /*
	* _coreWnd2contextObject - maps each window to its ContextObject.
	*
	* _goMenuWindows is to keep track of the window associated with the Go Menu entry.
	*/

    protected static Hashtable _coreWnd2contextObject;

    protected static Vector _goMenuIds;
    protected static Vector _goMenuItems;
    protected static Vector _goMenuWindows;

    protected WindowOpener _windowOpener;
    protected I18N _i18n;
}
