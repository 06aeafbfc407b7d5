package nlk.placeManager.gui;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import nlk.placeManager.PlaceManagerMod;
import nlk.profile.ProfilePanel;
import nlk.util.GeneralUtils;

/**
 * A class that extends <code>ProfilePanel</code> abstract class and
 * provides a GUI for display, add and remove the DirectoryPlaceObjects
 * information held in the profile.
 */

public class DirPlacesProfilePanel extends ProfilePanel
{
    /* Components */
    private DirPlacesPanel _dirPlacesPanel;
    private JButton _addDefaultBtn;
    private CoreDialog _parentCoreDlg;

    /* PlaceManager reference */
    private PlaceManagerMod _pmm;

    /* I18N Class */
    private I18N _i18n; //set with the actual name of encoding file

    /**
     * Errors while building the components are only printed. Then _dirPlacesPanel may be null and
     * later calls into it would fail.
     */
    public DirPlacesProfilePanel(PlaceManagerMod pmm)
    {
        _pmm = pmm;

        String encodingFileName = "nlk.placeManager.encodings.DirPlacesProfilePanel";
        _i18n = new I18N(encodingFileName);

        setLayout(new GridBagLayout());
        this.setBorder(new EmptyBorder(new Insets(13, 13, 13, 13)));

        try
        {
            createComponents();
            layoutComponents();
        }
        catch (Exception xcp)
        {
            xcp.printStackTrace();
        }
    }

    // ProfilePanel abstract implementation

    public void initializeValues(CoreDialog parent)
    {
        // Rows are cleared first, so reopening the dialog reloads the stored lists instead of
        // adding to what is already shown. Enabled entries are loaded before non-enabled ones, so
        // an entry in both lists appears as enabled.
        _dirPlacesPanel.setParentDialog(parent);
        _dirPlacesPanel.clear();
        _dirPlacesPanel.addEnabledDoPs(_pmm.getDirPlacesInfoList());
        _dirPlacesPanel.addNonEnabledDoPs(_pmm.getNonEnabledDirPlacesInfoList());
        _dirPlacesPanel.setEnabled(true);
    }

    public ModuleEvt okSelected(CoreDialog parent) throws Exception
    {
        // Both lists are taken from the same table rows, split by each row's enabled flag.
        _pmm.setNonEnabledDirPlacesInfoList(_dirPlacesPanel.getNonEnabledDoPs());
        _pmm.setDirPlacesInfoList(_dirPlacesPanel.getEnabledDoPs());

        return null;
    }

    // private methods


    private void createComponents()
    {
        // _parentCoreDlg is still unset at this point; the real parent dialog is passed later
        // through initializeValues.
        _dirPlacesPanel = new DirPlacesPanel(_pmm, _i18n, _parentCoreDlg);

        _addDefaultBtn = new JButton(_i18n.getString("addDefaultBtn"));
        _addDefaultBtn.addActionListener(new ActionListener()
        {
             public void actionPerformed(ActionEvent ae)
             {
                // Defaults are added as enabled; entries already in the table are skipped.
                Vector defList = _pmm.getDefaultDirPlacesInfoList();
                _dirPlacesPanel.addEnabledDoPs(defList);
             }
        });
    }

    private void layoutComponents()
    {
        GridBagConstraints gbc = new GridBagConstraints();

        JTextArea description = new JTextArea(_i18n.getString("description"));
        description.setLineWrap (true);
        description.setWrapStyleWord (true);
        description.setFocusable (false);
        description.setBackground(this.getBackground());
        description.setFont(GeneralUtils.FONT_TAHOMA_11);

        //constraints for the descr. text area, takes init space
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridy = 0;
        this.add(description, gbc);

        //constraints for the DirectoryPlacesPanel, takes more space
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1;

        //increase y for bottom component
        gbc.gridy += 1;
        // The table gets three quarters of the extra vertical space and the button row gets the
        // rest.
        gbc.weighty = 0.75;
        gbc.insets = new Insets(10, 0, 0, 0);
        this.add(_dirPlacesPanel, gbc);

        //constraints for the add default button, takes remainer space
        //in the bottom
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridy += 1;
        gbc.weighty = 0.25;
        gbc.anchor = GridBagConstraints.SOUTHWEST;
        gbc.insets = new Insets(10, 0, 0, 0);
        this.add(_addDefaultBtn, gbc);
    }
}
