/*
 * Wraps a GenericPKIConfigPanel and, when an MSPKIConfigPanel with its radio buttons is present,
 * routes PKI parameters to whichever panel fits them. setPKIParams picks the panel by whether the
 * params carry an _msCert. getPKIParams reads from the panel whose button is selected and saves
 * the generic panel's certificates after reading. With no _msPanel, every call goes to the generic
 * panel.
 */
package nlk.placeManager.gui;

import nlk.util.CMapSettings;

public class PKIConfigPanel
  extends javax.swing.JPanel
{
  public PKIConfigPanel(CMapSettings settings,
                        javax.swing.JFrame parent)
  {
    // The generic panel is created first and is the only child added here; it fills the panel and
    // takes all spare space, below a 5 pixel top gap.
    _genericPanel = new GenericPKIConfigPanel( settings, parent );

    setLayout( new java.awt.GridBagLayout() );
    java.awt.GridBagConstraints gbc = new java.awt.GridBagConstraints();

    gbc.gridy                 = 1;
    gbc.insets                = new java.awt.Insets(5,0,0,0);
    gbc.fill                  = java.awt.GridBagConstraints.BOTH;
    gbc.weightx               = 1.0;
    gbc.weighty               = 1.0;
    add(_genericPanel, gbc);
  }

  public void setPKIParams( us.quadenia.net.ssl.PKIParams ppPKIParams )
  {
    if( null == ppPKIParams )
    {
      if( null != _msPanel )
      {
        _msPanel.setPKIParams( null );
      }
      _genericPanel.setPKIParams( null );
    }
    else
    {
      // Params with an _msCert go only to the MS panel and are dropped when there is none; all
      // others go to the generic panel.
      if( null != ppPKIParams._msCert )
      {
        if( null != _msPanel )
        {
          _msPanel.setPKIParams( ppPKIParams );
          _msBtn.setSelected( true );
        }
      }
      else
      {
        _genericPanel.setPKIParams( ppPKIParams );
        if( null != _genericBtn )
        {
          _genericBtn.setSelected( true );
        }
      }
    }
  }

  public us.quadenia.net.ssl.PKIParams getPKIParams()
    throws Exception
  {
    // With an MS panel, the generic button picks the source. Params are read before
    // saveCertificates runs, so an exception while reading skips the save.
    if( null != _msPanel )
    {
      if (_genericBtn.isSelected())
      {
        us.quadenia.net.ssl.PKIParams params = _genericPanel.getPKIParams();
        _genericPanel.saveCertificates();
        return params;
      }else
      {
        return _msPanel.getPKIParams();
      }
    }
    else
    {
      us.quadenia.net.ssl.PKIParams params = _genericPanel.getPKIParams();
      _genericPanel.saveCertificates();
      return params;
    }
  }

  public void setEnabled( boolean b )
  {
    // Passes the flag to the shared helper, because JPanel.setEnabled alone does not change child
    // components.
    GenericPKIConfigPanel.setChildrenEnabled( this, b );
  }

  private javax.swing.JRadioButton       _msBtn;
  private javax.swing.JRadioButton       _genericBtn;
  private GenericPKIConfigPanel _genericPanel;
  private MSPKIConfigPanel      _msPanel;
  private core.util.I18N _i18N = new core.util.I18N("nlk.placeManager.encodings.PKIConfigPanel");
}
