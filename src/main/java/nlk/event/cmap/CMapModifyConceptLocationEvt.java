/*
 * Entity-location request adding no fields to CMapModifyEntityLocationEvt; its constructors
 * forward the module and reply flag unchanged.
 */
package nlk.event.cmap;

public class CMapModifyConceptLocationEvt extends CMapModifyEntityLocationEvt {

	public CMapModifyConceptLocationEvt() {
		super(null);
	}

	public CMapModifyConceptLocationEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapModifyConceptLocationEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
