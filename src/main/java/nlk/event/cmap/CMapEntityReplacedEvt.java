/*
 * Change event carrying a GraphicalEntity in field _geNew, null until the sender sets it;
 * constructors only forward the module.
 */
package nlk.event.cmap;

import nlk.base.GraphicalEntity;

public class CMapEntityReplacedEvt extends CMapDSChangedEvt {

	public GraphicalEntity _geNew;

	public CMapEntityReplacedEvt() {
		super(null);
	}

	public CMapEntityReplacedEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityReplacedEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
