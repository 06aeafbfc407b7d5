/*
 * Entity-added event with no fields of its own; constructors forward the module, null when not
 * given.
 */
package nlk.event.cmap;

public class CMapLinkingPhraseAddedEvt extends CMapEntityAddedEvt {

	public CMapLinkingPhraseAddedEvt() {
		super(null);
	}

	public CMapLinkingPhraseAddedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapLinkingPhraseAddedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
