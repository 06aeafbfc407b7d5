/*
 * Adds no fields to CMapChangedEvt; constructors forward the module and reply flag, using a null
 * module when none is given.
 */
package nlk.event.cmap;

public class CMapEntitySelectionEvt extends CMapChangedEvt {

	public CMapEntitySelectionEvt() {
		super(null);
	}

	public CMapEntitySelectionEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntitySelectionEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
