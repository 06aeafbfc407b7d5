/*
 * Change event holding a CMapModifyLayoutEvt reference in _modifyLayoutRequestingEvt, which
 * defaults to null; constructors take the module as mod.
 */
package nlk.event.cmap;

public class CMapModifiedLayoutEvt extends CMapDSChangedEvt {

	public CMapModifiedLayoutEvt() {
		super(null);
	}

	public CMapModifiedLayoutEvt(core.base.Module mod) {
		super(mod);
	}

	public CMapModifiedLayoutEvt(core.base.Module mod, boolean doPrivateReply) {
		super(mod, doPrivateReply);
	}

	public CMapModifyLayoutEvt _modifyLayoutRequestingEvt = null;// null is acceptable
}
