/*
 * Styles-modified event adding no fields; senders fill the inherited _styles and _bModifyDefault,
 * and constructors only delegate upward.
 */
package nlk.event.cmap;

public class CMapEntityStylesRemovedEvt extends CMapEntityStylesModifiedEvt {

	public CMapEntityStylesRemovedEvt() {
		super(null);
	}

	public CMapEntityStylesRemovedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityStylesRemovedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
