/*
 * Entity-modified event carrying a StyleSheet in _styles, null until set, plus a _bModifyDefault
 * flag that starts true; constructors only delegate upward.
 */
package nlk.event.cmap;

import nlk.base.StyleSheet;

public class CMapEntityStylesModifiedEvt extends CMapEntityModifiedEvt {
	public CMapEntityStylesModifiedEvt() {
		super(null);
	}

	public CMapEntityStylesModifiedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityStylesModifiedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	public boolean _bModifyDefault = true;
	public StyleSheet _styles;
}
