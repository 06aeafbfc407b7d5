/*
 * Lets the user set the CBR search breadth on a 0–100 slider placed between the "more" and "fewer"
 * labels. initializeValues loads the stored value from CMapSettings under CBRModHelper's key. Any
 * slider change marks the panel modified, and okSelected then saves the value and returns a
 * CBRSettingsUpdateEvt carrying it; CBRModHelper.cbrSettingsUpdateHdlr passes that value to the
 * query manager.
 */
package nlk.cbr;

import core.base.CoreDialog;
import core.event.ModuleEvt;
import core.util.I18N;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import nlk.event.cbr.CBRSettingsUpdateEvt;
import nlk.profile.ProfilePanel;
import nlk.util.CMapSettings;

public class CBRSearchSettingsPanel extends ProfilePanel
{
  private CBRSearchSettingsPanel _thisPanel = this;
  private core.base.Module _module;
  private CMapSettings _cmapSettings;
  private I18N _i18N;
  private JSlider _breadthSlider;
  private boolean _isModified;

  public CBRSearchSettingsPanel(core.base.Module module, CMapSettings cmapSettings)
  {
  	_module = module;
	_cmapSettings = cmapSettings;
	_i18N = new I18N("nlk.cbr.encodings.CBRMod");
	_isModified = false;

	// Row 0 holds the explanation text across all three columns; row 1 holds the "more" label, the
	// slider and the "fewer" label in columns 0 to 2.
	GridBagLayout gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	setLayout(gbl);

	// Add the explanation text.
	gbc = new GridBagConstraints();

	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.weightx = 1.0;
	gbc.weighty = 1.0;
	gbc.gridwidth = 3;
	gbc.insets = new Insets(10, 30, 10, 30);
	gbc.anchor = GridBagConstraints.SOUTHWEST;
	gbc.fill = GridBagConstraints.NONE;

	JTextArea label = new JTextArea(_i18N.getString("explainSearchSetting"), 2, 30);
	label.setBackground(getBackground());
	label.setEditable(false);
	label.setBorder(null);
	label.setLineWrap(true);
	label.setFocusable(false);
	label.setWrapStyleWord(true);

	add(label, gbc);

	// Add the command text labels.
	gbc.gridy = 1;
	gbc.gridwidth = 1;
	gbc.anchor = GridBagConstraints.NORTHWEST;
	gbc.fill = GridBagConstraints.NONE;
	gbc.insets = new Insets(20, 30, 0, 0);

	label = new JTextArea(_i18N.getString("more"), 2, 8);
	label.setBackground(getBackground());
	label.setEditable(false);
	label.setBorder(null);
	label.setLineWrap(true);
	label.setFocusable(false);
	label.setWrapStyleWord(true);

	add(label, gbc);

	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.gridx = 1;
	gbc.insets = new Insets(20, 0, 0, 0);

	// The slider sits at JSlider's default of 50 until initializeValues applies a stored value;
	// ticks every 25 give marks at 0, 25, 50, 75 and 100.
	_breadthSlider = new JSlider(0,100);
	_breadthSlider.setPaintLabels(false);
	_breadthSlider.setPaintTicks(true);
	_breadthSlider.setMajorTickSpacing(25);
	_breadthSlider.addChangeListener(new SliderListener());
	add(_breadthSlider, gbc);

	gbc.fill = GridBagConstraints.NONE;
	gbc.gridx = 2;
	gbc.insets = new Insets(20, 5, 0, 30);

	label = new JTextArea(_i18N.getString("fewer"), 2, 8);
	label.setBackground(getBackground());
	label.setEditable(false);
	label.setBorder(null);
	label.setLineWrap(true);
	label.setFocusable(false);
	label.setWrapStyleWord(true);

	add(label, gbc);
  }

  public void initializeValues(CoreDialog parent)
  {
  	// The cast needs the setting stored as an Integer, which the autoboxed int put in okSelected
  	// provides. With no stored value the slider keeps its position. A stored value other than the
  	// current one makes setValue fire SliderListener, which sets _isModified.
  	Integer percentage = (Integer) _cmapSettings.get(CBRModHelper.CBR_SEARCH_SETTINGS_KEY);
	if (percentage != null)
		_breadthSlider.setValue(percentage.intValue());
  }

  public ModuleEvt okSelected(CoreDialog parent) throws Exception
  {
  	// An unchanged panel returns null, so no update event is sent.
  	if (_isModified) {
		int sliderPosition = _breadthSlider.getValue();
		_cmapSettings.put(CBRModHelper.CBR_SEARCH_SETTINGS_KEY, sliderPosition);
		return new CBRSettingsUpdateEvt(_module, sliderPosition);
	}
	return null;
  }

  class SliderListener implements ChangeListener
  {
  	public void stateChanged(ChangeEvent e)
	{
		// Nothing in this class resets the flag.
		_isModified = true;
	}
  }
}
