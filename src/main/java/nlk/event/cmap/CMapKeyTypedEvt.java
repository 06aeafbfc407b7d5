/*
 * Keyboard event adding no fields; senders fill the KeyEvent and _bHandled flag inherited from
 * CMapKeyboardEvt.
 */
package nlk.event.cmap;

public class CMapKeyTypedEvt extends CMapKeyboardEvt {

	public CMapKeyTypedEvt() {
		super(null);
	}

	public CMapKeyTypedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapKeyTypedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
