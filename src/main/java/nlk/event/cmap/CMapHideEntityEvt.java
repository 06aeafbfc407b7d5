package nlk.event.cmap;

public class CMapHideEntityEvt extends CMapModifyEntityVisibilityEvt {

	public CMapHideEntityEvt() {
		super(null);
	}

	public CMapHideEntityEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapHideEntityEvt(core.base.Module modulePtr, boolean doPrivateReply) {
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
