/*
 * Swing panel for configuring client PKI settings: a PKCS#12 private certificate with its
 * password, a CA certificate, and an optional LDAP host, port and TLS/SSL mode. Certificates come
 * either from local files picked with a file chooser or from network actions (CSR submission, CA
 * download) that run on worker threads and write their results into the temp directory. The file
 * paths and the password live in shared fields that the button handlers, setPKIParams and the
 * getters all read and write, and the labels show each certificate's subject. Callers are expected
 * to use getPKIParams, which runs checkValues, then saveCertificates to move temp files into the
 * working directory, and only then builds the PKIParams from the updated paths.
 */
package nlk.placeManager.gui;

import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.SysUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.crypto.BadPaddingException;
import javax.naming.CommunicationException;
import javax.naming.NoInitialContextException;
import javax.security.auth.x500.X500Principal;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import nlk.util.CMapSettings;
import nlk.util.CopyDelete;
import nlk.util.UserInfo;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import us.quadenia.net.ssl.AuthenticatedSocketFactory;
import us.quadenia.net.ssl.CACertificateXcp;
import us.quadenia.net.ssl.CSRHelper;
import us.quadenia.net.ssl.PKIParams;
import us.quadenia.swing.SafeJDialog;

public class GenericPKIConfigPanel extends JPanel
{
   /**
    * File names used both for the temporary files written by the request and download actions and
    * for the copies saveCertificates places in the working directory; a file counts as temporary
    * when its path equals the temp directory plus one of these names.
    */
   public static final String USER_CERT_FILE = "userCert.p12";
   public static final String CA_CERT_FILE = "caCert.der";
   /**
    * Keys into the CMapSettings store under which the last successful CSR URL, URL parameters,
    * subject and CA download URL are remembered, so the dialogs can be pre-filled with them next
    * time.
    */
   public static final String CSR_URL_KEY = "pki.csr.url";
   public static final String CSR_URL_PARAMS_KEY = "pki.csr.url.params";
   public static final String CSR_SUBJECT_KEY = "pki.csr.subject";
   public static final String CA_CERT_URL_KEY = "pki.ca.cert.url";

//============================================================================
// DATA MEMBERS
//============================================================================

   private JTextField _ldapHostFld;
   /**
    * Both the TLS and SSL buttons have listeners that overwrite this field with a default port
    * whenever their selection changes, so anything that sets the mode must set the port
    * afterwards.
    */
   private JTextField _ldapPortFld;
   private JRadioButton _ldapTLSBtn;
   private JRadioButton _ldapSSLBtn;

   /**
    * These hold the current selection and are only assigned after the certificate was read
    * successfully, so a failed choice leaves the previous values in place; the file paths are null
    * until configured.
    */
   private String _privateCertFile;
   private String _privateCertPassword;
   private String _caCertFile;

   /**
    * Show the bracketed subject of the loaded certificate, or a noCert or errorReadingCert text.
    */
   private JLabel _privateCertValueLbl;
   private JLabel _caCertValueLbl;
   private CMapSettings _cmapSettings;
   private JFrame _parent;

//============================================================================
// CONSTRUCTOR
//============================================================================

