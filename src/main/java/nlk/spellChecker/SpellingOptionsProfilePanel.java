/*
 * Hosts a SpellingOptionsPanel in the profile dialog. initializeValues fills it from the module's
 * stored settings, and okSelected writes the panel's values back through the module.
 */
package nlk.spellChecker;

import core.base.CoreDialog;
import core.event.ModuleEvt;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import nlk.profile.ProfilePanel;

public class SpellingOptionsProfilePanel extends ProfilePanel{
	public SpellingOptionsProfilePanel(SpellCheckerMod module){
		_spChkMod = module;
		// The inner panel is created here, before initializeValues or okSelected can use it.
		initComponents();
	}
	
	public void initializeValues(CoreDialog parent){
		_spellingOptsPanel.setOptions(_spChkMod.getSpellingOptions());
	}
	
	public ModuleEvt okSelected(CoreDialog parent)throws Exception{
		_spChkMod.setSpellingOptions(_spellingOptsPanel.getOptions());

		// No ModuleEvt is returned; the change is applied directly through setSpellingOptions.
		return null;
	}
//	Layout methods:
	private void initComponents(){
		_spellingOptsPanel = new SpellingOptionsPanel();
		setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridx = 0;
		gbc.gridy = 0;
		// Pads left, bottom and right by 13 pixels, with no top padding.
		gbc.insets = new Insets(0,13,13,13);
		add(_spellingOptsPanel, gbc);
	}
//	Instance variables:
	protected SpellingOptionsPanel _spellingOptsPanel;
	protected SpellCheckerMod _spChkMod;
}
