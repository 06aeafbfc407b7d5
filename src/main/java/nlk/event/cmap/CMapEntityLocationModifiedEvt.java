/*
 * Entity-modified event carrying public integer coordinates _x and _y, which stay 0 until the
 * sender assigns them.
 */
package nlk.event.cmap;

public class CMapEntityLocationModifiedEvt extends CMapEntityModifiedEvt {

	public int _x, _y;

	public CMapEntityLocationModifiedEvt() {
		super(null);
	}

	public CMapEntityLocationModifiedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityLocationModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
