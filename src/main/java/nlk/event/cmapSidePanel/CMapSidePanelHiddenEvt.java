package nlk.event.cmapSidePanel;

import nlk.cmap.CMapWnd;
import nlk.cmapSidePanel.CMapSidePanel;

/**
 *	This class represents the event that occurs when a CMapSidePanel has been hidden
 */
public class CMapSidePanelHiddenEvt extends CMapSidePanelEvt {

	//Constructor(s)
	public CMapSidePanelHiddenEvt(core.base.Module modulePtr, CMapWnd cmapWnd, CMapSidePanel cmapSidePanel) {
		// The window and panel must be non-null, because the base constructor throws
		// NullPointerException otherwise.
		super(modulePtr, cmapWnd, cmapSidePanel);
	}

}	//end of nlk::event::cmapSidePanel::CMapSidePanelHiddenEvt class
