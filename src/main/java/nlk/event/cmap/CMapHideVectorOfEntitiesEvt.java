/*
 * Hide event also carrying a Vector in _vEntities for CMapVectorEvtInterface, null until the
 * sender assigns it.
 */
package nlk.event.cmap;

import java.util.Vector;

public class CMapHideVectorOfEntitiesEvt
	extends CMapHideEntityEvt
	implements CMapVectorEvtInterface
{
	public CMapHideVectorOfEntitiesEvt() {
		super(null);
	}

	public CMapHideVectorOfEntitiesEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapHideVectorOfEntitiesEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}

	@Override
	public Vector getEntities() { return _vEntities; }

	/**
	 * Shadows the inherited _visible; superclass-typed reads see that field, which
	 * CMapHideEntityEvt also sets false.
	 */
	public final boolean _visible = false;// attribute inherited from super-class.
	public Vector _vEntities = null;// contains CMapEntities to hide
}
