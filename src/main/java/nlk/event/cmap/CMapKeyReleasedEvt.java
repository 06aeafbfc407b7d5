/*
 * Keyboard event with no fields of its own; it uses the inherited KeyEvent and _bHandled flag.
 */
package nlk.event.cmap;

public class CMapKeyReleasedEvt extends CMapKeyboardEvt {

	public CMapKeyReleasedEvt() {
		super(null);
	}

	public CMapKeyReleasedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapKeyReleasedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
