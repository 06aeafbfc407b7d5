/*
 * Text-modified event whose new _text and optional _localStyles Vector are inherited from
 * CMapEntityTextModifiedEvt; it adds nothing.
 */
package nlk.event.cmap;

public class CMapLinkingPhraseTextModifiedEvt extends CMapEntityTextModifiedEvt {

	public CMapLinkingPhraseTextModifiedEvt() {
		super(null);
	}

	public CMapLinkingPhraseTextModifiedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapLinkingPhraseTextModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
