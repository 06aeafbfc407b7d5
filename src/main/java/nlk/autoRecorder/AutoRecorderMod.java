package nlk.autoRecorder;

import core.base.Core;
import core.base.CoreWnd;
import core.base.Module;
import core.event.MenuItemChosenEvt;
import core.event.WndActivatedEvt;
import core.event.WndOpenedEvt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.ConceptMap;
import nlk.base.Connection;
import nlk.base.LinkingPhrase;
import nlk.base.Node;
import nlk.base.ObjectId;
import nlk.base.PartReader;
import nlk.base.PartWriter;
import nlk.base.PartWriterData;
import nlk.base.ResourceInfo;
import nlk.base.ResourceReader;
import nlk.cmap.CMapWnd;
import nlk.event.resourceManager.PartReaderRegistrationEvt;
import nlk.event.resourceManager.PartWriterRegistrationEvt;
import nlk.mapHistory.MapHistoryStorableEventHandler;
import nlk.util.CMapComponent;
import nlk.util.CMapSettings;
import nlk.util.Cloner;
import nlk.util.UserInfo;
import nlk.util.storableEvents.Action;
import nlk.util.storableEvents.EntityModifiedAction;
import nlk.util.storableEvents.ReplaceCMapAction;

/**
 * AutoRecorderMod records the sequence of actions performed on each opened CMap.
 * 
 * The data about each CMapWnd opened is kept in an AutoRecorderJob.
 */
public class AutoRecorderMod implements Module, PartWriter, PartReader {

    //other useful variables
    protected String MAKING = "making";
    /**
     * The state check in handlecmapChangedEvt compares by reference, so _state must hold these
     * same field instances, not equal strings built elsewhere.
     */
    protected String NO_MAKING = "noMaking";
    protected String CLEAR = "clear";
    protected String RUNNING = "running";

    public AutoRecorderMod() {
    }
    
