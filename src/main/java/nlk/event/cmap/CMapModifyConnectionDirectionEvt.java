/*
 * Modify-entity event adding no fields to CMapModifyEntityEvt; its constructors forward the module
 * and reply flag, null module by default.
 */
package nlk.event.cmap;

public class CMapModifyConnectionDirectionEvt extends CMapModifyEntityEvt {

	public CMapModifyConnectionDirectionEvt() {
		super(null);
	}

	public CMapModifyConnectionDirectionEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapModifyConnectionDirectionEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
