/*
 * Selection event adding no fields to CMapEntitySelectionEvt; its constructors forward the module,
 * passing null from the no-argument form.
 */
package nlk.event.cmap;

public class CMapEntitySelectedEvt extends CMapEntitySelectionEvt {

	public CMapEntitySelectedEvt() {
		super(null);
	}

	public CMapEntitySelectedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntitySelectedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
