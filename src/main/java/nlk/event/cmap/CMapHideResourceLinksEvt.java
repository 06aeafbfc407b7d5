/*
 * Event adding no fields to CMapEvt; it carries the inherited component, name, action id and
 * repaint flag.
 */
package nlk.event.cmap;

public class CMapHideResourceLinksEvt extends CMapEvt {

	public CMapHideResourceLinksEvt() {
		super(null);
	}

	public CMapHideResourceLinksEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	public CMapHideResourceLinksEvt(core.base.Module modulePtr, boolean doPrivateReply) {
		super(modulePtr, doPrivateReply);
	}
}
