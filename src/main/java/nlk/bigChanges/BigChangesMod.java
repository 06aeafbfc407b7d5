/*
 * Keeps one BigChangesAnalyzer per concept map window and feeds it the map's edit events.
 * Window-shown events and the first change event seen for a window create the analyzer and store
 * it in a hashtable keyed by the window, and window-closed events remove it. Each change event is
 * narrowed to its subtype and turned into a call on that window's analyzer, which counts concepts,
 * ranks concepts by linked concepts and posts big-change events back to the core.
 */
package nlk.bigChanges;

import core.base.Core;
import core.event.WndClosedEvt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.Concept;
import nlk.base.Connection;
import nlk.base.GraphicalConcept;
import nlk.base.GraphicalConnection;
import nlk.base.GraphicalEntity;
import nlk.cmap.CMapWnd;
import nlk.event.cmap.CMapChangedEvt;
import nlk.event.cmap.CMapConceptAddedEvt;
import nlk.event.cmap.CMapConceptDeletedEvt;
import nlk.event.cmap.CMapConceptTextModifiedEvt;
import nlk.event.cmap.CMapConnectionAddedEvt;
import nlk.event.cmap.CMapConnectionDeletedEvt;
import nlk.event.cmap.CMapEntityReplacedEvt;
import nlk.event.cmap.CMapVectorOfEntitiesDeletedEvt;
import nlk.event.resourceViewerFactory.ResourceWndShownEvt;
import nlk.util.CMapComponent;

public class BigChangesMod implements core.base.Module {

    public BigChangesMod (){

        _authorEmailAddress = "module.author@mail.example";
        _description = "Module that report major changes in a cmap";
        _modName = "BigChangesMod";
        _version = "1.0";
        // The same reference is set again in initialize, and the analyzers receive it as the
        // module that owns the events they post.
        _thisModule = this;
        // This table is to spin off a number of control objects, one per
        // every cmap window we encounter
        _controlHashtable = new Hashtable ();
    }

    public void initialize (Core c) throws Exception{

        _core = c;
        _thisModule = this;
    }

    public void registerDSTypes() throws Exception{}

    public void registerPopupTypes() throws Exception{}

    public void addMenus() throws Exception{}

    /**
     * Handlers are named by string, so each name here must match a public method of this class
     * with the matching event parameter.
     */
    public void addEvtHandlers() throws Exception{

        // execution type code passed to the core for all handlers
        int execType = Core.EXEC_ASYNC | Core.EXEC_NON_SWING_THREAD;
        _core.registerForModuleEvt (this, new CMapChangedEvt (),
                                    this, "cmapChangedEvtsHandler", execType);
        _core.registerForModuleEvt (this, new ResourceWndShownEvt (),
                                    this, "wndShownEvtHandler", execType);
        // Closed events are requested only for windows of type "CMapWnd", matching the keys stored
        // in the table.
        _core.registerForWndEvt (this, "CMapWnd", new WndClosedEvt (),
                                 this, "wndClosedEvtHandler", execType);
    }

    public void addDSInstances() throws Exception{}

    public void getFromCore() throws Exception{}

    public void initCompleted(){}

    public String getName(){ return _modName; }

    public String getVersion(){ return _version; }

    public String getDescription(){ return _description; }

    public boolean okToTerminate(){ return true; }

    public void preliminaryCleanup() throws Exception{}

    public void finalCleanup(){}

    public String getAuthorAddress(){ return _authorEmailAddress; }

    // ==================== Some event handlers ===============================

    public void wndShownEvtHandler (ResourceWndShownEvt evt) {

        // Only concept map windows get an analyzer; put replaces any analyzer already stored for
        // the window, which starts its counts and rankings again from empty.
        if (evt.resWnd instanceof CMapWnd) {
            CMapWnd cmw = (CMapWnd) evt.resWnd;
            // Create a control object for this window
            CMapComponent cmc = cmw.getCMapComponentInFocus ();
            BigChangesAnalyzer bca = new BigChangesAnalyzer (_core, cmc, _thisModule);
            _controlHashtable.put (cmw, bca);
        }
    }

