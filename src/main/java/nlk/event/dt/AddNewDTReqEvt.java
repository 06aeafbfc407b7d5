package nlk.event.dt;

import core.base.CoreWnd;
import core.event.ModuleEvt;

import nlk.base.GraphicalNode;
import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.user.DTUserAuthenticator;
import nlk.util.CMapComponent;

/**
 * Fired to request creation of a new DT in the Project represented by
 * the ResourceInfo for map.
 *
 * -- Constructed two ways:
 *    1. programatic addition
 *    2. interactive addition - from CMapComponent (ConceptMap/ConceptMapView)
 *
 */
public class AddNewDTReqEvt extends ModuleEvt {

    // Public refs to the calling window and component
	public CoreWnd          _coreWnd;
	public CMapComponent    _cmapComponent;

	public GraphicalNode    _gNode; // null unless DT refers to a node 

	// -- bypassPermissions default = false: override & set to do so
	public boolean			_bypassPermissions = false; 
     
	// -- set to false to prevent opening new DT window
    public boolean			_openDT = true;  

	// Following used by programatic dtAddition:
    public ObjectId         _serverId;
    public ObjectId         _projectId;
    public DTProperties		_dtProperties;
    public String           _dtName;
    public DTUserAuthenticator _userInfo;
	     
    public AddNewDTReqEvt() {
        super(null);
    }
  
    /**
     * Programmatic form: only the server and project are set, and the window, component, node and
     * DT details stay null.
     */
    public AddNewDTReqEvt(core.base.Module modulePtr, ObjectId serverId, ObjectId projectId) {
        super(modulePtr);
        _serverId = serverId;
        _projectId = projectId;
    }

    /**
     * Programmatic form with the DT details supplied; the window, component and node stay null.
     */
    public AddNewDTReqEvt(core.base.Module modulePtr, ObjectId serverId, ObjectId projectId,
				DTProperties dtProperties, String dtName, DTUserAuthenticator userInfo) {
        super(modulePtr);
        _serverId = serverId;
        _projectId = projectId;
        _dtProperties = dtProperties;
        _dtName = dtName;
        _userInfo = userInfo;
    }

	/**
	 * Interactive form: cmapComponent must not be null, because it is dereferenced right away to
	 * find the server and project.
	 */
	public AddNewDTReqEvt(core.base.Module modulePtr, CoreWnd coreWnd, 
            CMapComponent cmapComponent, GraphicalNode gNode) {
        
        super(modulePtr);
        _coreWnd = coreWnd;

        _cmapComponent = cmapComponent;
		// The server and project ids come from the map's cached resource info rather than from the
		// caller.
		ResourceInfo ri = _cmapComponent.getGraphicalConceptMapRef().getConceptMapRef().
			getResourceInfoRef();
		_serverId = ri.getCachedServerId();
		_projectId = ri.getCachedProjectId();
	
	    _gNode = gNode;
		// _dtProperties, _dtName, _userInfo stay null
     }

	/**
	 * Interactive form with DT details; the window comes from the component itself instead of a
	 * parameter.
	 */
	public AddNewDTReqEvt(core.base.Module modulePtr, CMapComponent cmapComponent, 
			GraphicalNode gNode, DTProperties dtProperties, String dtName, 
			DTUserAuthenticator userInfo) {
        
        super(modulePtr);
        _cmapComponent = cmapComponent;
		ResourceInfo ri = _cmapComponent.getGraphicalConceptMapRef().getConceptMapRef().
			getResourceInfoRef();
		_serverId = ri.getCachedServerId();
		_projectId = ri.getCachedProjectId();
		_gNode = gNode;
		_coreWnd = _cmapComponent.getContainingCoreWnd();
    
        _dtProperties = dtProperties;
        _dtName = dtName;
        _userInfo = userInfo;
    }

} // end of nlk::event::dt::AddNewDTReqEvt class
