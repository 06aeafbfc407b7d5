/*
 * Adds no fields to CMapDSChangedEvt; each constructor just forwards the module, null when
 * omitted, and the reply flag.
 */
package nlk.event.cmap;

public class CMapEntityModifiedEvt extends CMapDSChangedEvt {

	public CMapEntityModifiedEvt() {
		super(null);
	}

	public CMapEntityModifiedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