   public GenericPKIConfigPanel( CMapSettings cmapSettings, JFrame parent )
   {
      // All widgets are built and wired here; the two certificate labels start with no text until
      // setPKIParams or one of the buttons fills them.
      super( new GridBagLayout() );

      _parent = parent;
      _cmapSettings = cmapSettings;
      JLabel desc = new JLabel( _i18N.getString( "pkiDesc" ) );

      // private certificate
      JLabel privateCertLbl = new JLabel( _i18N.getString( "privateCert" ) );
      _privateCertValueLbl = new JLabel();
      JButton privateCertFileBtn = new JButton( _i18N.getString( "certFileBtn" ) );
      privateCertFileBtn.addActionListener( new ActionListener( )
      {
         public void actionPerformed( ActionEvent ae )
         {
            // choose the file, then get the password and validate
            SysUtils.HandlePossibleJFileChooserBug();
            // The chooser starts at the previously chosen private certificate, or at its default
            // directory when none is set yet.
            JFileChooser chooser = new JFileChooser( _privateCertFile );
            chooser.addChoosableFileFilter( new PrivateCertFilter() );
            if ( chooser.showDialog( GenericPKIConfigPanel.this, _i18N.getString( "ok" ) ) == JFileChooser.APPROVE_OPTION )
            {
               // ask for the password
               JLabel desc = new JLabel( _i18N.getString( "privateCertPasswordText" ) );
               JPasswordField passwordFld = new JPasswordField();
               JPanel panel = new JPanel( new GridBagLayout() );
               GridBagConstraints gbc = new GridBagConstraints();
               gbc.insets = new Insets( 0, 0, 5, 0 );
               gbc.gridy = 0;
               panel.add( desc, gbc );
               gbc.insets = new Insets( 5, 0, 0, 0 );
               gbc.fill = GridBagConstraints.HORIZONTAL;
               gbc.weightx = 1.0;
               gbc.gridy = 1;
               panel.add( passwordFld, gbc );

               char[] password = null;
               OKCancelDialog dlg = new OKCancelDialog( _i18N.getString( "privateCertPasswordTitle" ),
                                                        panel, _parent );
               SysUtils.centerDialog( dlg );
               // Repeats until the user cancels: a wrong password, seen as an IOException caused
               // by BadPaddingException while reading the PKCS#12 file, shows a warning and
               // re-opens the same password dialog with the typed text still in it. Success or any
               // other error returns from the handler instead.
               while ( dlg.showDlg() == OKCancelDialog.OK_SELECTED )
               {
                  password = passwordFld.getPassword();
                  // validate
                  String file = chooser.getSelectedFile().getPath();
                  String passwordStr = String.valueOf( password );
                  try
                  {
                     // Reading the keystore doubles as validation; the fields are updated only
                     // after it succeeds, so a bad file or password never replaces a working
                     // selection.
                     String text = getPrivateCertText( file, passwordStr );
                     _privateCertValueLbl.setText( text );
                     _privateCertFile = chooser.getSelectedFile().getPath();
                     _privateCertPassword = passwordStr;
                     return;
                  }
                  catch ( Exception xcp )
                  {
                     xcp.printStackTrace();
                     String message = _i18N.getString( "invalidPrivateCertFormat" );
                     if ( xcp instanceof IOException &&
                          xcp.getCause() instanceof BadPaddingException )
                     {
                        // probably (hopefully!) a password problem
                        CoreOptionPane.showMessageDialog( GenericPKIConfigPanel.this,
                                                          _i18N.getString( "invalidPasswordText" ),
                                                          _i18N.getString( "invalidPasswordTitle" ),
                                                          JOptionPane.WARNING_MESSAGE );
                     }
                     else
                     {
                        CoreOptionPane.showMessageDialog( GenericPKIConfigPanel.this, message,
                                                                _i18N.getString( "invalidParamsTitle" ),
                                                               JOptionPane.WARNING_MESSAGE );
                        // A format error ends the handler rather than asking for the password
                        // again, since retyping cannot help.
                        return;
                     }
                  }
               }
            }
         }
      } );

      // request
      JButton privateCertRequestBtn = new JButton( _i18N.getString( "certRequestBtn" ) );
      privateCertRequestBtn.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent ae )
         {
            doCertRequest();
         }
      } );

      // ca certificate
      JLabel caCertLbl = new JLabel( _i18N.getString( "caCert" ) );
      _caCertValueLbl = new JLabel();
      JButton caCertFileBtn = new JButton( _i18N.getString( "certFileBtn" ) );
      caCertFileBtn.addActionListener( new ActionListener( )
      {
         public void actionPerformed( ActionEvent ae )
         {
            // choose the file and validate
            String path = _caCertFile;
            // Falls back to the private certificate's path when no CA file has been chosen yet;
            // with both null the chooser uses its default directory.
            if ( path == null ) path = _privateCertFile;
            SysUtils.HandlePossibleJFileChooserBug();
            JFileChooser chooser = new JFileChooser( path );
            chooser.addChoosableFileFilter( new PublicCertFilter() );
            if ( chooser.showDialog( GenericPKIConfigPanel.this, _i18N.getString( "ok" ) ) == JFileChooser.APPROVE_OPTION )
            {
               // validate
               String filename = chooser.getSelectedFile().getPath();
               try
               {
                  // getPublicCertText throws when the file holds no parseable certificate, in
                  // which case the label and _caCertFile keep their previous values.
                  String text = getPublicCertText( filename );
                  _caCertValueLbl.setText( text );
                  _caCertFile = filename;
               }
               catch ( Exception xcp )
               {
                  CoreOptionPane.showMessageDialog( GenericPKIConfigPanel.this,
                                                          _i18N.getString( "invalidCACertFormat" ),
                                                          _i18N.getString( "invalidParamsTitle" ),
                                                         JOptionPane.WARNING_MESSAGE );
               }
            }
         }
      } );

      // download
      JButton caCertDownloadBtn = new JButton( _i18N.getString( "certDownloadBtn" ) );
      caCertDownloadBtn.addActionListener( new ActionListener()
      {
         public void actionPerformed( ActionEvent ae )
         {
            doCertDownload();
         }
      } );

      // ldap
      JLabel ldapHostLbl = new JLabel( _i18N.getString( "ldapHost" ) );
      _ldapHostFld = new JTextField( 20 );
      JLabel ldapPortLbl = new JLabel( _i18N.getString( "ldapPort" ) );
      _ldapPortFld = new JTextField( 4 );
      // Pins the minimum size to the four-column preferred size so GridBagLayout cannot shrink the
      // port field away when the panel is narrow.
      _ldapPortFld.setMinimumSize( _ldapPortFld.getPreferredSize() );
      JLabel ldapHostDesc = new JLabel( _i18N.getString( "ldapHostHelp" ) );
      Font orig = ldapHostDesc.getFont();
      // Help text uses the label's own font, two points smaller.
      Font smallFont = new Font( orig.getName(), orig.getStyle(), orig.getSize() - 2 );
      ldapHostDesc.setFont( smallFont );
      JPanel ldapPanel = new JPanel( new GridBagLayout() );
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.insets = new Insets( 0, 0, 0, 5 );
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      ldapPanel.add( _ldapHostFld, gbc );
      gbc.weightx = 0.0;
      gbc.fill = GridBagConstraints.NONE;
      gbc.gridy = 0;
      gbc.gridx = 1;
      gbc.insets = new Insets( 0, 5, 0, 0 );
      ldapPanel.add( ldapPortLbl, gbc );
      gbc.gridx = 2;
      ldapPanel.add( _ldapPortFld, gbc );
      JPanel ldapModePanel = new JPanel( new GridBagLayout() );
      JLabel ldapModeLbl = new JLabel( _i18N.getString( "ldapMode" ) );
      _ldapTLSBtn = new JRadioButton( _i18N.getString( "ldapTLS" ) );
      _ldapTLSBtn.addItemListener( new ItemListener()
      {
         public void itemStateChanged( ItemEvent ie )
         {
            // Selecting TLS fills in 389, the standard LDAP port used with StartTLS, and selecting
            // SSL fills in 636, the LDAPS port. The isSelected guard ignores the deselect event
            // that the other button's change also fires; any port the user typed is overwritten.
            if ( _ldapTLSBtn.isSelected() )
               _ldapPortFld.setText( "389" );
         }
      } );
      _ldapSSLBtn = new JRadioButton( _i18N.getString( "ldapSSL" ) );
      _ldapSSLBtn.addItemListener( new ItemListener( )
      {
         public void itemStateChanged( ItemEvent ie )
         {
            if ( _ldapSSLBtn.isSelected() )
               _ldapPortFld.setText( "636" );
         }
      } );
      ButtonGroup group = new ButtonGroup();
      group.add( _ldapTLSBtn );
      group.add( _ldapSSLBtn );
      // The TLS listener is already attached, so this initial selection also puts 389 into the
      // port field.
      _ldapTLSBtn.setSelected( true );
      gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridx = 0;
      gbc.gridy = 0;
      ldapModePanel.add( ldapModeLbl, gbc );
      gbc.gridx = 1;
      gbc.insets = new Insets( 0, 5, 0, 0 );
      ldapModePanel.add( _ldapTLSBtn, gbc );
      gbc.gridx = 2;
      ldapModePanel.add( _ldapSSLBtn, gbc );

      // add them
      gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.EAST;

      gbc.gridx = 0;
      // Row indices 10, 15, 20, 25, 30, 31 and 32 only fix the order: GridBagLayout gives unused
      // rows no height, so the gaps take no space. Column 0 holds the right-aligned captions,
      // columns 1 and 2 the values and buttons.
      gbc.gridy = 10;
      gbc.insets = new Insets( 0, 0, 0, 5 );
      add( privateCertLbl, gbc );
      gbc.gridy = 20;
      gbc.insets = new Insets( 5, 0, 0, 5 );
      add( caCertLbl, gbc );
      gbc.insets = new Insets( 5, 0, 5, 5 );
      gbc.gridy = 30;
      add( ldapHostLbl, gbc );

      // The value labels and the LDAP host row span columns 1 and 2 and take all extra width.
      gbc.gridwidth = 2;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridx = 1;
      gbc.gridy = 10;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.insets = new Insets( 0, 5, 0, 0 );
      add( _privateCertValueLbl, gbc );
      gbc.insets = new Insets( 5, 5, 0, 0 );
      gbc.gridy = 20;
      add( _caCertValueLbl, gbc );
      gbc.gridy = 30;
      gbc.insets = new Insets( 5, 5, 0, 0 );
      add( ldapPanel, gbc );

      // Each pair of buttons sits in the row under its value label at natural size: choose-file in
      // column 1, request or download in column 2.
      gbc.gridwidth = 1;
      gbc.gridx = 1;
      gbc.gridy = 15;
      gbc.fill = GridBagConstraints.NONE;
      gbc.weightx = 0.0;
      gbc.insets = new Insets( 3, 5, 5, 5 );
      add( privateCertFileBtn, gbc );
      gbc.gridy = 25;
      add( caCertFileBtn, gbc );

      gbc.gridy = 15;
      gbc.gridx = 2;
      add( privateCertRequestBtn, gbc );
      gbc.gridy = 25;
      add( caCertDownloadBtn, gbc );

      gbc.gridx = 1;
      gbc.gridwidth = 2;
      gbc.insets = new Insets( 2, 5, 5, 0 );
      gbc.gridy = 31;
      add( ldapHostDesc, gbc );

      gbc.gridy = 32;
      gbc.insets = new Insets( 0, 5, 5, 0 );
      add( ldapModePanel, gbc );
   }

