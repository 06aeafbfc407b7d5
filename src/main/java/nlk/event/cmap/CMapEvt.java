package nlk.event.cmap;

import core.event.ModuleEvt;

import nlk.base.ObjectId;
import nlk.util.CMapComponent;

/**
* Base class of the CMap events.
* <p>Holds the fields of general application, like the _bRepaintRequested field,
* so that their values are always accessible.</p>
*/
public class CMapEvt extends ModuleEvt {

	// The reference to the 'CMapComponent' which produced this CMap event
	public CMapComponent _cmapComp;

	// A short name describing the action which preceeded or caused the production of this event
	public String _name = null;
	//
	// A reference to the action which was directly responsible for the production
	// of this CMapEvt, if one exists.
	//
	public ObjectId _actionId = null;
	//
	// Whether a repaint is requested in response to this event.
	//
	public boolean _bRepaintRequested = true;
	//
	// An ObjectId which can be used to mark the action of this event as one to ignore.
	public static final ObjectId ignoreActionId = new ObjectId();
	//
	// Set to true to have the action associated with this event ignored; not serialized.
	public transient boolean _ignoreAction = false;
	//
	// Header used in the ids of undo actions.
	public static final String undoActionIdHeader = "UNDO_ACTION";
	//
	// Header used in the ids of redo actions.
	public static final String redoActionIdHeader = "REDO_ACTION";

	/**
	 * A null module is passed on. All fields keep their declared defaults: repaint requested, no
	 * name or action id, and _ignoreAction false. Being transient, _ignoreAction also reads false
	 * after deserialization.
	 */
	public CMapEvt() {
		super(null);
	}

	public CMapEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	/**
	 * doPrivateReply is passed to ModuleEvt unchanged; this class stores nothing about it.
	 */
	public CMapEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

}
