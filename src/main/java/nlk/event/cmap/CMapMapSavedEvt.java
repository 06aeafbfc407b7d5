package nlk.event.cmap;

public class CMapMapSavedEvt extends CMapEvt {

	public CMapMapSavedEvt() {
		super(null);
	}

	public CMapMapSavedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapMapSavedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	/**
	 * Stays null when the save succeeded, so check it for null before reporting a failure.
	 */
	public Exception _xcp = null;// set to the exception received if the save failed
}