    public void cmapChangedEvtsHandler (CMapChangedEvt evt){

        // Get the window to which to send the notifications        
        CMapComponent cmc = evt._cmapComp;
        if (cmc == null) return;
        // Assumes the containing window is a CMapWnd; any other window type makes this cast throw.
        CMapWnd cmw = (CMapWnd) cmc.getContainingCoreWnd ();
        // Ignore the event if there is no table or no containing window
        if (_controlHashtable == null ||
            cmw == null) return;
        
        BigChangesAnalyzer bca;
        // A change can arrive for a window the shown handler never saw, so an analyzer is created
        // on demand and kept for later events.
        if (_controlHashtable.containsKey (cmw))
            bca = (BigChangesAnalyzer) _controlHashtable.get (cmw);
        else {
            bca = new BigChangesAnalyzer (_core, cmc, _thisModule);
            _controlHashtable.put (cmw, bca);
        }

        if (evt instanceof CMapConceptAddedEvt){

            CMapConceptAddedEvt caevt = (CMapConceptAddedEvt) evt;
            GraphicalConcept gc = (GraphicalConcept) (caevt._ge);
            Concept conc = gc.getConceptRef ();
            // The analyzer reports once the map has at least 5 concepts and has grown by ceil(20%)
            // of the last reported count: starting from 0 the first report comes at 5 concepts,
            // and after a report at 10 the next comes at 12.
            bca.conceptAdded (conc);
        }
        else if (evt instanceof CMapConceptDeletedEvt){

            CMapConceptDeletedEvt cdevt = (CMapConceptDeletedEvt) evt;
            GraphicalConcept gc = (GraphicalConcept) (cdevt._ge);
            Concept conc = gc.getConceptRef ();
            // Shrinking uses the same step downward, so after a report at 10 the next comes at 8
            // or fewer, and never below 5 concepts.
            bca.conceptDeleted (conc);
        }
        else if (evt instanceof CMapConnectionAddedEvt){

            CMapConnectionAddedEvt caevt = (CMapConnectionAddedEvt) evt;
            Connection conn = ((GraphicalConnection) caevt._ge).getConnectionRef ();
            // Adding or deleting a link recomputes the most-incoming, most-outgoing and
            // most-overall rankings, and each ranking that differs from the stored one is stored
            // and posted.
            bca.connectionAdded (conn);
        }
        else if (evt instanceof CMapConnectionDeletedEvt){

            CMapConnectionDeletedEvt cdevt = (CMapConnectionDeletedEvt) evt;
            Connection conn = ((GraphicalConnection) cdevt._ge).getConnectionRef ();
            bca.connectionDeleted (conn);
        }
        else if (evt instanceof CMapConceptTextModifiedEvt) {

            CMapConceptTextModifiedEvt ctmevt = (CMapConceptTextModifiedEvt) evt;
            Concept conc = ((GraphicalConcept)ctmevt._ge).getConceptRef ();
            bca.conceptTextChanged (conc);
        }
        else if (evt instanceof CMapEntityReplacedEvt) {

            CMapEntityReplacedEvt erevt = (CMapEntityReplacedEvt) evt;
            GraphicalEntity newge = erevt._geNew;
            // Only replacements whose new entity is a concept reach the analyzer; any other
            // replacement ends the handler here.
            if (newge instanceof GraphicalConcept) {
                Concept oldConc = ((GraphicalConcept)erevt._ge).getConceptRef ();
                Concept newConc = ((GraphicalConcept)newge).getConceptRef ();
                bca.conceptReplaced (oldConc, newConc);
            } else
                // TODO: deal with link replacement
                return;
        }
        else if (evt instanceof CMapVectorOfEntitiesDeletedEvt){
            
            // Make the control stop reporting the event! otherwise we will receive
            // one notification per deleted entity
            bca.setReportEvents (false);
            // While reporting is off, each per-entity call still updates the analyzer's stored
            // rankings and last reported count, but its posts are dropped with a console message
            // instead of reaching the core.
            CMapVectorOfEntitiesDeletedEvt vedevt = (CMapVectorOfEntitiesDeletedEvt) evt;
            Vector vector = vedevt._vEntities;
            if (vector != null) {
                Enumeration deletedEntitiesEnum = vector.elements ();
                while (deletedEntitiesEnum.hasMoreElements ()) {
                    GraphicalEntity ge = (GraphicalEntity) deletedEntitiesEnum.nextElement ();
                    
                    // Entities that are neither concepts nor connections are skipped.
                    if (ge instanceof GraphicalConcept) {
                        // TODO: pass to control the whole vEntities, instead of one by one?
                        Concept conc = ((GraphicalConcept)ge).getConceptRef ();
                        bca.conceptDeleted (conc);
                    } else if (ge instanceof GraphicalConnection) {
                        Connection conn = ((GraphicalConnection)ge).getConnectionRef ();
                        bca.connectionDeleted (conn);
                    }
                }
            }
            // Reporting must be re-enabled before this checkVectors call, or any ranking change it
            // finds would also be dropped.
            bca.setReportEvents (true);
            bca.checkVectors ();
        }
        else return;
    }

    public void wndClosedEvtHandler(WndClosedEvt evt){

        // Remove the cmap from the hashtable, as it is probably no longer needed?
        if (_controlHashtable == null) return;
        // The removed analyzer's stored state is lost; a later change event for the same window
        // builds a new one.
        if (_controlHashtable.containsKey (evt._coreWnd)) {
            _controlHashtable.remove (evt._coreWnd);
            // TODO: it is necessary to set the CMapWnd to null to allow some garbage collection to be done?
        }
    }
    
    // =============================
    // ===============================
    // Fields

    protected Core _core = null;
    protected BigChangesMod _thisModule = null;
    protected String _modName = null;
    protected String _version = null;
    protected String _description = null;
    protected String _authorEmailAddress = null;
    /**
     * Maps each CMapWnd to its BigChangesAnalyzer; it is created in the constructor, so the null
     * checks in the handlers only guard against it being cleared.
     */
    private Hashtable _controlHashtable = null;
}
