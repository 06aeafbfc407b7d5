/*
 * Entity-deleted event adding no fields; constructors only forward the module and reply flag, null
 * module when omitted.
 */
package nlk.event.cmap;

public class CMapLinkingPhraseDeletedEvt extends CMapEntityDeletedEvt {

	public CMapLinkingPhraseDeletedEvt() {
		super(null);
	}

	public CMapLinkingPhraseDeletedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapLinkingPhraseDeletedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
