/*
 * Change event carrying a float _transparency that starts at 1.0f, so an event whose sender never
 * assigns it reports 1.0; constructors delegate upward.
 */
package nlk.event.cmap;

public class CMapEntityTransparencyModifiedEvt extends CMapChangedEvt {

	public CMapEntityTransparencyModifiedEvt() {
		super(null);
	}

	public CMapEntityTransparencyModifiedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityTransparencyModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	public float _transparency = 1.0f;// new transparency level for this CMapEntity
}
