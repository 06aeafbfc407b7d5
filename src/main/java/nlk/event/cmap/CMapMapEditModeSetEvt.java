/*
 * Change event with no fields; its no-argument constructor calls the superclass no-argument
 * constructor rather than passing null.
 */
package nlk.event.cmap;

public class CMapMapEditModeSetEvt extends CMapChangedEvt {

	public CMapMapEditModeSetEvt() {
		super();
	}

	public CMapMapEditModeSetEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapMapEditModeSetEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
