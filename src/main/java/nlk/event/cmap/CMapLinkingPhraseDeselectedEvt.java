/*
 * Entity-deselected event adding no fields of its own; constructors forward the module and reply
 * flag, with null when omitted.
 */
package nlk.event.cmap;

public class CMapLinkingPhraseDeselectedEvt extends CMapEntityDeselectedEvt {

	public CMapLinkingPhraseDeselectedEvt() {
		super(null);
	}

	public CMapLinkingPhraseDeselectedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapLinkingPhraseDeselectedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
