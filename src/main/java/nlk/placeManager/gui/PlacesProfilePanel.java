/*
 * Profile page that stacks a private-places panel over a settings panel and forwards the dialog's
 * initialize and OK calls to both, private places first.
 */
package nlk.placeManager.gui;

import nlk.profile.ProfilePanel;

public class PlacesProfilePanel extends ProfilePanel
{
  public PlacesProfilePanel(core.base.Module module,
                            nlk.util.CMapSettings p)
  {


    // The settings panel must exist first because the private places panel is handed a reference
    // to it.
    _sPanel = new SettingsProfilePanel(module,p);
    _ppPanel = new PrivatePlacesProfilePanel(module,p,_sPanel);

    setLayout( new java.awt.GridBagLayout() );
    java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();

    gbc.fill                  = java.awt.GridBagConstraints.BOTH;
    gbc.weightx               = 1.0;
    gbc.weighty               = 1.0;
    add(_ppPanel,gbc);
    // The settings panel sits in row 1, stretches only horizontally and has no vertical weight, so
    // the places panel above gets all extra height.
    gbc.fill            = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.gridy           = 1;
    gbc.weighty         = 0.0;
    gbc.insets          = new java.awt.Insets(13,0,0,0);
    add(_sPanel,gbc);    
    
  }

  public void initializeValues(core.base.CoreDialog parent)
  {
    _ppPanel.initializeValues(parent);
    _sPanel.initializeValues(parent);
  }

  public core.event.ModuleEvt okSelected(core.base.CoreDialog parent) throws Exception
  {
    // An exception from the first panel stops the second from running; the method always returns
    // null.
    _ppPanel.okSelected(parent);
    _sPanel.okSelected(parent);
    return null;
  }

  PrivatePlacesProfilePanel _ppPanel;
  SettingsProfilePanel _sPanel;
}
