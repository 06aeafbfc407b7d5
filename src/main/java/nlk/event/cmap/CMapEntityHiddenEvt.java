package nlk.event.cmap;

public class CMapEntityHiddenEvt extends CMapEntityVisibilityModifiedEvt {

	public CMapEntityHiddenEvt() {
		super(null);
	}

	public CMapEntityHiddenEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityHiddenEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	/**
	 * Final and false, so read through this class's type the event always reports hidden.
	 */
	public final boolean _visible = false;// a value of false means the CMapEntity has been hidden.

	{
		super._visible = false;
	}
}
