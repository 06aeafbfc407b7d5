/*
 * CMapEvt carrying integer coordinates _x and _y, both 0 until set; constructors only delegate
 * upward.
 */
package nlk.event.cmap;

public class CMapLassoSelectEvt extends CMapEvt {

	public CMapLassoSelectEvt() {
		super(null);
	}

	public CMapLassoSelectEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapLassoSelectEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	public int _x, _y;
}
