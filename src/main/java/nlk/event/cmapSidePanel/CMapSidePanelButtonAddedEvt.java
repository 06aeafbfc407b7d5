package nlk.event.cmapSidePanel;

import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/**
 *	This class represents the event that occurs when a new button is added to a CMapSidePanel
 */
public class CMapSidePanelButtonAddedEvt extends CMapSidePanelEvt {

	//Public Method(s)
	public CMapSidePanelButton getAddedCMapSidePanelButton() {
		// Never null once constructed, since the constructor rejects a null button.
		return _cmapSidePanelButton;
	}

	//Constructor(s)
	public CMapSidePanelButtonAddedEvt(core.base.Module modulePtr, CMapWnd cmapWnd, CMapSidePanel cmapSidePanel,
		CMapSidePanelButton cmapSidePanelButton) {
		// The window and panel are checked by the base class before the button.
		super(modulePtr, cmapWnd, cmapSidePanel);

		// A missing button throws here, so the event can never describe an add without a button.
		if (cmapSidePanelButton == null) {
			throw new NullPointerException("cmapSidePanelButton");
		}
		_cmapSidePanelButton = cmapSidePanelButton;
	}

	//Private Data Member(s)
	private CMapSidePanelButton _cmapSidePanelButton;

}	//end of nlk::event::cmapSidePanel::CMapSidePanelButtonAddedEvt class
