/*
 * Entity-selected event adding no fields of its own; its constructors forward the module, null
 * when none is given.
 */
package nlk.event.cmap;

public class CMapLinkingPhraseSelectedEvt extends CMapEntitySelectedEvt {

	public CMapLinkingPhraseSelectedEvt() {
		super(null);
	}

	public CMapLinkingPhraseSelectedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapLinkingPhraseSelectedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
