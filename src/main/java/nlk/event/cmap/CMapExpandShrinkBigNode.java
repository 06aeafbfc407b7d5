package nlk.event.cmap;

public class CMapExpandShrinkBigNode extends CMapEntityEvt {

	public CMapExpandShrinkBigNode() {
		super(null);
	}

	public CMapExpandShrinkBigNode(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapExpandShrinkBigNode(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}


	/**
	 * False by default, so an event left unset asks for a shrink, not an expand.
	 */
	public boolean _bExpand = false;// indicates if this is an expand or shrink request
}
