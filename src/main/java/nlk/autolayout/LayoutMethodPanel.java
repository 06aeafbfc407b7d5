/*
 * Groups the hierarchical and force-directed settings panels as two tabs, passing the same
 * parameter object through both and using the selected tab to record which method is chosen.
 */
package nlk.autolayout;

import edu.cyverix.ds.graph.AutolayoutParameters;

import javax.swing.JTabbedPane;

public class LayoutMethodPanel extends JTabbedPane implements ALDlgPanel
{

	public LayoutMethodPanel() {
		try {

			_hmethodPanel = new HierarchicalPanel();
			_fmethodPanel = new ForceDPanel();
			setFont(AutolayoutDialog.DLG_FONT);
			addTab(intl("Hierarchical"), _hmethodPanel);
			addTab(intl("Force_Directed"), _fmethodPanel);
		}
		catch (Exception xcp) {
			msg("Problem creating LayoutMethodPanel object:");
			xcp.printStackTrace();
		}
	}

	public void setPanelFromParams(AutolayoutParameters alp) {
		if (alp == null) return;
		// Index 0 must stay the hierarchical tab for this mapping and the one in
		// updateParamsFromPanel.
		setSelectedIndex((alp._hierarchicalMethod)? 0: 1);

		_hmethodPanel.setPanelFromParams(alp);
		_fmethodPanel.setPanelFromParams(alp);
		return;
	}

	public AutolayoutParameters updateParamsFromPanel(AutolayoutParameters alp) {
		// A null argument is replaced by the hierarchical panel, so the force-directed panel
		// always receives an object.
		alp = _hmethodPanel.updateParamsFromPanel(alp);
		alp = _fmethodPanel.updateParamsFromPanel(alp);
		alp._hierarchicalMethod = (getSelectedIndex() == 0);
		return alp;
	}

	protected HierarchicalPanel _hmethodPanel;
	protected ForceDPanel _fmethodPanel;

	// Strings, etc.
	private static String intl(String key) {	
		return AutolayoutDialog.intl(key);
	}

	private static void msg(String m) {
		System.out.println("   (LayoutMethodPanel): "+m);
	}
}
