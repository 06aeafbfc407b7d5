package nlk.event.cmapSidePanel;

import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/**
 *	This class represents the event that occurs when an exisiting button is removed from a CMapSidePanel
 */
public class CMapSidePanelButtonRemovedEvt extends CMapSidePanelEvt {

	//Public Method(s)
	public CMapSidePanelButton getRemovedCMapSidePanelButton() {
		// Never null once constructed; the removed button is still handed over, so listeners can
		// tell which one left.
		return _cmapSidePanelButton;
	}

	//Constructor(s)
	public CMapSidePanelButtonRemovedEvt(core.base.Module modulePtr, CMapWnd cmapWnd, CMapSidePanel cmapSidePanel,
		CMapSidePanelButton cmapSidePanelButton) {
		// The window and panel are checked by the base class before the button.
		super(modulePtr, cmapWnd, cmapSidePanel);

		// A missing button throws here instead of reaching listeners.
		if (cmapSidePanelButton == null) {
			throw new NullPointerException("cmapSidePanelButton");
		}
		_cmapSidePanelButton = cmapSidePanelButton;
	}

	//Private Data Member(s)
	private CMapSidePanelButton _cmapSidePanelButton;

}	//end of nlk::event::cmapSidePanel::CMapSidePanelButtonRemovedEvt class