//============================================================================
// METHODS
//============================================================================

   private void doCertDownload()
   {
      // ask which server
      JLabel urlLbl = new JLabel( _i18N.getString( "certDownloadUrl" ) );
      // Asks for the CA server URL in an OKCancelDialog pre-filled with the last successful one,
      // then downloads; the dialog is shown again after every failure until a download succeeds or
      // the user cancels.
      JTextField urlFld = new JTextField();
      String urlStr = (String)_cmapSettings.get( CA_CERT_URL_KEY );
      if ( urlStr != null )
         urlFld.setText( urlStr );
      JPanel panel = new JPanel( new GridBagLayout() );
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.insets = new Insets( 0, 0, 5, 0 );
      gbc.gridy = 0;
      panel.add( urlLbl, gbc );
      gbc.insets = new Insets( 5, 0, 0, 0 );
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.weightx = 1.0;
      gbc.gridy = 1;
      panel.add( urlFld, gbc );

      OKCancelDialog dlg = new OKCancelDialog( _i18N.getString( "certDownloadTitle" ),
                                               panel, _parent );
      SysUtils.centerDialog( dlg );

      // The loop runs on a new thread so the network call stays off the event thread; each modal
      // showDlg blocks only this worker until the user answers.
      new Thread()
      {
         public void run()
         {
            while ( dlg.showDlg() == OKCancelDialog.OK_SELECTED )
            {
               String errorMessage = null;

               // url
               String urlStr = urlFld.getText().trim();
               if ( urlStr.length() == 0 )
                  errorMessage = _i18N.getString( "missingURL" );
               else
               {
                  if ( urlStr.indexOf( "://" ) < 0 )
                     urlStr = "https://" + urlStr;
                  URL url = null;
                  try
                  {
                     // Parsing here only checks the syntax and turns a malformed URL into the
                     // badURL message; the download is given the string.
                     url = new URL( urlStr );
                  }
                  catch ( Exception xcp )
                  {
                     errorMessage = _i18N.getString( "badURL" );
                  }
               }

               if ( errorMessage == null )
               {
                  // all is well, we can go now
                  JProgressDialog cpd = new JProgressDialog( _i18N.getString( "downloadingCertTitle" ),
                                                             _i18N.getString( "downloadingCertText" ),
                                                             null, true, true, _parent );
                  SysUtils.centerDialog( cpd );
                  // The progress dialog is modal, so it is made visible later on the event thread;
                  // calling setVisible on this worker would block it until the dialog closed and
                  // the download would never start.
                  SwingUtilities.invokeLater( new Runnable()
                  {
                     public void run()
                     {
                        cpd.setVisible( true );
                     }
                  } );
                  try
                  {
                     // The returned bytes are written unchanged to caCert.der in the temp
                     // directory, marked for deletion on exit, so they only survive if
                     // saveCertificates copies them. getPublicCertText then both checks the bytes
                     // and yields the label text; if it throws, the attempt is reported like a
                     // failed download.
                     byte[] certs = CSRHelper.downloadCertificates( urlStr );
                     String path = getTempDir() + CA_CERT_FILE;
                     File f = new File( path );
                     f.deleteOnExit();
                     FileOutputStream fos = new FileOutputStream( f );
                     fos.write( certs );
                     fos.close();
                     _caCertFile = path;
                     _caCertValueLbl.setText( getPublicCertText( path ) );

                     // save for future use
                     _cmapSettings.put( CA_CERT_URL_KEY, urlStr );
                  }
                  catch ( Exception xcp )
                  {
                     xcp.printStackTrace();
                     // An InvalidResponseException carries the server's response, which is shown
                     // as HTML; the loop then goes straight back to the URL dialog without the
                     // generic warning.
                     if ( xcp instanceof CSRHelper.InvalidResponseException )
                     {
                        // show special error
                        cpd.dispose();
                        showInvalidResponseException( (CSRHelper.InvalidResponseException)xcp );
                        // let them resubmit the request
                        continue;
                     }
                     else
                        errorMessage = _i18N.getString( "certDownloadErrorText" );
                  }
                  cpd.dispose();
               }

               // A null message at this point means success; any message falls through to the
               // warning and the URL dialog is shown again.
               if ( errorMessage == null )
                  // we're done
                  break;

               // something went wrong, tell them
               CoreOptionPane.showMessageDialog( GenericPKIConfigPanel.this, errorMessage,
                                                    _i18N.getString( "certDownloadErrorTitle" ),
                                                    JOptionPane.WARNING_MESSAGE );

            }
         }
      }.start();
   }

   /**
    * Generates a key pair and PKCS#10 request from the subject typed in CertRequestDialog, submits
    * it, and stores the returned certificates with the new private key in a PKCS#12 file in the
    * temp directory. The dialog is pre-filled from the values saved by the last successful
    * request, and the work runs on a worker thread that loops until success or cancel.
    */
   private void doCertRequest()
   {
      // ask for the parameters
      String urlStr = (String)_cmapSettings.get( CSR_URL_KEY );
      String urlParams = (String)_cmapSettings.get( CSR_URL_PARAMS_KEY );
      String subject = (String)_cmapSettings.get( CSR_SUBJECT_KEY );
      final CertRequestDialog dlg = new CertRequestDialog( urlStr, urlParams, subject );
      SysUtils.centerDialog( dlg );

      new Thread()
      {
         public void run()
         {
            // Every pass builds a new key pair and request, so a resubmission after an error does
            // not reuse the earlier key.
            while ( dlg.showDlg() == CertRequestDialog.OK_SELECTED )
            {
               JProgressDialog cpd = new JProgressDialog( _i18N.getString( "submitCSRTitle" ),
                                                          _i18N.getString( "submitCSRText" ),
                                                          _i18N.getString( "generatingCSR" ), true, true, _parent );
               SysUtils.centerDialog( cpd );
               // Shown through invokeLater for the same reason as in doCertDownload: the dialog is
               // modal and must not block this worker.
               SwingUtilities.invokeLater( new Runnable()
               {
                  public void run()
                  {
                     cpd.setVisible( true );
                  }
               } );

               KeyPair kp = CSRHelper.generateKeyPair();
               PKCS10CertificationRequest csr = CSRHelper.generateCSR( dlg.getSubject(), kp );
               try
               {
                  // The lower message follows the steps: generating, submitting, saving.
                  cpd.updateLowerMessage( _i18N.getString( "submittingCSR" ) );
                  URL url = new URL( dlg.getUrl() );
                  Certificate[] certificates = CSRHelper.submitCSR( csr, url, dlg.getUrlParams() );
                  cpd.updateLowerMessage( _i18N.getString( "savingCSR" ) );

                  // Each certificate returned by the server is printed to standard output.
                  for( int i = 0; i < certificates.length; i++ )
                     System.out.println( "Certificate [" + i + "]:\n" + certificates[i] );

                  // order the certificates so that they form a chain
                  if ( certificates.length > 1 )
                  {
                     // setKeyEntry takes the chain starting with the certificate for the private
                     // key, each one issued by the next. If certificates[0] is not issued by
                     // certificates[1] but certificates[1] is issued by certificates[0], the whole
                     // array is reversed: [root, intermediate, leaf] becomes [leaf, intermediate,
                     // root]. Any other arrangement is kept as returned.
                     X500Principal issuerDN = ((X509Certificate)certificates[0]).getIssuerX500Principal();
                     X500Principal subjectDN = ((X509Certificate)certificates[1]).getSubjectX500Principal();
                     if ( ! issuerDN.equals( subjectDN ) )
                     {
                        // the order is wrong. because we don't know if the
                        // chain technically ends at the root or an intermediate
                        // certificate, we cannot assume it returned them correctly.
                        // check to see if we get things for the normal case
                        // (root is last)
                        issuerDN = ((X509Certificate)certificates[1]).getIssuerX500Principal();
                        subjectDN = ((X509Certificate)certificates[0]).getSubjectX500Principal();
                        if ( issuerDN.equals( subjectDN ) )
                        {
                           // reorder them
                           Certificate[] reorder = new Certificate[ certificates.length ];
                           for( int i = 0; i < certificates.length; i++ )
                              reorder[ reorder.length - 1 - i ] = certificates[ i ];
                           certificates = reorder;
                        }
                     }
                  }

                  // create a certificate store
                  KeyStore ks = KeyStore.getInstance( "PKCS12" );
                  // load with null stream and password initialises an empty in-memory PKCS12
                  // store, which must happen before entries can be added.
                  ks.load( null, null );

                  // load the private key and certificate(s)
                  UserInfo ui = UserInfo.getUserInfo( _cmapSettings );
                  String password = ui.getPassword();
                  char[] pwd = password.toCharArray();
                  ks.setKeyEntry( "CmaptoolsCertReq", kp.getPrivate(), pwd, certificates );

                  // save it
                  String outputPath = getTempDir() + USER_CERT_FILE;
                  File f = new File( outputPath );
                  f.deleteOnExit();
                  FileOutputStream fos = new FileOutputStream( f );
                  ks.store( fos, pwd );
                  fos.close();
                  _privateCertFile = outputPath;
                  _privateCertPassword = password;

                  // update the UI
                  _privateCertValueLbl.setText( getPrivateCertText( outputPath, password ) );
                  cpd.dispose();

                  // save values for next time we perform a cert request
                  _cmapSettings.put( CSR_URL_KEY, dlg.getUrl() );
                  _cmapSettings.put( CSR_URL_PARAMS_KEY, dlg.getUrlParams() );
                  _cmapSettings.put( CSR_SUBJECT_KEY, dlg.getSubject() );
               }
               catch ( Exception xcp )
               {
                  xcp.printStackTrace();
                  cpd.dispose();
                  // Both error kinds continue the loop, re-opening the request dialog with the
                  // user's entries still in it; only success reaches the break below.
                  if ( xcp instanceof CSRHelper.InvalidResponseException )
                  {
                     // show special error than can scroll
                     showInvalidResponseException( (CSRHelper.InvalidResponseException)xcp );
                     // let them resubmit
                     continue;
                  }
                  else
                  {
                     CoreOptionPane.showMessageDialog( GenericPKIConfigPanel.this,
                                                       _i18N.getString( "submitCSRErrorText" ),
                                                       _i18N.getString( "submitCSRErrorTitle" ),
                                                       JOptionPane.WARNING_MESSAGE );
                     continue;
                  }
               }
               break;
            }
         }
      }.start();
   }

   /**
    * Shows the server response held in the exception message as read-only HTML in a scroll pane
    * under the generic error text. It is called from the worker threads, and the JOptionPane
    * blocks the calling thread until dismissed.
    */
   private void showInvalidResponseException( CSRHelper.InvalidResponseException xcp )
   {
      JPanel panel = new JPanel( new GridBagLayout() );
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      JLabel errorLbl = new JLabel( _i18N.getString( "submitCSRErrorText" ) );
      JLabel serverResponseLbl = new JLabel( _i18N.getString( "webserverResponse" ) );
      JEditorPane editor = new JEditorPane( "text/html", xcp.getMessage() );
      editor.setEditable( false );
      JScrollPane scrollPane = new JScrollPane( editor );
      Dimension d = scrollPane.getPreferredSize();
      Dimension d2 = errorLbl.getPreferredSize();
      // The scroll pane takes the error label's width and keeps its own preferred height, so a
      // wide response scrolls instead of stretching the dialog.
      scrollPane.setPreferredSize( new Dimension( d2.width, d.height ) );

      panel.add( errorLbl, gbc );
      gbc.gridy = 1;
      gbc.insets = new Insets( 10, 0, 0, 0 );
      panel.add( serverResponseLbl, gbc );
      gbc.gridy = 2;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.weightx = 1.0;
      gbc.weighty = 1.0;
      panel.add( scrollPane, gbc );
      JOptionPane.showMessageDialog( this, panel, _i18N.getString( "submitCSRErrorTitle" ),
                                     JOptionPane.WARNING_MESSAGE );
   }

   // gets temporary directory WITH ending File.separator
   private String getTempDir()
   {
      // Reads the JVM java.io.tmpdir property; when it is unset the empty string is returned, so
      // file names resolve against the current directory. A missing separator is appended, e.g.
      // /tmp becomes /tmp/.
      String tempDir = System.getProperty( "java.io.tmpdir" );
      if ( tempDir == null )
      {
         System.err.println( "could not find temporary directory, will use current" );
         return "";
      }
      if ( ! tempDir.endsWith( File.separator ) )
         tempDir += File.separator;
      return tempDir;
   }

   /**
    * Opens the file as a PKCS12 keystore with the given password and returns the subject of the
    * certificate under the first alias in brackets, e.g. [CN=user, O=example]. A wrong password or
    * a non-PKCS12 file makes load throw, and an empty store makes nextElement throw; every caller
    * treats any exception as an unusable certificate.
    */
   private String getPrivateCertText( String file, String password ) throws Exception
   {
      FileInputStream fis = new FileInputStream( file );
      KeyStore ks = KeyStore.getInstance( "PKCS12" );
      char[] pwd = password.toCharArray();
      ks.load( fis, pwd );
      fis.close();
      String alias = ks.aliases().nextElement();
      X509Certificate cert = (X509Certificate)ks.getCertificate( alias );
      return "[" + cert.getSubjectDN().getName() + "]";
   }

   /**
    * Parses the certificates in the file with an X.509 CertificateFactory, which reads DER or PEM
    * encodings, and labels only the first one; a file without certificates ends in an exception,
    * which callers treat as an invalid file.
    */
   private String getPublicCertText( String file ) throws Exception
   {
      FileInputStream fis = new FileInputStream( file );
      CertificateFactory cf = CertificateFactory.getInstance( "X509" );
      Collection certs = cf.generateCertificates( fis );
      fis.close();

      X509Certificate cert = (X509Certificate)certs.iterator().next();
      return "[" + cert.getSubjectDN().getName() + "]";
   }

   /**
    * Walks the component tree depth first, so nested panels such as the LDAP rows are switched
    * along with their contents; every Swing component is a Container, so all descendants are
    * reached.
    */
   public static void setChildrenEnabled( Container c, boolean enabled )
   {
      for ( int i = 0; i < c.getComponentCount(); i++ )
      {
         Component comp = c.getComponent( i );
         comp.setEnabled( enabled );
         if ( comp instanceof Container )
            setChildrenEnabled( (Container)comp, enabled );
      }
   }

   /**
    * Overridden so that enabling or disabling the panel also reaches every child, which
    * JPanel.setEnabled alone does not do.
    */
   public void setEnabled( boolean enabled )
   {
      super.setEnabled( enabled );
      setChildrenEnabled( this, enabled );
   }

   /**
    * Copies the current values into a new PKIParams without validating them; getLDAPPort is called
    * even when no host is set, so a non-numeric port makes this throw NumberFormatException.
    */
   private PKIParams getParams() throws Exception
   {
      PKIParams params = new PKIParams();
      params._privateCert = getPrivateCert();
      params._privateCertPassword = getPrivateCertPassword();
      params._caCert = getCACert();
      params._ldapHost = getLDAPHost();
      params._ldapPort = getLDAPPort();
      params._ldapMode = getLDAPMode();
      return params;
   }

   /**
    * Loads stored parameters into the panel; null clears both certificates and the host and
    * selects TLS. Otherwise each certificate is re-read from disk independently: on failure its
    * label shows errorReadingCert and its previous path and password stay in place.
    */
   public void setPKIParams( PKIParams params )
   {
      if ( params == null )
      {
         _privateCertValueLbl.setText( _i18N.getString( "noCert" ) );
         _caCertValueLbl.setText( _i18N.getString( "noCert" ) );
         _privateCertFile = null;
         _caCertFile = null;
         _ldapHostFld.setText( "" );
         _ldapTLSBtn.setSelected( true );
      }
      else
      {
         try
         {
            String text = getPrivateCertText( params._privateCert, params._privateCertPassword );
            _privateCertValueLbl.setText( text );
            _privateCertPassword = params._privateCertPassword;
            _privateCertFile = params._privateCert;
         }
         catch ( Exception xcp )
         {
            xcp.printStackTrace();
            _privateCertValueLbl.setText( "[" + _i18N.getString( "errorReadingCert" ) + "]" );
         }
         try
         {
            String text = getPublicCertText( params._caCert );
            _caCertValueLbl.setText( text );
            _caCertFile = params._caCert;
         }
         catch ( Exception xcp )
         {
            xcp.printStackTrace();
            _caCertValueLbl.setText( "[" + _i18N.getString( "errorReadingCert" ) + "]" );
         }
         // The mode is selected before the port is written because the radio button listeners
         // overwrite the port with 389 or 636; writing the stored port last keeps it. Any mode
         // other than exactly "ssl" selects TLS.
         _ldapHostFld.setText( params._ldapHost );
         if ( params._ldapMode.equals( "ssl" ) )
            _ldapSSLBtn.setSelected( true );
         else
            _ldapTLSBtn.setSelected( true );
         _ldapPortFld.setText( String.valueOf( params._ldapPort ) );
      }
   }

   public String getPrivateCert()
   {
      return _privateCertFile;
   }

   public String getPrivateCertPassword() throws Exception
   {
      return _privateCertPassword;
   }

   public String getCACert()
   {
      return _caCertFile;
   }

   public String getLDAPHost()
   {
      // A blank host is reported as null, which checkValues takes as LDAP not configured and so
      // skips the port check.
      String ldapHost = _ldapHostFld.getText().trim();
      if ( ldapHost.length() == 0 ) return null;
      return ldapHost;
   }

   public int getLDAPPort() throws NumberFormatException
   {
      // Throws NumberFormatException for a blank or non-numeric field, e.g. "" or "63x".
      return Integer.parseInt( _ldapPortFld.getText().trim() );
   }

   public String getLDAPMode()
   {
      // Produces "tls" or "ssl", the two strings setPKIParams recognises when loading the mode
      // back.
      if ( _ldapTLSBtn.isSelected() )
         return "tls";
      return "ssl";
   }

   public void saveCertificates()
   {
      // Copies the files that still sit at the temp paths written by the request and download
      // actions into the working directory and points the fields at the copies; files chosen from
      // elsewhere stay where they are. A failed copy is logged and the field keeps the temp path.
      if ( _privateCertFile == null ) return; // they never got configured
      String tempPath = getTempDir() + USER_CERT_FILE;
      String destPath = _cmapSettings.getWorkingDirectory() + File.separator + USER_CERT_FILE;
      // The private file counts as temporary only when its path string equals the temp directory
      // plus userCert.p12.
      if ( _privateCertFile.equals( tempPath ) )
      {
         // copy this temp file to the working directory and use the new location
         try
         {
            CopyDelete.copyFile( new File( tempPath ), new File( destPath ), true, null );
            _privateCertFile = destPath;
         }
         catch ( IOException xcp )
         {
            xcp.printStackTrace();
         }
      }

      tempPath = getTempDir() + CA_CERT_FILE;
      destPath = _cmapSettings.getWorkingDirectory() + File.separator + CA_CERT_FILE;
      if ( _caCertFile.equals( tempPath ) )
      {
         // copy this temp file to the working directory and use the new location
         try
         {
            CopyDelete.copyFile( new File( tempPath ), new File( destPath ), true, null );
            _caCertFile = destPath;
         }
         catch ( IOException xcp )
         {
            xcp.printStackTrace();
         }
      }
   }

   /**
    * The order matters: validation first, then copying the temp files, then getParams, so the
    * returned paths point to the working-directory copies. A validation failure throws an
    * Exception whose message is the localised text from checkValues.
    */
   public PKIParams getPKIParams() throws Exception
   {
      // validate params
      String errMsg = checkValues();
      if ( errMsg != null )
         throw new Exception( errMsg );

      // save certificates to our directory
      saveCertificates();

      return getParams();
   }

   /**
    * Returns the first localised error message, or null when everything passes. The file checks
    * come first; the last step builds an AuthenticatedSocketFactory from the current values and
    * keeps only its exception, which is translated into a message about the certificates, password
    * or LDAP settings.
    */
   public String checkValues()
   {
      // see if the certificates exist and the password works on the private one
      if ( getPrivateCert() == null )
         return _i18N.getString( "missingPrivateCert" );
      File f = new File( getPrivateCert() );
      if ( ! f.exists() || f.isDirectory() )
         return _i18N.getString( "invalidPrivateCert" );
      if ( getCACert() == null )
         return _i18N.getString( "missingCACert" );
      f = new File( getCACert() );
      if ( ! f.exists() || f.isDirectory() )
         return _i18N.getString( "invalidCACert" );

      // check ldap port
      if ( getLDAPHost() != null )
      {
         try { getLDAPPort(); }
         catch ( NumberFormatException xcp ) { return _i18N.getString( "invalidLDAPPort" ); }
      }

      // try to load certificates
      try
      {
         AuthenticatedSocketFactory factory = new AuthenticatedSocketFactory( getParams() );
      }
      catch ( Exception xcp )
      {
         xcp.printStackTrace();
         // figure out what happened
         if ( xcp instanceof EOFException )
            return _i18N.getString( "invalidPrivateCertFormat" );
         else if ( xcp instanceof IOException )
         {
            if ( xcp.getCause() instanceof BadPaddingException )
               // probably (hopefully!) a bad password
               return _i18N.getString( "invalidPassword" );
         }
         else if ( xcp instanceof CACertificateXcp )
         {
            // A CACertificateXcp gets a specific message only when caused by expiry; other causes
            // fall through to the generic message.
            if ( xcp.getCause() instanceof CertificateExpiredException )
               return _i18N.getString( "caCertValidationError", new String[] { _i18N.getString( "certificateExpired" ) } );
         }
         else if ( xcp instanceof CertificateException )
         {
            // they failed to validate the private certificate
            String reason = getReasonForCertException( (CertificateException)xcp );
            // Any other CertificateException is reported as a private certificate validation
            // failure, with the reason taken from its cause chain.
            return _i18N.getString( "privateCertValidationError", new String[] { reason } );
         }
         else if ( xcp instanceof InvalidAlgorithmParameterException &&
                   xcp.getCause() instanceof NoInitialContextException )
         {
            // This branch handles an InvalidAlgorithmParameterException wrapping a
            // NoInitialContextException: a CommunicationException cause means the host or port
            // could not be reached, and a CertificateException under the root cause means the
            // server's certificate did not validate. Anything else there gets invalidLDAPParams.
            NoInitialContextException nice = (NoInitialContextException)xcp.getCause();
            if ( nice.getCause() instanceof CommunicationException )
               // cannot connect to that host/port
               return _i18N.getString( "ldapCommunicationError" );
            else if ( nice.getRootCause() != null &&
                      nice.getRootCause().getCause() instanceof CertificateException )
            {
               // the ssl handshake failed, certificate was not valid on the server
               String reason = getReasonForCertException( (CertificateException)nice.getRootCause().getCause() );
               return _i18N.getString( "ldapCertError", new String[] { reason } );
            }

            // can't figure out what was wrong with the LDAP params
            return _i18N.getString( "invalidLDAPParams" );
         }

         // couldn't figure out what went wrong, just report a generic error
         return _i18N.getString( "invalidParameters" );
      }

      return null;
   }

   public static String getReasonForCertException( CertificateException ce )
   {
      // Walks the cause chain starting at ce and stops at the first CertPathValidatorException or
      // CertPathBuilderException. A validator exception gives its own localised message, or
      // certificateExpired when directly caused by an expiry; a builder exception gives
      // invalidCertPath. When neither occurs, or the validator message is null,
      // unknownValidatorReason is used.
      String reason = null;
      for ( Throwable t = ce; t != null; t = t.getCause() )
      {
         if ( t instanceof CertPathValidatorException )
         {
            reason = t.getLocalizedMessage();
            if ( t.getCause() instanceof CertificateExpiredException )
               reason = _i18N.getString( "certificateExpired" );
            break;
         }
         else if ( t instanceof CertPathBuilderException )
         {
            reason = _i18N.getString( "invalidCertPath" );
            break;
         }
      }
      if ( reason == null ) reason = _i18N.getString( "unknownValidatorReason" );
      return reason;
   }

