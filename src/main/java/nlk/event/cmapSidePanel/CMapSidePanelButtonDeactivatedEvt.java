package nlk.event.cmapSidePanel;

import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;
import nlk.cmapSidePanel.CMapSidePanelButton;

/**
 *	This class represents the event that occurs when an exisiting button in a CMapSidePanel
 *	is 'deactivated'... that is, this event represents the button specified going from 'activated'
 *	to 'deactivated'.
 */
public class CMapSidePanelButtonDeactivatedEvt extends CMapSidePanelEvt {

	//Public Method(s)
	public CMapSidePanelButton getDeactivatedCMapSidePanelButton() {
		// Never null once the event is constructed, so listeners can use the returned button
		// without a null check.
		return _cmapSidePanelButton;
	}

	//Constructor(s)
	public CMapSidePanelButtonDeactivatedEvt(core.base.Module modulePtr, CMapWnd cmapWnd, CMapSidePanel cmapSidePanel,
		CMapSidePanelButton cmapSidePanelButton) {
		// The base constructor runs first, so a null window or panel is reported before the button
		// is checked.
		super(modulePtr, cmapWnd, cmapSidePanel);

		// The button is required, and the event fails at construction rather than later in a
		// listener.
		if (cmapSidePanelButton == null) {
			throw new NullPointerException("cmapSidePanelButton");
		}
		_cmapSidePanelButton = cmapSidePanelButton;
	}

	//Private Data Member(s)
	private CMapSidePanelButton _cmapSidePanelButton;

}	//end of nlk::event::cmapSidePanel::CMapSidePanelButtonDeactivatedEvt class
