/*
 * Entity-modified event carrying new text in _text and an optional Vector in _localStyles, which
 * stays null unless the sender supplies one; constructors delegate upward.
 */
package nlk.event.cmap;

import java.util.Vector;

public class CMapEntityTextModifiedEvt extends CMapEntityModifiedEvt {

	public CMapEntityTextModifiedEvt() {
		super(null);
	}

	public CMapEntityTextModifiedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityTextModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	public String _text;// new text for this CMapEntity
	public Vector _localStyles = null;// Vector of local styles
}
