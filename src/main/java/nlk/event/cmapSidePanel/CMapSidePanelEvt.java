/*
 * Base event for side panel changes, carrying the owning CMapWnd and the CMapSidePanel as fields
 * that only the three-argument constructor sets. Every subclass shown here builds through that
 * constructor, so their getters never return null. The no-argument and module-only constructors
 * leave both fields null.
 */
package nlk.event.cmapSidePanel;

import core.event.ModuleEvt;

import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;

/**
 *	This class represents an CMapSidePanel event...
 */
public class CMapSidePanelEvt extends ModuleEvt {

	//Public Method(s)
	public CMapWnd getOwnerCMapWnd() {
		return _cmapWnd;
	}
	public CMapSidePanel getCMapSidePanel() {
		return _cmapSidePanel;
	}

	//Constructor(s)
	public CMapSidePanelEvt() {
		super(null);
	}

	public CMapSidePanelEvt(core.base.Module modulePtr) {
		super(modulePtr);
	}

	/**
	 * Both references are checked before either is stored, so a null argument throws
	 * NullPointerException naming that parameter, and the event is never built half-filled.
	 */
	public CMapSidePanelEvt(core.base.Module modulePtr, CMapWnd cmapWnd, CMapSidePanel cmapSidePanel) {
		super(modulePtr);
		if (cmapWnd == null) {
			throw new NullPointerException("cmapWnd");
		}
		if (cmapSidePanel == null) {
			throw new NullPointerException("cmapSidePanel");
		}
		_cmapWnd = cmapWnd;
		_cmapSidePanel = cmapSidePanel;
	}

	//Private Data Member(s)
	private CMapWnd _cmapWnd;
	private CMapSidePanel _cmapSidePanel;

}	//end of nlk::event::cmapSidePanel::CMapSidePanelEvt class
