/*
 * Offers a choice between laying out the whole map or only the current selection, as two grouped
 * radio buttons read from and written to an AutolayoutParameters object.
 */
package nlk.autolayout;

import edu.cyverix.ds.graph.AutolayoutParameters;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class LayoutSelOnlyPanel extends JPanel implements ALDlgPanel
{
	//
	// Standard constructor
	//
	public LayoutSelOnlyPanel() {
		setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();

		try {

			_selOnly = new JRadioButton(intl("apply_to_selection_only"));
			_selOnly.setIconTextGap(8);		
			_selOnly.setFont(AutolayoutDialog.DLG_FONT);
			_selOnly.setBorder(AutolayoutDialog.NO_BORDER);

			_allCmap = new JRadioButton(intl("apply_to_whole_cmap"));
			_allCmap.setIconTextGap(8);		
			_allCmap.setFont(AutolayoutDialog.DLG_FONT);
			_allCmap.setBorder(AutolayoutDialog.NO_BORDER);

			ButtonGroup bg = new ButtonGroup();
			bg.add(_selOnly);
			bg.add(_allCmap);

			c.anchor = GridBagConstraints.WEST;
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.insets = new Insets(11, 0, 11, 0);
			add(_allCmap, c);

			c.gridy = 1;
			c.insets = new Insets(0, 0, 5, 0);
			add(_selOnly, c);

			// The whole-cmap option is the starting choice until setPanelFromParams is called.
			_allCmap.setSelected(true);
		}
		catch (Exception xcp) {
			msg("Problem creating LayoutSelOnlyPanel object:");
			xcp.printStackTrace();
		}
	}

    public void setPanelFromParams(AutolayoutParameters alp) {
        if (alp == null) return;
        // Both buttons are set so the grouped pair switches whichever was selected before, and
        // both are enabled or disabled together from one flag.
        _selOnly.setSelected(alp._applyToSelOnly);
        _allCmap.setSelected(!alp._applyToSelOnly);
        _selOnly.setEnabled(alp._applyToSelOnlyEnabled);
        _allCmap.setEnabled(alp._applyToSelOnlyEnabled);
    }

    public AutolayoutParameters updateParamsFromPanel(AutolayoutParameters alp) {
        if (alp == null) alp = new AutolayoutParameters();
        alp._applyToSelOnly = _selOnly.isSelected();
        // Only _selOnly is read for both values; setPanelFromParams keeps the two buttons' enabled
        // state equal and the group keeps one of them selected, so it stands for the pair.
        alp._applyToSelOnlyEnabled = _selOnly.isEnabled();
        return alp;
    }

    protected JRadioButton _selOnly;
    protected JRadioButton _allCmap;

    // Strings, etc.
    private static String intl(String key) {	
        return AutolayoutDialog.intl(key);
    }

    private static void msg(String m) {
        System.out.println("   (LayoutSelOnlyPanel): "+m);
    }
}
