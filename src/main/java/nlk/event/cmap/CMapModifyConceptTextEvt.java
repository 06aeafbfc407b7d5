/*
 * Entity-text request adding no fields to CMapModifyEntityTextEvt; constructors forward the
 * module, using null when none is given.
 */
package nlk.event.cmap;

public class CMapModifyConceptTextEvt extends CMapModifyEntityTextEvt {

	public CMapModifyConceptTextEvt() {
		super(null);
	}

	public CMapModifyConceptTextEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapModifyConceptTextEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
