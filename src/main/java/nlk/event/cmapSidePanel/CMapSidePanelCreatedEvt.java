package nlk.event.cmapSidePanel;

import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;

/**
 *	This class represents the event that occurs when a CMapSidePanel component has been created
 */
public class CMapSidePanelCreatedEvt extends CMapSidePanelEvt {

	//Constructor(s)
	public CMapSidePanelCreatedEvt(core.base.Module modulePtr, CMapWnd cmapWnd, CMapSidePanel cmapSidePanel) {
		// The window and panel must be non-null, because the base constructor throws
		// NullPointerException otherwise.
		super(modulePtr, cmapWnd, cmapSidePanel);
	}

}	//end of nlk::event::cmapSidePanel::CMapSidePanelCreatedEvt class
