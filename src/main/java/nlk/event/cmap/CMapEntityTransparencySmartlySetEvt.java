/*
 * Transparency event also carrying a Vector in _vEntities for CMapVectorEvtInterface, null until
 * the sender assigns it.
 */
package nlk.event.cmap;

import java.util.Vector;

public class CMapEntityTransparencySmartlySetEvt
	extends CMapEntityTransparencyModifiedEvt
	implements CMapVectorEvtInterface
{
	public CMapEntityTransparencySmartlySetEvt() {
		super(null);
	}

	public CMapEntityTransparencySmartlySetEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapEntityTransparencySmartlySetEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	/**
	 * Hands out the event's own Vector reference, not a copy.
	 */
	@Override
	public Vector getEntities() { return _vEntities; }

	public Vector _vEntities = null;// contains CMapEntities
}
