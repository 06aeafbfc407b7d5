package nlk.event.profile;

import core.base.Module;
import core.event.ModuleEvt;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import nlk.profile.ProfilePanel;

/**
 * Asks the profile module to add a panel to the preferences dialog, in the tab with the given
 * title (created on first use) and laid out there with the given constraints. The reply is an
 * AddProfilePanelRepEvt, sent once the panel is added.
 */
public class AddProfilePanelEvt extends ModuleEvt
{
    /** Dummy constructor. */
    public AddProfilePanelEvt()
    {
        // No sending module is recorded, and the panel, title and constraints stay null until they
        // are assigned.
        super(null);
    }

    /**
     * Constructs an AddProfilePanelEvt.
     * @param module the <code>Module</code> sending this request.
     * @param panel the panel to add.
     * @param tabTitle the title of the tab that holds the panel.
     * @param gbc the constraints of the panel within its tab.
     */
    public AddProfilePanelEvt(Module module, ProfilePanel panel, String tabTitle, GridBagConstraints gbc)
    {
        // gbc is kept by reference. Changing it after posting may change how the panel is laid
        // out.
        super(module);
        _panel = panel;
        _tabTitle = tabTitle;
        _gbc = gbc;
    }

    /**
     * Constructs an AddProfilePanelEvt for a panel placed in row <code>row</code> of its tab,
     * filling the width and height it is given and anchored at the top left, without insets.
     * @param module the <code>Module</code> sending this request.
     * @param panel the panel to add.
     * @param tabTitle the title of the tab that holds the panel.
     * @param row the grid row of the panel within its tab.
     */
    public AddProfilePanelEvt(Module module, ProfilePanel panel, String tabTitle, int row)
    {
        // For example, row 2 gives gridx 0, gridy 2 and one cell wide and high. Weights of 1.0 on
        // both axes share out spare space, and fill BOTH with zero insets and padding makes the
        // panel take its whole cell.
        this(module, panel, tabTitle,
             new GridBagConstraints(0, row, 1, 1, 1.0, 1.0,
                                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                                    new Insets(0, 0, 0, 0), 0, 0));
    }

    /** The panel to add. */
    public ProfilePanel _panel = null;

    /** The title of the tab that holds the panel. */
    public String _tabTitle = null;

    /** The constraints of the panel within its tab. */
    public GridBagConstraints _gbc = null;
}
