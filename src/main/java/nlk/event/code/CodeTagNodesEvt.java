package nlk.event.code;

import java.util.Hashtable;
import java.util.Vector;

import nlk.event.cmap.CMapEntityEvt;

/**
 * This event is used to tag a set of nodes with the given code tag
 */
public class CodeTagNodesEvt extends CMapEntityEvt {
    
    //Constructor(s)
    public CodeTagNodesEvt() {
		// Passes a null module; the three public fields stay null until the sender sets them.
		super(null);
    }
    
    public CodeTagNodesEvt(core.base.Module modulePtr) {
		super(modulePtr);
    }
    
    public CodeTagNodesEvt(core.base.Module	modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
    }

    /**
     * Each entry maps a tag name to its value; the map is shared with the sender as given.
     */
    public Hashtable	_tagValues;						// tag name -> tag value for adding this tag to concepts & links
    public String		_tagType;						// tag type for _tagValues
    /**
     * The entities to tag; this field is null unless the sender fills it in.
     */
    public Vector		_gEntitiesToChange;				// vector of entities to change
    
} // end of nlk::event::code::CodeTagNodesEvt class
