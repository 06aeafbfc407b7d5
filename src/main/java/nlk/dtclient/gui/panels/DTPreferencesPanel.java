/*
 * Edits two settings, an always-anonymous flag and a check interval in minutes, kept in a
 * CMapSettings under "nlk.dtclient.preferences". initializeValues copies the stored DTPreferences
 * into the controls, and okSelected writes them back only when they differ, returning a
 * ChangeUpdateTimeEvt with the new interval or null. updateTimeChanged keeps the unit label in
 * step with the number. If okSelected runs without initializeValues first, _preferences is null,
 * so the controls are always saved as a new DTPreferences.
 */
package nlk.dtclient.gui.panels;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.I18N;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import nlk.dtclient.DTPreferences;
import nlk.dtclient.gui.components.IntegerTextField;
import nlk.event.dt.ChangeUpdateTimeEvt;
import nlk.profile.ProfilePanel;
import nlk.util.CMapSettings;
import nlk.util.GeneralUtils;

public class DTPreferencesPanel extends ProfilePanel {

	protected JLabel 		_minutes;
	protected JLabel 		_checkForNewMessages;
	protected IntegerTextField 	_timeForUpdate;
	protected JCheckBox 		_alwaysAnonymous;

	protected DTPreferences 	_preferences;

	private CMapSettings 		_cmapSettings;
	private core.base.Module	_module;

	protected static I18N _I18N;

	public DTPreferencesPanel(core.base.Module module, CMapSettings settings) {
		super();

		if (DTPreferencesPanel._I18N == null) {
			DTPreferencesPanel._I18N = new I18N("nlk.dtclient.encodings.DTPreferences");
		}

		_module = module;
		_cmapSettings = settings;
		Font font = GeneralUtils.FONT_TAHOMA_11;
		JPanel pane = new JPanel();

		_alwaysAnonymous = new JCheckBox(DTPreferencesPanel._I18N.getString("alwaysAnonymous"));
		_alwaysAnonymous.setFont(font);

		_checkForNewMessages = new JLabel(DTPreferencesPanel._I18N.getString("checkNewMessages"));
		_checkForNewMessages.setFont(font);

		_timeForUpdate = new IntegerTextField(DTPreferencesPanel._I18N, 1, 3);
		
		_minutes = new JLabel(DTPreferencesPanel._I18N.getString("minutes"));

		setLayout(new GridBagLayout());
		pane.setLayout(new GridBagLayout());
		pane.setBorder(new javax.swing.border.EmptyBorder(new Insets(0, 13, 0, 13)));
		
		GridBagConstraints gbc = new GridBagConstraints();

		// Row 0 holds the checkbox across all three columns; row 1 holds label, number field and
		// unit label in columns 0 to 2.
		gbc.gridx      = 0;
		gbc.gridy      = 0;
		gbc.gridwidth  = 3;
		gbc.anchor     = GridBagConstraints.NORTHWEST;
		gbc.insets     = new Insets(0, 0, 10, 0);
		pane.add(_alwaysAnonymous, gbc);

		gbc.gridwidth  = 1;
		gbc.gridy      = 1;
		gbc.insets     = new Insets(0, 0, 0, 5);
		pane.add(_checkForNewMessages, gbc);

		gbc.gridx      = 1;
		_timeForUpdate.setHorizontalAlignment(SwingConstants.RIGHT);
		_timeForUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				updateTimeChanged();	
			}
		});
		pane.add(_timeForUpdate, gbc);

		gbc.gridx      = 2;
		gbc.insets     = new Insets(0, 0, 0, 0);
		pane.add(_minutes, gbc);

		// A fresh constraint object places the whole inner pane once, at the top-left of this
		// panel.
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.NORTHWEST;
		add(pane, gbc);
	}

	/**
	 * Runs when the field fires an action and after values are loaded; only an exact value of 1
	 * gives the singular label, so 0 or 5 show "minutes".
	 */
	public void updateTimeChanged() {
		int value = _timeForUpdate.getValue();
		if (value == 1)
			_minutes.setText(_I18N.getString("minute"));
		else
			_minutes.setText(_I18N.getString("minutes"));
	}

	public void initializeValues(CoreDialog parent) {
		_preferences = (DTPreferences)_cmapSettings.get("nlk.dtclient.preferences");
		// With no stored preferences the controls keep their defaults and _preferences stays null.
		if(_preferences != null ) {
			_alwaysAnonymous.setSelected(_preferences.isAlwaysAnonymous());
			_timeForUpdate.setValue(_preferences.getUpdateTime());
			updateTimeChanged();
		}
	}
	
	/**
	 * The event carries the field's minute value as typed.
	 */
	public ModuleEvt okSelected(CoreDialog parent) throws Exception {
		ModuleEvt evt = null;
		if (preferencesChanged()) {
			savePreferences();
			evt = new ChangeUpdateTimeEvt(_module, _timeForUpdate.getValue());
		}
		return evt;
	}

	/**
	 * An existing preferences object is updated in place and put back under the same key; a new
	 * one is created only when none was loaded.
	 */
	private void savePreferences() {
		boolean anonymous = _alwaysAnonymous.isSelected();
		int time = _timeForUpdate.getValue();
		if (_preferences == null)
			_preferences = new DTPreferences(anonymous, time);
		else {
			_preferences.setAlwaysAnonymous(anonymous);
			_preferences.setUpdateTime(time);
		}
		_cmapSettings.put("nlk.dtclient.preferences", _preferences);
	}

	/**
	 * A null _preferences counts as changed, so the first OK always saves.
	 */
	public boolean preferencesChanged() {
		return (_preferences == null ||
			_preferences.isAlwaysAnonymous() != _alwaysAnonymous.isSelected() ||
			_preferences.getUpdateTime() != _timeForUpdate.getValue());
	}
}
