package nlk.event.cmap;

public class CMapModifyConnectionCtrlPtLocationEvt extends CMapModifyEntityCtrlPtLocationEvt {

	public CMapModifyConnectionCtrlPtLocationEvt() {
		super(null);
	}

	public CMapModifyConnectionCtrlPtLocationEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapModifyConnectionCtrlPtLocationEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	/**
	 * Starts at -1 until the producer assigns the attachment position at the node.
	 */
	public int _NodeConnectionPt = -1;// position at the node where the connection point is attached.
}
