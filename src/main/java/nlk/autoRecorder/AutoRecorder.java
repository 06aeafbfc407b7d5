package nlk.autoRecorder;

import java.util.Vector;

import nlk.base.ObjectId;
import nlk.mapHistory.MapHistory;

/**
 * AutoRecorder represent the history of one CMap
 *  generated while it was being built.<br>
 * It extends MapHistory so he only added one vector with all
 * the steps the user did.
 */
public class AutoRecorder extends MapHistory {

    /**
     * Holds map snapshots and Actions mixed, in recording order. Readers tell them apart with
     * instanceof, so only those two kinds should be added.
     */
    private Vector _vHistoryRefs; // Map references and Actions, in recording order.

    //------------------------------------------------------------------------
    /**
     * Creates an AutoRecorder and initializes its vector for references.
     */
    public AutoRecorder() {
        super();
        _vHistoryRefs = new Vector();
    } // end of AutoRecorder
    //------------------------------------------------------------------------
    /**
     * Creates an AutoRecorder with given id and initializes its vector for references.
     */
    public AutoRecorder(ObjectId id) {
        super(id);
        _vHistoryRefs = new Vector();
    } // end of AutoRecorder

    //-----------------------------------------------------------------------
    /**
     * Adds a Map reference or an Action reference to the vector
     */
    public synchronized void addMapHistoryRef(Object ref) {
        // Appends at the end. The order of calls is the order of the recorded steps.
        _vHistoryRefs.addElement(ref);
    } // end of addMapHistoryRef
    
    //-----------------------------------------------------------------------
    /**
     * Gets the number of the elements in the vector, each of them a
     * Map Reference or an Action.
     */
    public synchronized int getNumMapHistoryEvts() {
        return _vHistoryRefs.size();
    } // end of getNumMapHistoryEvts
    
    //-----------------------------------------------------------------------
    /**
     * Gets the vector's element at a given index, or null if the index is out of range
     */
    public synchronized Object getObjMapHistoryRef(int index) {
        // An out-of-range index gives null instead of throwing. So callers asking for size()-1 on
        // an empty history get null: -1 is out of range.
        if (index >= 0 && index < _vHistoryRefs.size()) {
            return _vHistoryRefs.elementAt(index);
        }
        return null;
    } // end of getObjMapHistoryRef
    
    //-----------------------------------------------------------------------
    /**
     * Changes the last element in the vector.
     */
    public synchronized void changeLastMapHistoryRef(Object ref) {
        // An empty history is left unchanged, so this never creates a first entry.
        if (!_vHistoryRefs.isEmpty()) {
            _vHistoryRefs.setElementAt(ref, _vHistoryRefs.size() - 1);
        }
    } // end of changeLastMapHistoryRef
} // end of AutoRecorder
