/*
 * Shows the four SpellingOptions flags as check boxes stacked in one column. setOptions copies an
 * options object into the boxes, and getOptions builds a new one from their current states.
 */
package nlk.spellChecker;

import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SpellingOptionsPanel extends JPanel {
	/**
	 * 	This panel is always editable (no enable/disable concept)
	 */
	public SpellingOptionsPanel(){
		setLayout(new GridBagLayout());
		// Uses the same message bundle as SpellCheckerMod, so the check-box labels come from the
		// module's resources.
		_i18n = new I18N("nlk.spellChecker.encodings.SpellCheckerMod");
		
		_ignoreCase = new JCheckBox(_i18n.getString("SpOptsPanel_IgnoreCase"));
		_ignoreNumbers = new JCheckBox(_i18n.getString("SpOptsPanel_IgnoreNumbers"));
		_ignoreUppercase = new JCheckBox(_i18n.getString("SpOptsPanel_IgnoreUppercase"));
		_onSave = new JCheckBox(_i18n.getString("SpOptsPanel_CheckOnSave"));

		// One constraints object is reused and only gridy advances, so each box gets its own row
		// in column 0 and stretches to the panel width.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.weighty = 0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		add(_ignoreCase, gbc);
		gbc.gridy++;
		add(_ignoreNumbers, gbc);
		gbc.gridy++;
		add(_ignoreUppercase, gbc);
		gbc.gridy++;
		add(_onSave, gbc);
	}
	
	public void setOptions(SpellingOptions spellOpts){
		_ignoreCase.setSelected(spellOpts.getIgnoreCase());
		_ignoreNumbers.setSelected(spellOpts.getIgnoreNumbers());
		_ignoreUppercase.setSelected(spellOpts.getIgnoreUppercase());
		_onSave.setSelected(spellOpts.getCheckOnSave());
	}
	
	/**
	 * Returns a new object on each call, leaving the one given to setOptions unchanged.
	 */
	public SpellingOptions getOptions(){
		SpellingOptions spellOpts = new SpellingOptions();
		spellOpts.setIgnoreCase(_ignoreCase.isSelected());
		spellOpts.setIgnoreNumbers(_ignoreNumbers.isSelected());
		spellOpts.setIgnoreUppercase(_ignoreUppercase.isSelected());
		spellOpts.setCheckOnSave(_onSave.isSelected());
		return spellOpts;
	}

//	instance variables:
	protected JCheckBox _ignoreCase;
	protected JCheckBox _ignoreNumbers;
	protected JCheckBox _ignoreUppercase;
	protected JCheckBox _onSave;
	
	private I18N _i18n;
}
