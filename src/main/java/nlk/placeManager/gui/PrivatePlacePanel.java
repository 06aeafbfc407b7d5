/*
 * Abstract form for entering a private place's host, port and web server port. A key release in
 * any field re-runs checkOKEnabled, which tells the subclass's enableOKBtn whether all three
 * fields hold text. validateValues then checks the values and shows a warning for the first bad
 * one. Subclasses supply doOK and enableOKBtn and read the values through the getters.
 */
package nlk.placeManager.gui;

import nlk.util.IntegerTextField;

public abstract class PrivatePlacePanel extends 
javax.swing.JPanel 
{
  public PrivatePlacePanel() 
  {
    // The labels go right-aligned in the left column at rows 0, 2 and 3; row 1 of the right column
    // holds a small note under the host field.
    javax.swing.JLabel           hostLbl = new javax.swing.JLabel( _i18n.getString("addressDlgLbl") );
    javax.swing.JLabel           portLbl = new javax.swing.JLabel( _i18n.getString("portDlgLbl") );
    javax.swing.JLabel           wsPortLbl = new javax.swing.JLabel( _i18n.getString("wsPortDlgLbl") );

    _hostTxtFld = new javax.swing.JTextField();
    _portTxtFld = new IntegerTextField( _i18n, 0, 5 );
    _wsPortTxtFld = new IntegerTextField( _i18n, 0, 5 );
    java.awt.GridBagConstraints  gbc;

    //
    // Panel layout
    gbc = new java.awt.GridBagConstraints();
    setLayout( new java.awt.GridBagLayout() );

    //
    // Host name label
    gbc.weightx             = 0.0;
    gbc.weighty             = 0.0;
    gbc.anchor              = java.awt.GridBagConstraints.EAST;
    gbc.fill                = java.awt.GridBagConstraints.NONE;
    gbc.insets              = new java.awt.Insets( 5, 0, 5, 5 );
    add( hostLbl, gbc );

    //
    // Port number label
    gbc.anchor              = java.awt.GridBagConstraints.EAST;
    gbc.fill                = java.awt.GridBagConstraints.NONE;
    gbc.insets              = new java.awt.Insets( 5, 0, 5, 5 );
    gbc.gridy               = 2;
    add( portLbl, gbc );

    //
    // Web server port label
    gbc.anchor              = java.awt.GridBagConstraints.EAST;
    gbc.fill                = java.awt.GridBagConstraints.NONE;
    gbc.insets              = new java.awt.Insets( 5, 0, 5, 5 );
    gbc.gridy               = 3;
    add( wsPortLbl, gbc );    

    //
    // Host name text field
    _hostTxtFld.addKeyListener(new MyKeyListener());
    // From here on, components go in column 1 with horizontal weight 1, so the text fields take
    // all extra width while the labels keep their size.
    gbc.weightx             = 1.0;
    gbc.anchor              = java.awt.GridBagConstraints.CENTER;
    gbc.fill                = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.insets              = new java.awt.Insets( 0, 5, 0, 0 );
    gbc.gridx               = 1;
    gbc.gridy               = 0;
    add( _hostTxtFld, gbc );
    
    javax.swing.JLabel hostNote = new javax.swing.JLabel( _i18n.getString("addrDlgNote") );
    hostNote.setFont(nlk.util.GeneralUtils.FONT_TAHOMA_9);
    gbc.insets              = new java.awt.Insets( 2, 5, 5, 0 );
    gbc.gridy               = 1;
    add( hostNote, gbc );
    

    //
    // Port number text field
    _portTxtFld.addKeyListener(new MyKeyListener());
    gbc.anchor              = java.awt.GridBagConstraints.CENTER;
    gbc.fill                = java.awt.GridBagConstraints.HORIZONTAL;
    gbc.insets              = new java.awt.Insets( 5, 5, 5, 0 );
    gbc.gridx               = 1;
    gbc.gridy               = 2;
    add( _portTxtFld, gbc );

    //
    // Web server port text field
    _wsPortTxtFld.addKeyListener(new MyKeyListener());
    // The web server port field reuses the port field's constraints and changes only the row.
    gbc.gridy               = 3;
    add( _wsPortTxtFld, gbc );
  }

  public void reset()
  {
    // Puts focus on the host field with the caret at the start and nothing selected, then
    // refreshes the OK button for the values already set.
    _hostTxtFld.requestFocus();
    _hostTxtFld.select( 0, 0 );
    checkOKEnabled();
  }

  public String getInetHostName()
  {
    return _hostTxtFld.getText().trim();
  }

  public void setInetHostName( String s )
  {
    _hostTxtFld.setText( s );
  }

  public int getPort()
  {
    return _portTxtFld.getValue();
  }

  public void setPort( int i )
  {
    _portTxtFld.setValue( i );
  }
  
  public int getWebServerPort()
  {
    return _wsPortTxtFld.getValue();
  }

  public void setWebServerPort( int i )
  {
    _wsPortTxtFld.setValue( i );
  }

  public void checkOKEnabled()
  {
    // OK is enabled only when none of the three fields is empty. This tests the raw text, while
    // validateValues checks the trimmed host and the ports' values.
    enableOKBtn( !_hostTxtFld.getText().equalsIgnoreCase( "" ) &&
                 !_portTxtFld.getText().equalsIgnoreCase( "" ) && 
                 !_wsPortTxtFld.getText().equalsIgnoreCase( "" ));
  }


  protected abstract void doOK();


  protected abstract void enableOKBtn( boolean b );

  /**
   * Checks in a fixed order, port, then web server port, then host, and stops at the first
   * failure, so at most one warning is shown. The failing field gets focus with its text selected.
   * Returns true only if all three pass.
   */
  public boolean validateValues()
  {
    boolean valid;
    if( !(valid = validatePort(getPort())) )
    {
      core.util.CoreOptionPane.showMessageDialog( this,
                                                  _i18n.getString("invalidPortMsg"),
                                                  _i18n.getString("portInfoDlgTitle"),
                                                  javax.swing.JOptionPane.WARNING_MESSAGE );
      _portTxtFld.requestFocus();
      _portTxtFld.selectAll();
    }
    else if( !(valid = validatePort(getWebServerPort())) )
    {
      core.util.CoreOptionPane.showMessageDialog( this,
                                                  _i18n.getString("invalidWsPortMsg"),
                                                  _i18n.getString("portInfoDlgTitle"),
                                                  javax.swing.JOptionPane.WARNING_MESSAGE );
      _wsPortTxtFld.requestFocus();
      _wsPortTxtFld.selectAll();
    }
    else
    {
      String newLocation = getInetHostName();
      // A host passes if it is dot-separated labels that each start with a letter and may have
      // hyphen runs between alphanumerics, such as my-host.local, or four dot-separated groups of
      // one to three digits. 3com.net fails both patterns because its first label starts with a
      // digit.
      if ( (!newLocation.matches("[a-zA-Z][a-zA-Z0-9]*(-+[a-zA-Z0-9]+)*(\\.[a-zA-Z][a-zA-Z0-9]*(-+[a-zA-Z0-9]+)*)*")) &&
        (!newLocation.matches("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}")) )
      {
        valid = false;
        core.util.CoreOptionPane.showMessageDialog( this,
                                                    _i18n.getString("invalidAddrMsg"),
                                                    _i18n.getString("addrInfoDlgTitle"),
                                                    javax.swing.JOptionPane.WARNING_MESSAGE );
        _hostTxtFld.requestFocus();
        _hostTxtFld.selectAll();
      }
    }

    return( valid );
  }

  private boolean validatePort( int port )
  {
    // Accepts 1 through 65535, so 0 and 65536 both fail.
    return( ( port > 0 ) && ( port < 65536 ) );
  }


  public void setEnabled( boolean b )
  {
    // Passes the flag to the shared helper instead of relying on JPanel.setEnabled, which does not
    // change child components.
    GenericPKIConfigPanel.setChildrenEnabled( this, b );
  }

  private javax.swing.JTextField _hostTxtFld;
  private IntegerTextField _portTxtFld;
  private IntegerTextField _wsPortTxtFld;

  private static core.util.I18N _i18n = new core.util.I18N("nlk.placeManager.encodings.PrivatePlacePanel");

  class MyKeyListener
    extends java.awt.event.KeyAdapter
  {
    MyKeyListener()
    {
      super();
    }
  public void keyReleased( java.awt.event.KeyEvent ke )
  {
    // Enter is skipped; every other key release, deletions included, checks again whether OK may
    // be enabled.
    if( ke.getKeyCode() != java.awt.event.KeyEvent.VK_ENTER )
    {
      PrivatePlacePanel.this.checkOKEnabled();
    }
  }
  }

}
