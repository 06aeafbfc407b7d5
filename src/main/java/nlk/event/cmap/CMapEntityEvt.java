/*
 * Event carrying a GraphicalEntity in public field _ge; the no-argument constructor passes a null
 * module upward.
 */
package nlk.event.cmap;

import nlk.base.GraphicalEntity;

public class CMapEntityEvt extends CMapEvt {

	public GraphicalEntity _ge;

	public CMapEntityEvt() {
		super(null);
	}

	public CMapEntityEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