//============================================================================
// CERT REQUEST DIALOG
//============================================================================

   private class CertRequestDialog extends SafeJDialog
   {
      public static final int OK_SELECTED = 1;
      public static final int CANCEL_SELECTED = 0;

      /**
       * Modal dialog for the CSR URL, its extra parameters and the subject, pre-filled with the
       * given values, any of which may be null.
       */
      public CertRequestDialog( String url, String params, String subject )
      {
         super( _parent );
         setModal( true );

         // set panel contents
         setTitle( _i18N.getString( "certRequestDialogTitle" ) );
         JLabel urlLbl = new JLabel( _i18N.getString( "certRequestURL" ) );
         _urlFld = new JTextField( url );
         JLabel urlParamsLbl = new JLabel( _i18N.getString( "certRequestURLParams" ) );
         _urlParamsFld = new JTextField( params );
         JLabel subjectLbl = new JLabel( _i18N.getString( "certRequestSubject" ) );
         _subjectFld = new JTextField( subject );
         JLabel urlInfoLbl = new JLabel( _i18N.getString( "certRequestURLInfo" ) );
         JLabel urlParamsInfoLbl = new JLabel( _i18N.getString( "certRequestURLParamsInfo" ) );
         Font orig = urlInfoLbl.getFont();
         Font smallFont = new Font( orig.getName(), orig.getStyle(), orig.getSize() - 2 );
         urlInfoLbl.setFont( smallFont );
         urlParamsInfoLbl.setFont( smallFont );
         JLabel subjectInfoLbl = new JLabel( _i18N.getString( "certRequestSubjectInfo" ) );
         subjectInfoLbl.setFont( smallFont );

         // ok/cancel buttons
         GridBagConstraints gbc = new GridBagConstraints();
         gbc.anchor = GridBagConstraints.NORTHWEST;
         gbc.gridx = 0;
         gbc.gridy = 0;
         JPanel okCancel = new JPanel( new GridBagLayout() );
         JButton okBtn = new JButton( _i18N.getString( "ok" ) );
         okBtn.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent ae )
            {
               String errorMessage = null;

               // validate url
               String urlStr = _urlFld.getText().trim();
               if ( urlStr.length() == 0 )
                  errorMessage = _i18N.getString( "missingURL" );
               else
               {
                  if ( urlStr.indexOf( "://" ) < 0 )
                     urlStr = "http://" + urlStr;
                  try { new URL( urlStr ); _urlFld.setText( urlStr ); }
                  catch ( Exception xcp ) { errorMessage = _i18N.getString( "badURL" ); }
               }
               if ( errorMessage == null )
               {
                  // validate subject
                  String subject = _subjectFld.getText().trim();
                  if ( subject.length() == 0 )
                     errorMessage = _i18N.getString( "missingSubject" );
               }
               if ( errorMessage != null )
               {
                  CoreOptionPane.showMessageDialog( CertRequestDialog.this, errorMessage,
                                                    _i18N.getString( "invalidParamsTitle" ),
                                                    JOptionPane.WARNING_MESSAGE );
                  return;
               }

               // exit
               _selection = OK_SELECTED;
               CertRequestDialog.this.setVisible( false );
            }
         } );
         JButton cancelBtn = new JButton( _i18N.getString( "cancel" ) );
         cancelBtn.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent ae )
            {
               _selection = CANCEL_SELECTED;
               CertRequestDialog.this.setVisible( false );
            }
         } );
         okCancel.add( okBtn, gbc );
         gbc.gridx = 1;
         gbc.insets = new Insets( 0, 10, 0, 0 );
         okCancel.add( cancelBtn, gbc );

         getContentPane().setLayout( new GridBagLayout() );
         gbc = new GridBagConstraints();
         gbc.anchor = GridBagConstraints.EAST;
         gbc.gridx = 0;
         gbc.gridy = 0;
         gbc.insets = new Insets( 13, 13, 5, 5 );
         getContentPane().add( urlLbl, gbc );
         gbc.insets = new Insets( 5, 13, 5, 5 );
         gbc.gridy = 10;
         getContentPane().add( urlParamsLbl, gbc );
         gbc.gridy = 20;
         getContentPane().add( subjectLbl, gbc );

         gbc.anchor = GridBagConstraints.WEST;
         gbc.gridx = 1;
         gbc.gridy = 0;
         gbc.fill = GridBagConstraints.HORIZONTAL;
         gbc.weightx = 1.0;
         gbc.insets = new Insets( 13, 5, 0, 13 );
         getContentPane().add( _urlFld, gbc );
         gbc.insets = new Insets( 5, 5, 0, 13 );
         gbc.gridy = 10;
         getContentPane().add( _urlParamsFld, gbc );
         gbc.gridy = 20;
         getContentPane().add( _subjectFld, gbc );

         gbc.weightx = 0.0;
         gbc.fill = GridBagConstraints.NONE;
         gbc.gridy = 1;
         gbc.insets = new Insets( 2, 5, 5, 13 );
         getContentPane().add( urlInfoLbl, gbc );
         gbc.gridy = 11;
         getContentPane().add( urlParamsInfoLbl, gbc );
         gbc.gridy = 21;
         getContentPane().add( subjectInfoLbl, gbc );

         gbc.anchor = GridBagConstraints.SOUTHEAST;
         gbc.gridwidth = 2;
         gbc.gridy = 30;
         gbc.gridx = 0;
         gbc.insets = new Insets( 5, 5, 13, 13 );
         getContentPane().add( okCancel, gbc );

         pack();
      }

      public int showDlg()
      {
         // Resetting to cancel first means closing the window through its frame counts as cancel;
         // setVisible on the modal dialog returns only once a button has hidden it.
         _selection = CANCEL_SELECTED;
         setVisible( true );
         return _selection;
      }

      public String getUrl()
      {
         // The getters trim, matching what the OK handler validated.
         return _urlFld.getText().trim();
      }

      public String getSubject()
      {
         return _subjectFld.getText().trim();
      }

      public String getUrlParams()
      {
         return _urlParamsFld.getText().trim();
      }

      /**
       * Written by the button handlers and read by showDlg after the modal setVisible returns.
       */
      private int _selection = 0;
      private JTextField _urlFld, _urlParamsFld, _subjectFld;
   }

