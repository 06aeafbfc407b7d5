/*
 * Styles-modified event that adds no fields, so senders fill the inherited _styles and
 * _bModifyDefault; constructors only delegate upward.
 */
package nlk.event.cmap;

public class CMapEntityStylesAddedEvt extends CMapEntityStylesModifiedEvt {

	public CMapEntityStylesAddedEvt() {
		super(null);
	}

	public CMapEntityStylesAddedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityStylesAddedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
