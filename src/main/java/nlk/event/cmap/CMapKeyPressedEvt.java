/*
 * Keyboard event adding no fields; the wrapped KeyEvent and _bHandled flag come from
 * CMapKeyboardEvt.
 */
package nlk.event.cmap;

public class CMapKeyPressedEvt extends CMapKeyboardEvt {

	public CMapKeyPressedEvt() {
		super(null);
	}

	public CMapKeyPressedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapKeyPressedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