//============================================================================
// MISC DIALOGS
//============================================================================

   public static class OKCancelDialog extends SafeJDialog
   {
      public static final int OK_SELECTED = 1;
      public static final int CANCEL_SELECTED = 0;

      /**
       * Generic modal dialog placing the given component above OK and Cancel; the component takes
       * all spare space. The panel's OK loops call showDlg repeatedly on one instance, so the
       * component keeps its content between showings.
       */
      public OKCancelDialog( String title, Component message, Frame parent )
      {
         super( parent );
         setModal( true );

         // set panel contents
         setTitle( title );
         getContentPane().setLayout( new GridBagLayout() );
         GridBagConstraints gbc = new GridBagConstraints();
         gbc.anchor = GridBagConstraints.NORTHWEST;
         gbc.gridx = 0;
         gbc.gridy = 0;
         JPanel okCancel = new JPanel( new GridBagLayout() );
         JButton okBtn = new JButton( _i18N.getString( "ok" ) );
         okBtn.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent ae )
            {
               _selection = OK_SELECTED;
               OKCancelDialog.this.setVisible( false );
            }
         } );
         JButton cancelBtn = new JButton( _i18N.getString( "cancel" ) );
         cancelBtn.addActionListener( new ActionListener()
         {
            public void actionPerformed( ActionEvent ae )
            {
               _selection = CANCEL_SELECTED;
               OKCancelDialog.this.setVisible( false );
            }
         } );
         okCancel.add( okBtn, gbc );
         gbc.gridx = 1;
         gbc.insets = new Insets( 0, 10, 0, 0 );
         okCancel.add( cancelBtn, gbc );

         gbc.gridx = 0;
         gbc.gridy = 0;
         gbc.fill = GridBagConstraints.BOTH;
         gbc.weightx = 1.0;
         gbc.weighty = 1.0;
         gbc.insets = new Insets( 13, 13, 5, 13 );
         getContentPane().add( message, gbc );
         gbc.anchor = GridBagConstraints.SOUTHEAST;
         gbc.gridy = 1;
         gbc.fill = GridBagConstraints.NONE;
         gbc.weightx = 0.0;
         gbc.weighty = 0.0;
         gbc.insets = new Insets( 5, 13, 13, 13 );
         getContentPane().add( okCancel, gbc );

         pack();
      }

      public int showDlg()
      {
         // Same contract as CertRequestDialog.showDlg: the result is cancel unless OK was pressed.
         _selection = CANCEL_SELECTED;
         setVisible( true );
         return _selection;
      }

      private int _selection = 0;
   }

   /**
    * Used to look for private certificates with particular extensions.
    */
   private class PrivateCertFilter extends FileFilter
   {
      public boolean accept( File f )
      {
         // Directories are always accepted so the user can navigate through them.
         if ( f.isDirectory() )
            return true;

         try
         {
            // Takes the last four characters and compares them case-insensitively, so backup.P12
            // matches; a name shorter than four characters, e.g. "ab", makes substring throw and
            // is rejected.
            String extension = f.getName().substring( f.getName().length() - 4, f.getName().length() );
            return extension.equalsIgnoreCase( ".p12" ) || extension.equalsIgnoreCase( ".pfx" );
         }
         catch ( IndexOutOfBoundsException xcp )
         {
            return false;
         }
      }

      public String getDescription()
      {
         return _i18N.getString( "privateCertFilter" );
      }
   }

   /**
    * Used to look for public certificates with particular extensions.
    */
   private class PublicCertFilter extends FileFilter
   {
      public boolean accept( File f )
      {
         if ( f.isDirectory() )
            return true;

         try
         {
            // Same four-character test as PrivateCertFilter, here for the .der, .pem, .cer and
            // .crt extensions.
            String extension = f.getName().substring( f.getName().length() - 4, f.getName().length() );
            return extension.equalsIgnoreCase( ".der" ) || extension.equalsIgnoreCase( ".pem" ) ||
                   extension.equalsIgnoreCase( ".cer" ) || extension.equalsIgnoreCase( ".crt" );
         }
         catch ( IndexOutOfBoundsException xcp )
         {
            return false;
         }
      }

      public String getDescription()
      {
         return _i18N.getString( "publicCertFilter" );
      }
   }

   // progress dialog shown while generating a CSR or downloading certificates
   public static class JProgressDialog extends SafeJDialog
   {
      /**
       * Modality and indeterminate mode are chosen by the caller; both callers in this panel pass
       * true for both, which is why they show the dialog through invokeLater.
       */
      public JProgressDialog( String title, String messageAbove, String messageBelow,
                              boolean indeterminate, boolean modal, JFrame parent )
      {
         super( parent );
         setModal( modal );
         setTitle( title );
         _aboveLbl = new CoreProgressDialog.ExtendedJWrappingLabel( 0 );
         _belowLbl = new CoreProgressDialog.ExtendedJWrappingLabel( 0 );
         JButton cancelBtn = new JButton( _i18N.getString( "cancel" ) );
         // These UIManager defaults are global, so they apply to every progress bar created
         // afterwards in the application: a repaint every 100 ms and a 3000 ms animation cycle for
         // indeterminate bars.
         UIManager.put( "ProgressBar.repaintInterval", new Integer( 100 ) );
         UIManager.put( "ProgressBar.cycleTime", new Integer( 3000 ) );
         _progressBar = new JProgressBar();
         JComponent progressComponent = _progressBar;
         if ( indeterminate )
         {
            // An indeterminate bar shows no percentage string; a determinate one does.
            _progressBar.setIndeterminate( true );
            _progressBar.setStringPainted( false );
         }
         else
            _progressBar.setStringPainted( true );
         _aboveLbl.setText( messageAbove );
         _belowLbl.setText( messageBelow );

         GridBagLayout layout = new GridBagLayout();
         getContentPane().setLayout( layout );
         GridBagConstraints constraints = new GridBagConstraints();
         constraints.weightx = 1.0;
         constraints.weighty = 1.0;
         constraints.gridx = 0;
         constraints.anchor = GridBagConstraints.WEST;
         constraints.insets = new Insets( 13, 13, 11, 13 );
         getContentPane().add( _aboveLbl, constraints );
         constraints.fill = GridBagConstraints.HORIZONTAL;
         constraints.insets = new Insets( 0, 13, 11, 13 );
         getContentPane().add( progressComponent, constraints );
         constraints.fill = GridBagConstraints.NONE;
         constraints.insets = new Insets( 0, 13, 11, 13 );
         getContentPane().add( _belowLbl, constraints );
         constraints.anchor = GridBagConstraints.EAST;
         constraints.insets = new Insets( 0, 13, 13, 13 );
         getContentPane().add( cancelBtn, constraints );
         cancelBtn.addActionListener( new java.awt.event.ActionListener()
         {
            public void actionPerformed( java.awt.event.ActionEvent evt )
            {
               // Cancel only hides the dialog; the worker thread that opened it is not told, keeps
               // running, and disposes the dialog itself later.
               JProgressDialog.this.setVisible( false );
            }
         } );

         // The window's close button does nothing, leaving Cancel as the only way for the user to
         // hide the dialog.
         setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
         pack();
      }

      public void updateUpperMessage( String message )
      {
         _aboveLbl.setText( message );
      }

      public void updateLowerMessage( String message )
      {
         // Called from the worker thread in doCertRequest to show the current step.
         _belowLbl.setText( message );
      }

      private CoreProgressDialog.ExtendedJWrappingLabel _aboveLbl;
      private CoreProgressDialog.ExtendedJWrappingLabel _belowLbl;
      private JProgressBar _progressBar;
   }

   /**
    * Shared by the panel and all nested dialogs, and static so the static nested classes can use
    * it; keys such as "ok" and "cancel" are looked up in this bundle.
    */
   private static I18N _i18N =
      new I18N( "nlk.placeManager.encodings.PKIConfigPanel" );
}
