/*
 * Shows a single checkbox that edits the "update.check.enabled" entry of the shared CMapSettings
 * inside a titled panel. The constructor loads localized texts before it builds the widgets.
 * initializeValues copies the stored value into the checkbox, and okSelected writes the checkbox
 * state back when needed. Both read paths treat a missing entry, or any value other than "false",
 * as enabled, and okSelected returns no module event.
 */
package nlk.basic;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;

import nlk.profile.ProfilePanel;
import nlk.util.CMapSettings;

/**
 * A module profile panel for managing the automatic update checking state
 */
public class UpdateCheckProfilePanel extends ProfilePanel {

    protected core.base.Module      _module;
    protected CMapSettings          _cmapSettings;
    protected JCheckBox             _autoCheckUpdatesCheckBox;
    protected I18N                  _i18N;


    public UpdateCheckProfilePanel(core.base.Module module, CMapSettings cmapSettings) {
        super();
        
        _module = module;
        _cmapSettings = cmapSettings;
        
        // Must run before initPanel, which reads _i18N for both labels.
        initI18N();
        initPanel();
    }


    private void initI18N() {
        _i18N = new I18N("nlk.basic.encodings.UpdateCheckProfilePanel");
    }


    private void initPanel() {
        // Get title from i18n or fallback to default
        String borderTitle = _i18N.getString("updateCheckPanelTitle");
        // A null result or one beginning with "!" falls back to the built-in English title; the
        // checkbox label below uses the same rule.
        if (borderTitle == null || borderTitle.startsWith("!")) {
            borderTitle = "Updates";
        }
        
        setBorder(BorderFactory.createTitledBorder(borderTitle));
        setLayout(new GridBagLayout());

        GridBagConstraints  gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.insets = new Insets(0, 10, 5, 10);
        
        // Get checkbox text from i18n or fallback to default
        String cbText = _i18N.getString("autoCheckUpdates");
        if (cbText == null || cbText.startsWith("!")) {
            cbText = "Automatically check for updates";
        }

        _autoCheckUpdatesCheckBox = new JCheckBox(cbText);
        add(_autoCheckUpdatesCheckBox, gbc);
    }


    public void initializeValues(CoreDialog parent) {
        // Read current setting from cmap
        Object enabledObj = _cmapSettings != null ? _cmapSettings.get("update.check.enabled") : null;
        // A missing entry, or no settings object, reads as enabled; only "false" in any letter
        // case unchecks the box, so "FALSE" gives unchecked and "no" gives checked.
        boolean isAutoCheck = enabledObj == null || !"false".equalsIgnoreCase(enabledObj.toString());
        _autoCheckUpdatesCheckBox.setSelected(isAutoCheck);
    }


    public ModuleEvt okSelected(CoreDialog parent) throws Exception {
        if (_cmapSettings != null) {
            boolean isAutoCheck = _autoCheckUpdatesCheckBox.isSelected();
            Object currentObj = _cmapSettings.get("update.check.enabled");
            boolean currentVal = currentObj == null || !"false".equalsIgnoreCase(currentObj.toString());
            
            // Writes when the choice differs from what is stored, and always when unchecked, so an
            // unchecked box over a stored "FALSE" rewrites it as "false"; a checked box over a
            // stored "yes" leaves "yes" untouched.
            if (isAutoCheck != currentVal || !isAutoCheck) {
                _cmapSettings.put("update.check.enabled", String.valueOf(isAutoCheck));
            }
        }
        return null;
    }
}
