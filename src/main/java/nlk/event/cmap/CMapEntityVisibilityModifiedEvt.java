package nlk.event.cmap;

public class CMapEntityVisibilityModifiedEvt extends CMapChangedEvt {

	public CMapEntityVisibilityModifiedEvt() {
		super(null);
	}

	public CMapEntityVisibilityModifiedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityVisibilityModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	/**
	 * Mutable and defaults to true; the shown and hidden subclasses declare their own final
	 * _visible rather than setting this one.
	 */
	public boolean _visible = true; // a value of true means the CMapEntity has been shown and a value of false means it has been hidden
}