    //------------------------------------------------------------------------
    /**
     * Called by the system in order to initialize the module.
     */
    @SuppressWarnings("unchecked")
    public void initialize(Core argCore) {

        if (argCore == null) {
            throw new NullPointerException("core");
        }
        // All tables but _resourceReaders are keyed by CMapComponent. _resourceReaders is keyed by
        // ConceptMap instance. Hashtable rejects null keys and values, so any put with a null
        // component or reader throws.
        _htMapHistories = new Hashtable(2);
        _resourceReaders = new Hashtable();
        _CMapActual = new Hashtable(2);
        _state = new Hashtable(2);
        _MHJobs = new Hashtable(2);
        
        _core = argCore;
        
         // Built after _core is set, because the handler receives it.
         _actionHandler = new MapHistoryStorableEventHandler(this, _core);

    } // end of initialize
    //------------------------------------------------------------------------
    /**
     * This module have no data structures.
     */
    public void registerDSTypes() throws Exception {
    } // end of RegisterDSTypes
    //------------------------------------------------------------------------
    /**
     * This module has no pop-ups.
     */
    public void registerPopupTypes() throws Exception {
    } // end of registerPopupTypes
    //------------------------------------------------------------------------
    /**
     * AutoRecorderModule doesn't have menus
     */
    public void addMenus() throws Exception {
    } // end of addMenus
    //------------------------------------------------------------------------
    /**
     * Add this module's event handlers
     */
    public void addEvtHandlers() throws Exception {
        // Register for module events that we care about: cmapEvt & AutoRecorderEvt
        //  request handleWndActivatedEvt to _core
        _core.registerForWndEvt(this, "CMapWnd", new WndActivatedEvt(), this, "handleWndActivatedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        //  request handlecmapChangedEvt to _core
        _core.registerForModuleEvt(this, new nlk.event.cmap.CMapEntityAddedEvt(), this, "handlecmapChangedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        // Every map-change event goes to one handler, which dispatches on the concrete event type.
        _core.registerForModuleEvt(this, new nlk.event.cmap.CMapEntityModifiedEvt(), this, "handlecmapChangedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        _core.registerForModuleEvt(this, new nlk.event.cmap.CMapEntityDeletedEvt(), this, "handlecmapChangedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

        //  request handleAutoRecorderEvt to _core
        _core.registerForModuleEvt(this, new AutoRecorderEvt(), this, "handleAutoRecorderEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        
        _core.registerForWndEvt(this, "CMapWnd", new WndOpenedEvt(), this, "handleWndOpenedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
         _core.registerForModuleEvt(this, new nlk.event.cmap.CMapModifiedLayoutEvt(), this, "handlecmapChangedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
         _core.registerForModuleEvt(this, new nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt(), this, "handlecmapChangedEvt", Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);
        
    } // End of addEvtHandlers
    //------------------------------------------------------------------------
    /**
     * Add this module's data structure instances
     */
    public void addDSInstances() throws Exception {
    } // end of addDSInstances
    //------------------------------------------------------------------------
    /**
     * Obtain references from other components. Called after initialize.
     */
    public void getFromCore() throws Exception {

        //* Get the part writer registration event and load it
        //       with the MIME content-type as well as a symbolic name
        //       for the part data in the saved output file.

        PartWriterRegistrationEvt regEvt = new PartWriterRegistrationEvt(this,
            "x-cmap/x-storable", "autoRecorderPartWriter", this, 0);
        // A failed registration is ignored and initialization continues.
        try {
            _core.postModuleEvt(regEvt);
        } catch (Exception xcp) {
        }

        //* Get our part reader registration event and load it
        //       with the MIME content-type, a symbolic name and the
        //       names of the parts it reads back ("MapHistory").
        Vector partNamesVector = new Vector(1);
        // This part name must match the key readData looks up and the name getData writes.
        partNamesVector.add("MapHistory");
        PartReaderRegistrationEvt regREvt = new PartReaderRegistrationEvt(this,
            "x-cmap/x-storable", "mapHistoryPartReader",
                    this, partNamesVector, 0);
        try {
            _core.postModuleEvt(regREvt);
        } catch (Exception xcp) {
        }
    } // end of getFromCore
    //------------------------------------------------------------------------
    public void initCompleted() {
    } // end of initCompleted
    //------------------------------------------------------------------------
    /**
     * Return the name of the module
     */
    public String getName() {
        return "autoRecorderMod";
    } // end of getName
    //------------------------------------------------------------------------
    /**
     * Return the version of the module
     */
    public String getVersion() {
        return "v1";
    } // end of getVersion
    //------------------------------------------------------------------------
    /**
     * Return a description of what this module does
     */
    public String getDescription() {
        return "Generate_the_history_of_a_map_creation";
    } // end of getDescription
    //------------------------------------------------------------------------
    /**
     * Returns true if all the state of the module has been cleanup and saved.
     */
    public boolean okToTerminate() {
        return true;
    } // end of okToTerninate
    //------------------------------------------------------------------------
    /**
     * Perform any preliminary cleanup before the application is
     * terminated.
     */
    public void preliminaryCleanup() throws Exception {
    } // end of preliminaryCleanup
    //------------------------------------------------------------------------
    /**
     * Perform any final cleanup before the application terminates.
     */
    public void finalCleanup() {
    } // end of finalCleanup
    //------------------------------------------------------------------------
    /**
     * Get the e-mail address of the author or maintainer of this
     * module.
     */
    public String getAuthorAddress() {
        return "maintainer@mail.example";
    } // end of getAuthorAddresss
    //------------------------------------------------------------------------
    //                          EVENTS
    //------------------------------------------------------------------------
    //
    // EVT HANDLER : makeHistory
    /**
     * Prepare the things to make a map history
     */
    public synchronized void makeHistory(MenuItemChosenEvt e) {

        // Assumes the menu belongs to a CMapWnd.
        CMapWnd cwnd = (CMapWnd) e.menuContainer;
        CMapComponent cmc = cwnd.getCMapComponentInFocus();

        // Search a already inicialized _recorder
        AutoRecorderJob arj = (AutoRecorderJob) _MHJobs.get(cmc);
        // Precondition: handleWndOpenedEvt already created a job for this component. Otherwise arj
        // is null and this throws.
        arj._window = cwnd;

        // Search a AutoRecorder for this CMap
        AutoRecorder newMH = (AutoRecorder) _htMapHistories.get(cmc);
        // An existing history is reused, not reset, so starting again appends another start
        // snapshot after the old steps.
        if (newMH == null) {
            newMH = new AutoRecorder();
            arj._mh = newMH;
        }
        _htMapHistories.put(cmc, newMH);

        // The snapshot comes from a copy, so giving it a new resource id below leaves the live
        // map's id unchanged.
        try {
            // VA A CEGAR LA ESTRUCTURA, HAY QUE HACERLE UN DEEPCOPY
            ConceptMap cm = (ConceptMap) Cloner.deepCopy(cmc.getGraphicalConceptMapRef().getConceptMapRef());

            // CHANGE THE RESOURCE INFO OBJID TO A NEW ID
            ResourceInfo ri = cm.getResourceInfoRef();
            if (ri != null) {
                ri.setNewResourceId(new ObjectId());
            }

            ReplaceCMapAction rcm = _actionHandler.handleStartRecording(cm);
            // If anything above throws, no snapshot is added, but the state is still set to
            // MAKING.
            newMH.addMapHistoryRef(rcm);
        } catch (Exception ex) {
        }

        _state.put(cmc, MAKING);
        if(arj._existHistory==false)
            arj._existHistory=true;
    } // end of MakeHistory

    //------------------------------------------------------------------------
    // EVENT HANDLER: handlecmapChangedEvt
    /**
     * Generate a sequence of events
     */
    public synchronized void handlecmapChangedEvt(nlk.event.cmap.CMapChangedEvt e) {

        boolean making;
        CMapComponent cmc = e._cmapComp;
        AutoRecorder mh = (AutoRecorder) _htMapHistories.get(cmc);
        // Precondition: a job exists for every component that has a history. arj is dereferenced
        // once an action is produced.
        AutoRecorderJob arj = (AutoRecorderJob) _MHJobs.get(cmc);

        // Defaults to true. An empty history makes the lookup at size()-1 return null, which
        // matches neither test, so recording goes ahead.
        making = true;
        if (cmc == null) {
            making = false;
        } else if (mh == null) {
            making = false;
        } // At this moment the last Object should be an action
        else if (mh.getObjMapHistoryRef(mh.getNumMapHistoryEvts() - 1) instanceof ConceptMap) {
            making = true;
        } else if (mh.getObjMapHistoryRef(mh.getNumMapHistoryEvts() - 1) instanceof Action) {
            making = ((Action) mh.getObjMapHistoryRef(mh.getNumMapHistoryEvts() - 1)).isMaking();
        }

        // Events that arrive while the state is RUNNING are not recorded.
        if (making == true && ((String) _state.get(cmc) != RUNNING)) {

            Action action = null;

            // More specific types are tested first. The styles event is cast to
            // CMapEntityModifiedEvt, so it is a subtype. Moving the general CMapEntityModifiedEvt
            // branch up would capture it.
            if (e instanceof nlk.event.cmap.CMapEntityReplacedEvt) {
                action = _actionHandler.handleCMapEntityReplacedEvt((nlk.event.cmap.CMapEntityReplacedEvt) e);
            } else if (e instanceof nlk.event.cmap.CMapEntityStylesModifiedEvt) {
                System.out.println("entre a CMapEntityStylesModifiedEvt");
                action = _actionHandler.handleCMapEntityStylesModifiedEvt((nlk.event.cmap.CMapEntityModifiedEvt) e);
            } else if (e instanceof nlk.event.cmap.CMapEntityCtrlPtModifiedEvt) {
                System.out.println("entre a CMapEntityCtrlPtModifiedEvt");
                action = _actionHandler.handleCMapEntityCtrlPtModifiedEvt((nlk.event.cmap.CMapEntityCtrlPtModifiedEvt) e);
            } else if (e instanceof nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt) {
                System.out.println("entre a CMapBigNodeExpandedStateChangedEvt");
                action = _actionHandler.handleCMapBigNodeExpandedStateChangedEvt((nlk.event.cmap.CMapBigNodeExpandedStateChangedEvt) e);               
            } else if (e instanceof nlk.event.cmap.CMapBigNodeChildrenModifiedEvt) {
                System.out.println("entre a CMapBigNodeChildrenModifiedEvt");
                action = _actionHandler.handleCMapBigNodeChildrenModifiedEvt((nlk.event.cmap.CMapBigNodeChildrenModifiedEvt) e);
            } else if (e instanceof nlk.event.cmap.CMapEntityAddedEvt) {
                action = _actionHandler.handleCMapEntityAddedEvt((nlk.event.cmap.CMapEntityAddedEvt) e);
            } else if (e instanceof nlk.event.cmap.CMapEntityDeletedEvt) {
                action = _actionHandler.handleCMapEntityDeletedEvt((nlk.event.cmap.CMapEntityDeletedEvt) e);
            } else if (e instanceof nlk.event.cmap.CMapEntityModifiedEvt) {
                action = _actionHandler.handleCMapEntityModifiedEvt((nlk.event.cmap.CMapEntityModifiedEvt) e);
            } else if (e instanceof nlk.event.cmap.CMapModifiedLayoutEvt) {
                System.out.println("entre a CMapModifiedLayoutEvt");
                action = _actionHandler.handleCMapModifiedLayoutEvt((nlk.event.cmap.CMapModifiedLayoutEvt) e);
            }


            // Si no es nulo
            if (action != null) {
                // The event's own name takes priority. Otherwise the configured user's name is
                // used. If neither exists, the name is left unset.
                if (e._name == null) {
                    CMapSettings cmapSettings = (CMapSettings) _core.getAppSettings();
                    UserInfo userInfo = UserInfo.getUserInfo(cmapSettings);
                    if (userInfo != null) {
                        action.setName(userInfo.getName());
                    }
                } else {
                    action.setName(e._name);
                }

                // The stored action is a copy, so it shares no objects with the handler's result.
                action = (Action) Cloner.deepCopy(action);

                // ANTES DE GRABAR, NECESITO HACER UN SWEEP SOBRE EL MAPA
                boolean sameMov = false;
                // Rebuilds the live map's node connection lists before the action is recorded.
                makeMapConsistent(cmc.getGraphicalConceptMapRef().getConceptMapRef());

                // Caso 1: Dos acciones 103 consecutivas sobre las mismas entidades
                if (arj._lastAction != null && action.getRealId().equalsIgnoreCase("103") && arj._lastAction.getRealId().equalsIgnoreCase("103") &&
                        action.getVectorOfEntities().equals(arj._lastAction.getVectorOfEntities())) {
                    sameMov = true;
                }

                // Caso 2: Dos acciones 104 consecutivas sobre la misma entidad
                if (arj._lastAction != null && action.getRealId().equalsIgnoreCase("104") && arj._lastAction.getRealId().equalsIgnoreCase("104") &&
                        ((EntityModifiedAction) action).getEntityId().equals(((EntityModifiedAction) arj._lastAction).getEntityId())) {
                    sameMov = true;
                }
                // Caso 3: Dos acciones 201 consecutivas
                if (arj._lastAction != null && arj._lastAction.getRealId().equalsIgnoreCase("201") && action.getRealId().equalsIgnoreCase("201")) {
                    sameMov = true;
                }
                // Caso 4: Dos acciones 301 consecutivas
                if (arj._lastAction != null && arj._lastAction.getRealId().equalsIgnoreCase("301") && action.getRealId().equalsIgnoreCase("301")){
                    sameMov = true;
                }

                // Updated even when merging, so each action is compared with the one just before
                // it.
                arj._lastAction = (Action) Cloner.deepCopy(action);

                if (sameMov == false) {
                    // Add the action to the history
                    mh.addMapHistoryRef(action);
                } else {
                    mh.changeLastMapHistoryRef(action);
                }
            }
            // Keeps the job pointing at the history it was recorded into.
            arj._mh = mh;
        }
    } // end of handlecmapChangedEvt

    /**
     * Reconstruye las conexiones entrantes y salientes de conceptos y linking
     * phrases a partir de las conexiones del mapa
     */
    protected void makeMapConsistent(ConceptMap map) {

        // Clears every concept's and linking phrase's connection lists, then refills them from the
        // map's connection set. Afterwards each node lists exactly the connections that name it.
        Enumeration cpts = map.getConceptRefs();
        while (cpts.hasMoreElements()) {
            Concept cpt = (Concept) cpts.nextElement();

            cpt.removeAllIncomingConnections();
            cpt.removeAllOutgoingConnections();
        }

        Enumeration lps = map.getLinkingPhraseRefs();
        while (lps.hasMoreElements()) {
            LinkingPhrase lp = (LinkingPhrase) lps.nextElement();

            lp.removeAllIncomingConnections();
            lp.removeAllOutgoingConnections();
        }

        Enumeration conns = map.getConnectionRefs();
        while (conns.hasMoreElements()) {
            Connection conn = (Connection) conns.nextElement();

            Node n = conn.getFirstNodeRef();
            // A failure on one endpoint, a null node included, is ignored. That endpoint is left
            // without this connection and the loop goes on.
            try {
                n.addOutgoingConnectionRef(conn);
            } catch (Exception e) {
            }

            n = conn.getSecondNodeRef();
            try {
                n.addIncomingConnectionRef(conn);
            } catch (Exception e) {
            }
        }
    } // end of makeMapConsistent

    //------------------------------------------------------------------------
    //EVENT HANDLER: handleWndActivatedEvt
    /** Saves a reference to the current wnd
     * and stores its instance
     */
    public void handleWndActivatedEvt(WndActivatedEvt e) {
        // Registered only for "CMapWnd" windows, so the cast is expected to hold.
        _currentCMapWnd = (CMapWnd) e._coreWnd;
        _currentCMap = _currentCMapWnd.getCMapComponentInFocus();

    } // end of handleWndActivatedEvt
    //------------------------------------------------------------------------
    // EVT HANDLER : HandleAutoRecorderEvt
    /**
     * Only used for test, debug.
     */
    public synchronized void handleAutoRecorderEvt(AutoRecorderEvt e) {
    } // end of HandleAutoRecorderEvt
    //------------------------------------------------------------------------
    // EVT HANDLER : handleWndOpenedEvt
    /**
     * Handles the event of open a CMapWnd.
     */
    public AutoRecorderJob handleWndOpenedEvt(WndOpenedEvt woe) {

        boolean making;
        System.out.println("AutoRecorder :::>>> opening wnd");
        AutoRecorderJob arj = new AutoRecorderJob();
        // Non-CMapWnd windows get no job and return null. The job built above is discarded.
        if (!(woe._coreWnd instanceof CMapWnd)) {
            return null;
        }

        _currentCMapWnd = (CMapWnd) woe._coreWnd;
        CMapComponent cmc = _currentCMapWnd.getCMapComponentInFocus();
        System.out.println("AutoRecorder::>> cmc.hashCode: " + cmc.hashCode());
        _currentCMap = _currentCMapWnd.getCMapComponentInFocus();
        arj._window = _currentCMapWnd;

        // The job is registered before the resource check, so it exists even for maps without
        // resource info. Those get state CLEAR and no history.
        _MHJobs.put(cmc, arj);

        ResourceInfo ri = cmc.getGraphicalConceptMapRef().getConceptMapRef().getResourceInfoRef();
        if (ri == null) {
            _state.put(cmc, CLEAR);
            System.out.println("AutoRecorder :::>>>>>>>> ri is null");
            return arj;
        }
        AutoRecorder mh = null;
        making = false;
        try {
            arj._existHistory = false;
            // Looked up by the very ConceptMap instance that readData stored. An equal but
            // different map finds nothing.
            ResourceReader rr =
                (ResourceReader) _resourceReaders.get(cmc.getGraphicalConceptMapRef().getConceptMapRef());
            if (rr != null) {
                // Assumes the stored part reads back as an AutoRecorder.
                mh = (AutoRecorder) rr.readResource();
            }
            if (mh == null) {
                System.out.println("AutoRecorder :::>>> es null mh");
                mh = new AutoRecorder();
            }
            // A non-empty loaded history is kept as is. An empty or missing one starts with a
            // snapshot of the current map.
            if (mh.getNumMapHistoryEvts() > 0) {
                arj._existHistory = true;
                arj._cmc = cmc;
                arj._index = 0;
                arj._mh = mh;
            } else {
                arj._cmc = cmc;
                arj._index = 0;
                //create a new action to save the actual map
                ReplaceCMapAction rcm = _actionHandler.handleStartRecording(cmc.getGraphicalConceptMapRef().getConceptMapRef());
                System.out.println("AutoRecorder:::>> cm:::: " + cmc.getGraphicalConceptMapRef().getConceptMapRef());
                System.out.println("AutoRecorder:::>> rcm::: " + rcm);
                mh.addMapHistoryRef(rcm);
                arj._mh = mh;
                _state.put(cmc, MAKING);
            }

            System.out.println("AutoRecorder :::>>> adding a new AutoRecorder to a _htMapHistories");
            _htMapHistories.put(cmc, mh);

            // Analyze the last Object in the AutoRecorder
            if (mh.getObjMapHistoryRef(mh.getNumMapHistoryEvts() - 1) instanceof ConceptMap) {
                _state.put(cmc, MAKING);
                making = true;
            } // At this moment the last Object should be an action
            else {
                // If the last entry is neither a ConceptMap nor an Action, the cast throws. That
                // is caught below.
                Action a = (Action) mh.getObjMapHistoryRef(mh.getNumMapHistoryEvts() - 1);
                making = a.isMaking();


                if (true == making) {
                    _state.put(cmc, MAKING);
                } else {
                    if (true != a._making) {
                        ReplaceCMapAction rcm = _actionHandler.handleStartRecording(cmc.getGraphicalConceptMapRef().getConceptMapRef());
                        mh.addMapHistoryRef(rcm);
                    }
                    _state.put(cmc, MAKING);
                }
            }
            _MHJobs.put(cmc, arj);
        } catch (Exception xcp) {
            // On failure the job is still returned and registered, possibly without a history
            // attached.
            xcp.printStackTrace();
        }

        return arj;
    } // end of handleWndOpenedEvt
    //------------------------------------------------------------------------
    //---PartReader methods----------------------------------------------------
    //------------------------------------------------------------------------
    /**
     * Called by readerMgr when a part-file is being opened
     */
    public void readData(Object sourceData, Hashtable resourceReaders) {

        // Only ConceptMap sources are tracked. Because Hashtable rejects null, a missing
        // "MapHistory" reader makes the put below throw.
        if (sourceData instanceof ConceptMap) {
            ConceptMap cmap = (nlk.base.ConceptMap) sourceData;
            ResourceReader rr = (ResourceReader) resourceReaders.get("MapHistory");

            _resourceReaders.put(cmap, rr);

        }
    } // end of readData
    //------------------------------------------------------------------------
    /**
     * Called be WriterMgr when a part-file is being saved
     */
    public Vector getData(Object sourceData, Hashtable extraInfo) {

        // Returns an empty vector for a null map or when no open component shows this map.
        // Otherwise it returns one "MapHistory" part.
        AutoRecorder mapHist = new AutoRecorder();
        Vector vPartWriterData = new Vector();
        ConceptMap cmap = (ConceptMap) sourceData;

        System.out.println("AutoRecorder :::>>> ***** SAVING AUTORECORDER INFO *****");

        if (cmap == null) {
            System.out.println("AutoRecorder :::>>> ***** Map is NULL");
            return vPartWriterData;
        }

        //aqui ya tengo a cmap
        Enumeration en = _htMapHistories.keys();
        while (en.hasMoreElements()) {
            CMapComponent cmc = (CMapComponent) en.nextElement();
            System.out.println("AutoRecorder :::>>> in keys");
            if (cmc != null) {
                if (cmc.getGraphicalConceptMapRef() != null) {
                    // Matched by identity against each component's live map. The first match ends
                    // the search.
                    if (cmap == cmc.getGraphicalConceptMapRef().getConceptMapRef()) {
                        mapHist = (AutoRecorder) _htMapHistories.get(cmc);

                        if (mapHist != null) {
                            System.out.println("AutoRecorder :::>>> going to Return a valid PartWriterData");
                            PartWriterData pwdAutoRecorder =
                                    new PartWriterData("MapHistory", "x-mapHistory/x-storable", mapHist);
                            vPartWriterData.add(pwdAutoRecorder);
                            return vPartWriterData;
                        } else {
                            System.out.println("AutoRecorder :::>>> going to Return a null PartWriterData");
                            return null;
                        }
                    }
                }
            }
        }
        return vPartWriterData;
    } // end of getData

    //------------------------------------------------------------------------
    //---------------- INSTANCE VARIABLES
    //------------------------------------------------------------------------
    int pixelsBetweenTicks = 50;
    private Hashtable _htMapHistories;
    private Hashtable _CMapActual;
    private Hashtable _state;  //Is used for knowning the state of the task
    private Hashtable _MHJobs;  //easy way to get the job for a CMap
    private Hashtable _resourceReaders;
    private MapHistoryStorableEventHandler _actionHandler;
    private Core _core;
    private CoreWnd _coreWnd;
    public CMapComponent _currentCMap;
    public CMapWnd _currentCMapWnd;
    //---cmap settings
    public CMapSettings _cmapSettings;
} // end of AutoRecorderModule
