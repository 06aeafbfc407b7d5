package nlk.event.cmap;

public class CMapEntityShownEvt extends CMapEntityVisibilityModifiedEvt {

	public CMapEntityShownEvt() {
		super(null);
	}

	public CMapEntityShownEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityShownEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	/**
	 * Final and true, so read through this class's type the event always reports shown.
	 */
	public final boolean _visible = true;// a value of true means the CMapEntity has been shown.
}
