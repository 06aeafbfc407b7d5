/*
 * Shows and edits the directory account that the settings key "cloud.email.address" names, inside
 * a profile dialog. The panel swaps between three views: a user-info view built around one shared
 * DirectoryUserInfoPanel, a no-account view with sign-in and create-account buttons, and an error
 * view with Retry and password-update buttons. initializeValues reads the account from
 * CMapSettings, then starts a background thread that authenticates through FolderFetcher and fills
 * name, surname and organization from the principal's extra attributes. Email change, account
 * switch, sign-out and password update each rewrite some of CMapSettings, the XmlProfileHelper
 * profile and the cached fields, and can post a DirectoryUserInfoChangedEvt through Core.
 * okSelected writes edited values back when the dialog closes, and throws VetoCloseException to
 * keep the dialog open. initializeValues must run before any handler, because it sets _parent,
 * which owns every dialog shown here.
 */
package nlk.basic;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CoreWnd;
import core.event.ModuleEvt;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.I18N;
import core.util.ProgressReporter;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URI;
import java.security.Principal;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nlk.acl.directory.DirectoryXcp;
import nlk.acl.directory.ldap.LDAPPrincipal;
import nlk.acl.directory.ldap.LDAPPrincipalImpl;
import nlk.acl.xml.XmlProfileHelper;
import nlk.base.ExtHashtable;
import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.basic.DirectoryUserInfoChangedEvt;
import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;
import nlk.profile.ProfilePanel;
import nlk.resio.PrivServer;
import nlk.util.CMapSettings;
import nlk.util.CmapCloudUtils;
import nlk.util.DirectoryUserInfoPanel;
import nlk.util.FolderFetcher;
import nlk.util.ServerList;
import nlk.util.UserInfo;

/**
 * A profile panel for an LDAP-style directory user.
 */
public class DirectoryUserProfilePanel extends ProfilePanel
{
    /**
     * Installs a GridBag layout and builds the shared user-info panel, whose three listeners lead
     * to handleChangeEmail, handleSwitchAcct and handleSignOut. showUserInfoPanel runs before any
     * account is known, so getCloudServerHost has no _cloudServerId yet and takes its host from
     * the settings keys or the default name. _parent stays null until initializeValues is called.
     */
    public DirectoryUserProfilePanel(Core core, core.base.Module module, CMapSettings cmapSettings)
    {
        super();
        _core = core;
        _module = module;
        _cmapSettings = cmapSettings;

        GridBagLayout layout = new GridBagLayout();
        setLayout(layout);

        // The five string arguments start empty. initializeValues, initValuesFromLDAP and
        // doSwitchAccount fill the fields later through the panel's setters.
        _userInfoPanel = new DirectoryUserInfoPanel(
                "",
                "",
                "",
                "",
                "",
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        handleChangeEmail();
                    }
                },
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        handleSwitchAcct();
                    }
                },
                new ActionListener()
                {
                    public void actionPerformed(ActionEvent ae)
                    {
                        handleSignOut();
                    }
                });
       
        showUserInfoPanel();

        // Every authentication and directory write in this panel goes through this FolderFetcher.
        // It is built after the first view because showUserInfoPanel does not use it.
        _ff = new FolderFetcher(core, _module);
    }
    
    /**
     * Runs on the event thread from the change-email button. It asks for a new address, then makes
     * a blocking modifyDirectoryUser call that sends the cached name and organization with the new
     * mail, and passes the old address so the entry can be found. On success it stores the address
     * in settings, the field and the panel, shows a notice and posts an event. If the failure
     * message names an InvalidAttributeValueException and contains "error code 19", the code
     * treats it as a duplicate and offers to switch to that account instead.
     */
    private void handleChangeEmail()
    {
        //Get user to enter a new email
        String newEmail = promptForNewEmail(_i18N.getString("changeEmailTitle"),
                                            _i18N.getString("changeEmailText"),
                                            _i18N.getString("changeEmailOkBtn"));
        // null means the dialog was cancelled. Returning here leaves settings, fields and the
        // directory untouched.
        if (newEmail == null)
            return;
        // String.equals is case-sensitive, so an address that differs only in letter case still
        // goes on to the directory modify.
        if (newEmail.equals(_cloudEmail))
            return;  //user entered the same account
        // The progress text names the old address, because _cloudEmail is only replaced after the
        // modify succeeds.
        CoreProgressDialog cpd = new CoreProgressDialog(_i18N.getString("modifyUserInfoTitle"),
                _i18N.getString("modifyUserInfoText", new String[] { _cloudEmail }),
                null,
                CoreProgressDialog.TYPE_INDETERMINATE,
                _parent);
        // The progress dialog is disposed on every path below: after success, and first thing in
        // the catch block.
        cpd.showDialog(1, true, 1);
        ModuleEvt evt = null;
        try
        {
            // _firstName, _lastName and _org are whatever initValuesFromLDAP last stored. If that
            // fetch never finished or the attributes were absent, they can be null here.
            _ff.modifyDirectoryUser(_cloudServerId,
                    _firstName,
                    _lastName,
                    _org,
                    newEmail,
                    _cloudEmail,
                    "guest",
                    cpd);
            
            // Settings, field and panel change only after modifyDirectoryUser returns normally, so
            // a failed modify leaves the stored address as it was.
            _cmapSettings.put("cloud.email.address", newEmail);
            _cloudEmail = newEmail;
            _userInfoPanel.setEmail(newEmail);
            // The event is held in evt and posted at the end of the method, after every dialog
            // here has closed.
            DirectoryUserInfoChangedEvt changeEvt = new DirectoryUserInfoChangedEvt(_module, newEmail, true);
            evt = changeEvt;
            // Disposed before the notice so the indeterminate progress dialog does not stay up
            // behind the message.
            cpd.dispose();
            CoreOptionPane.showMessage(_i18N.getString("activateCloudFolderTitle"),
                    _i18N.getString("activateCloudFolderText", new String[] { newEmail }),
                    JOptionPane.WARNING_MESSAGE);
        }
        catch (Exception e)
        {
            // Copied so the duplicate-handling path can replace it. If the switch attempt fails,
            // the generic dialog below reports that later exception, not the directory error.
            Exception xcp = e;
            // Stays true except on the duplicate path, where the user either switched accounts or
            // declined. Neither of those needs an error dialog.
            boolean showException = true;
            cpd.dispose();

            // A non-null errorMessage selects the plain message dialog below. null selects
            // FolderFetcher.showException, which also gets the exception.
            String errorMessage = null;

            if (xcp instanceof ResioXcp)
            {
                ResioXcp rxcp = (ResioXcp)xcp;
                // Only DIRECTORY_ERROR with a DirectoryXcp cause whose message names
                // InvalidAttributeValueException is inspected further. Every other failure falls
                // through to the generic error dialog.
                if (rxcp.getCode() == ResioXcp.DIRECTORY_ERROR)
                {
                    // Only the wrapped cause is checked. A ResioXcp with this code but some other
                    // cause type falls through to the generic dialog.
                    Throwable cause = rxcp.getCause();
                    if (cause instanceof DirectoryXcp)
                    {
                        DirectoryXcp dirXcp = (DirectoryXcp)cause;
                        // The message is checked with startsWith, so the exception class name must
                        // lead the message text for this branch to be taken.
                        if (dirXcp.getMessage() != null && dirXcp.getMessage().startsWith("javax.naming.directory.InvalidAttributeValueException"))
                        {
                            //You must check for duplicates here
                            if (dirXcp.getMessage().contains("error code 19"))
                            {
                                try
                                {
                                    // password is null, which doSwitchAccount turns into "" and so
                                    // first tries cached credentials. A null result means the user
                                    // declined the switch or cancelled the password prompt.
                                    Principal p = handleDuplicateEmail(newEmail, null, cpd);
                                    if (p != null)
                                    {
                                        // doSwitchAccount has already rewritten the settings, the
                                        // profile and the panel for the existing account. Only the
                                        // event is still needed.
                                        showException = false;
                                        // _oldCloudServerId is the value doSwitchAccount read from
                                        // "cloud.server.id" before it wrote that key again.
                                        evt = new DirectoryUserInfoChangedEvt(_module, newEmail, true);
                                        ((DirectoryUserInfoChangedEvt)evt)._principalChanged = true;
                                        ((DirectoryUserInfoChangedEvt)evt)._principal = p;
                                        ((DirectoryUserInfoChangedEvt)evt)._newCloudServerId = _cloudServerId;
                                        ((DirectoryUserInfoChangedEvt)evt)._oldCloudServerId = _oldCloudServerId;
                                    }
                                    else
                                        showException = false;
                                }
                                catch (Exception xcp2)
                                {
                                    // A failure of the switch itself, including a non-credential
                                    // ResioXcp that doSwitchAccount rethrows, becomes the
                                    // exception shown below.
                                    xcp = xcp2;
                                }
                            }
                            else //Not a duplicate user. Just output the error message
                                errorMessage = _i18N.getString("invalidAttributeValue");
                        }
                    }
                }
            }

            // Reached for every failure except the duplicate path where the switch succeeded or
            // was declined.
            if (showException)
            {
                if (errorMessage == null)
                {
                    try
                    {
                        // FolderFetcher.showException is declared to throw, so it is wrapped. Its
                        // failure is only logged, and the method goes on to post any event.
                        FolderFetcher.showException(_i18N.getString("modifyUserInfoProblemTitle"),
                                _i18N.getString("modifyUserInfoProblemText", new String[] { _cloudEmail }),
                                xcp,
                                false,
                                false,
                                _parent.getParentWnd());
                    }
                    catch (Exception xcp2)
                    {
                        // A failure here only loses the error dialog; nothing else is affected.
                        xcp2.printStackTrace();
                    }
                }
                else
                {
                    // Builds a two-line message: the general problem text naming the current
                    // address, then the specific reason. For example, the result is "<problem
                    // text>\n<invalidAttributeValue text>".
                    errorMessage = _i18N.getString("modifyUserInfoProblemText", new String[] { _cloudEmail }) + "\n" + errorMessage;
                    CoreOptionPane.showMessage(_parent,
                            _i18N.getString("modifyUserInfoProblemTitle"),
                            errorMessage,
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }

        // evt is null when the modify failed and no switch happened. Posting errors are printed
        // and not passed on.
        if (evt != null)
        {
            try
            {
                _core.postModuleEvt(evt);
            }
            catch (Exception xcp)
            {
                xcp.printStackTrace();
            }
        }
    }
    
    /**
     * Modal dialog with a prompt label, one email field and OK/Cancel. OK refuses input that is
     * empty after trimming: it shows an error and stays open. Because the dialog is modal, showDlg
     * blocks in setVisible(true) until a button hides it, then returns _selection. A hide that
     * bypasses both buttons leaves _selection at its initial CANCEL_SELECTED.
     */
    private class ChangeEmailDialog extends CoreDialog
    {
        public ChangeEmailDialog(CoreWnd parent, String title, String text, String okButtonText)
        {
            super(parent, title);
            setModal(true);
            
            getContentPane().setLayout(new GridBagLayout());
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            // gbc is reused for every row, so each later row keeps these values unless it sets
            // them again. The label spans two columns.
            gbc.gridwidth = 2;
            gbc.insets = new Insets(13, 13, 0, 13);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            getContentPane().add(new JLabel(text), gbc);
            
            // Row 1 holds the field. Horizontal fill with weightx 1 lets it widen with the dialog.
            gbc.gridy += 1;
            _emailFld = new JTextField();
            _emailFld.setColumns(20);
            
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1f;
            gbc.insets = new Insets(10, 13, 0, 13);
            getContentPane().add(_emailFld, gbc);
            
            JPanel okCancelPanel = new JPanel();
            okCancelPanel.setLayout(new GridBagLayout());
            GridBagConstraints okConstraints = new GridBagConstraints();
            okConstraints.gridx = 0;
            okConstraints.gridy = 0;
            JButton okBtn = new JButton(okButtonText);
            okBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // Trimming makes an entry of only spaces count as empty, the same way getEmail
                    // trims.
                    if (_emailFld.getText().trim().length() == 0)
                    {
                        CoreOptionPane.showMessage(ChangeEmailDialog.this,
                                _i18N.getString("noEmailTitle"),
                                _i18N.getString("noEmailText"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    else
                    {
                        // _selection is set before hiding so that showDlg, which resumes when the
                        // dialog hides, reads the final choice.
                        _selection = OK_SELECTED;
                        setVisible(false);
                    }
                }
            });
            JButton cancelBtn = new JButton(_i18N.getString("cancelBtn"));
            cancelBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    _selection = CANCEL_SELECTED;
                    setVisible(false);
                }
            });
            okCancelPanel.add(okBtn, okConstraints);
            // The cancel button takes column 1 with a 10-pixel gap on its left. OK keeps the zero
            // insets it was added with.
            okConstraints.insets = new Insets(0, 10, 0, 0);
            okConstraints.gridx += 1;
            okCancelPanel.add(cancelBtn, okConstraints);
            
            // Fill and weight are reset so the button row keeps its preferred size at the lower
            // right, instead of stretching like the field row.
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0f;
            
            gbc.gridwidth = 2;
            gbc.gridx = 0;
            gbc.gridy += 1;
            gbc.anchor = GridBagConstraints.SOUTHEAST;
            gbc.insets = new Insets(13, 10, 13, 13);
            getContentPane().add(okCancelPanel, gbc);
            
            pack();
        }
        
        /**
         * Only returns after a button hides the modal dialog.
         */
        public int showDlg()
        {
            setVisible(true);
            return _selection;
        }
        
        public String getEmail()
        {
            // Trimmed, so handleChangeEmail compares and stores an address without surrounding
            // spaces.
            return _emailFld.getText().trim();
        }
        
        public static final int OK_SELECTED = 1;
        public static final int CANCEL_SELECTED = 0;
        
        private int _selection = CANCEL_SELECTED;
        /**
         * Public so promptForNewEmail can fill in the current address before showing the dialog.
         */
        public final JTextField _emailFld;
    }
    
    /**
     * Returns the trimmed address the user confirmed, or null on cancel. It requires _parent, so
     * initializeValues must have run first.
     */
    private String promptForNewEmail(String title, String text, String okButtonText)
    {
        ChangeEmailDialog dlg = new ChangeEmailDialog(_parent.getParentWnd(), title, text, okButtonText);
        // Prefills only a non-empty current address; otherwise the field starts blank.
        if (_cloudEmail != null && !_cloudEmail.isEmpty())
            dlg._emailFld.setText(_cloudEmail);
        dlg.centerOnScreen();
        if (dlg.showDlg() == ChangeEmailDialog.OK_SELECTED)
        {
            return dlg.getEmail();
        }
        return null;
    }
    
    /**
     * Modal email-and-password dialog, with the email prefilled from _cloudEmail. OK requires a
     * non-empty trimmed email and a password of at least one character; otherwise it shows an
     * error and stays open. A social-login button is added only when
     * CmapCloudUtils.isSocialLoginEnabled() is true. A forgot-password button sits on the left of
     * the bottom row.
     */
    private class SignInDialog extends CoreDialog
    {
        public SignInDialog(CoreWnd parent, String title, String okButtonText)
        {
            super(parent, title);
            setModal(true);
            
            getContentPane().setLayout(new GridBagLayout());
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.insets = new Insets(13, 13, 0, 13);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            // Same shared-constraints pattern as ChangeEmailDialog: each row increases gridy and
            // resets the insets it needs.
            JLabel emailLbl = new JLabel(_i18N.getString("emailLabel"));
            getContentPane().add(emailLbl, gbc);
            
            gbc.gridy += 1;
            _emailFld = new JTextField();
            _emailFld.setColumns(22);
            if (_cloudEmail != null && !_cloudEmail.isEmpty())
                _emailFld.setText(_cloudEmail);
            
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1f;
            gbc.insets = new Insets(4, 13, 0, 13);
            getContentPane().add(_emailFld, gbc);
            
            gbc.gridy += 1;
            gbc.insets = new Insets(10, 13, 0, 13);
            JLabel passLbl = new JLabel(_i18N.getString("passwordLabel"));
            getContentPane().add(passLbl, gbc);
            
            gbc.gridy += 1;
            _passwordFld = new JPasswordField();
            _passwordFld.setColumns(22);
            gbc.insets = new Insets(4, 13, 0, 13);
            getContentPane().add(_passwordFld, gbc);

            // The social-login button closes the dialog as cancelled, so handleSwitchAcct sees a
            // cancel and does nothing. The social flow then runs on its own thread.
            if (CmapCloudUtils.isSocialLoginEnabled())
            {
                JButton socialLoginBtn = new JButton(_i18N.getString("socialLoginButton"));
                socialLoginBtn.addActionListener(new ActionListener()
                {
                   public void actionPerformed(ActionEvent e)
                   {
                       // CANCEL_SELECTED is set before hiding, so the waiting showDlg returns
                       // cancel and not a stale value.
                       _selection = CANCEL_SELECTED;
                       SignInDialog.this.setVisible(false);

                       // The thread keeps the social login and the account switch off the event
                       // thread. Any exception from them is reported through
                       // FolderFetcher.showException from this thread.
                       new Thread()
                       {
                         public void run()
                         {
                             try
                             {
                                 // A null result means the social login produced no credentials,
                                 // and nothing changes. Otherwise index 0 is used as the email and
                                 // index 1 as the password.
                                 String[] result = CmapCloudUtils.doSocialLogin(false, DirectoryUserProfilePanel.this._parent);
                                 if (result == null)
                                   return;
                                 
                                 // true makes doSwitchAccount store "social" under
                                 // "cloud.account.type" and hide the password controls.
                                 Principal p = doSwitchAccount(result[0], result[1], true);
                                 // postPrincipalChanged does nothing when the switch returned
                                 // null.
                                 postPrincipalChanged(result[0], p);
                             }
                             catch (Exception xcp)
                             {
                                 try
                                 {
                                     FolderFetcher.showException(_i18N.getString("switchAcctErrorTitle"),
                                         _i18N.getString("switchAcctErrorText", new String[] { "social login"} ),
                                         xcp,
                                         false, false,
                                         SignInDialog.this._parent);
                                 }
                                 catch (Exception xcp2)
                                 {
                                     xcp2.printStackTrace();
                                 }
                             }
                         }
                      }.start();
                   }
                });

                // Added on its own row, without horizontal fill, so the button keeps its preferred
                // width.
                gbc.gridy += 1;
                gbc.fill = GridBagConstraints.NONE;
                gbc.insets = new Insets(10,13,0,13);
                getContentPane().add(socialLoginBtn, gbc);
            }

            JPanel okCancelPanel = new JPanel();
            okCancelPanel.setLayout(new GridBagLayout());
            GridBagConstraints okConstraints = new GridBagConstraints();
            okConstraints.gridx = 0;
            okConstraints.gridy = 0;
            JButton okBtn = new JButton(okButtonText);
            okBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    if (_emailFld.getText().trim().length() == 0)
                    {
                        CoreOptionPane.showMessage(SignInDialog.this,
                                _i18N.getString("noEmailTitle"),
                                _i18N.getString("noEmailText"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    else if (_passwordFld.getPassword().length == 0)
                    {
                        // The length check does not trim, so a password of only spaces is
                        // accepted.
                        CoreOptionPane.showMessage(SignInDialog.this,
                                _i18N.getString("noPasswordTitle"),
                                _i18N.getString("noPasswordText"),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    else
                    {
                        // Reached only with both fields filled, so handleSwitchAcct never gets an
                        // empty email from this dialog.
                        _selection = OK_SELECTED;
                        setVisible(false);
                    }
                }
            });
            JButton cancelBtn = new JButton(_i18N.getString("cancelBtn"));
            cancelBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    _selection = CANCEL_SELECTED;
                    setVisible(false);
                }
            });
            okCancelPanel.add(okBtn, okConstraints);
            okConstraints.insets = new Insets(0, 10, 0, 0);
            okConstraints.gridx += 1;
            okCancelPanel.add(cancelBtn, okConstraints);
            
            JPanel buttonPanel = new JPanel(new BorderLayout(15, 0));

            // The button is tied to the server id known at construction time, and its URL lookup
            // starts in showDlg.
            _forgotPasswordBtn = new AccountPasswordDialog.ForgotPasswordButton(
                    _cloudServerId,
                    this,
                    _core,
                    _module);
            // In BorderLayout the forgot-password button goes to the west edge and OK/Cancel to
            // the east.
            buttonPanel.add(_forgotPasswordBtn, BorderLayout.WEST);
            buttonPanel.add(okCancelPanel, BorderLayout.EAST);
            
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1f;
            
            gbc.gridwidth = 2;
            gbc.gridx = 0;
            gbc.gridy += 1;
            gbc.insets = new Insets(13, 13, 13, 13);
            getContentPane().add(buttonPanel, gbc);
            
            pack();
        }
        
        public int showDlg()
        {
            // Started before setVisible, because setVisible(true) on a modal dialog blocks until
            // the dialog closes.
            _forgotPasswordBtn.startGetForgotPasswordUrl();
            setVisible(true);
            return _selection;
        }
        
        public String getEmail()
        {
            return _emailFld.getText().trim();
        }
        
        public String getPassword()
        {
            // Builds a new String from the field's character array each time it is called.
            return new String(_passwordFld.getPassword());
        }
        
        /**
         * Same selection values as ChangeEmailDialog; each dialog compares only against its own
         * constants.
         */
        public static final int OK_SELECTED = 1;
        public static final int CANCEL_SELECTED = 0;
        
        private int _selection = CANCEL_SELECTED;
        private final JTextField _emailFld;
        private final JPasswordField _passwordFld;
        private final AccountPasswordDialog.ForgotPasswordButton _forgotPasswordBtn;
    }
    
    /**
     * Modal dialog with one password field, OK/Cancel and a forgot-password button. Unlike
     * SignInDialog, OK takes an empty password. doSwitchAccount treats an empty password as a
     * request to try cached credentials. Used by the switch retry loop, by handleUpdatePassword
     * and as the base of ConfirmChangePasswordDialog.
     */
    private class EnterPasswordDialog extends CoreDialog
    {
        public EnterPasswordDialog(CoreWnd parent, String title, String text, String okButtonText)
        {
            super(parent, title);
            setModal(true);
            
            getContentPane().setLayout(new GridBagLayout());
            
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 2;
            gbc.insets = new Insets(13, 13, 0, 13);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            getContentPane().add(new JLabel(text), gbc);
            
            gbc.gridy += 1;
            _passwordFld = new JPasswordField();
            _passwordFld.setColumns(20);
            
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1f;
            gbc.insets = new Insets(10, 13, 0, 13);
            getContentPane().add(_passwordFld, gbc);
            
            JPanel okCancelPanel = new JPanel();
            okCancelPanel.setLayout(new GridBagLayout());
            GridBagConstraints okConstraints = new GridBagConstraints();
            okConstraints.gridx = 0;
            okConstraints.gridy = 0;
            JButton okBtn = new JButton(okButtonText);
            okBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    // There is no emptiness check, so an empty password returns OK_SELECTED.
                    _selection = OK_SELECTED;
                    setVisible(false);
                }
            });
            JButton cancelBtn = new JButton(_i18N.getString("cancelBtn"));
            cancelBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    _selection = CANCEL_SELECTED;
                    setVisible(false);
                }
            });
            okCancelPanel.add(okBtn, okConstraints);
            okConstraints.insets = new Insets(0, 10, 0, 0);
            okConstraints.gridx += 1;
            okCancelPanel.add(cancelBtn, okConstraints);
            
            JPanel buttonPanel = new JPanel(new BorderLayout(15, 0));

            // The server id is read when the dialog is built, so the button follows the account
            // current at that moment.
            _forgotPasswordBtn = new AccountPasswordDialog.ForgotPasswordButton(
                    _cloudServerId,
                    this,
                    _core,
                    _module);
            buttonPanel.add(_forgotPasswordBtn, BorderLayout.WEST);
            buttonPanel.add(okCancelPanel, BorderLayout.EAST);
            
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1f;
            gbc.gridwidth = 2;
            gbc.gridx = 0;
            gbc.gridy += 1;
            gbc.insets = new Insets(13, 13, 13, 13);
            getContentPane().add(buttonPanel, gbc);
            
            pack();
        }
        
        /**
         * Starts the forgot-password URL lookup, then blocks until OK or Cancel hides the dialog.
         */
        public int showDlg()
        {
            _forgotPasswordBtn.startGetForgotPasswordUrl();
            setVisible(true);
            return _selection;
        }
        
        public String getPassword()
        {
            return new String(_passwordFld.getPassword());
        }
        
        public static final int OK_SELECTED = 1;
        public static final int CANCEL_SELECTED = 0;
        
        private int _selection = CANCEL_SELECTED;
        private final JPasswordField _passwordFld;
        private final AccountPasswordDialog.ForgotPasswordButton _forgotPasswordBtn;
    }
    
    /**
     * Asks for the current password before okSelected changes it. The typed value is passed to
     * changeDirectoryUserPassword as the old password.
     */
    private class ConfirmChangePasswordDialog extends EnterPasswordDialog
    {
        /**
         * Title, text and button come from fixed resource keys, so callers pass only the owner
         * window.
         */
        public ConfirmChangePasswordDialog(CoreWnd parent)
        {
            super(parent, 
                    _i18N.getString("confirmChangePasswordTitle"),
                    _i18N.getString("confirmChangePasswordText"),
                    _i18N.getString("okBtn"));
        }
        
        /**
         * Returns the same text as getPassword; the new password comes from the user-info panel
         * instead.
         */
        public String getOldPassword()
        {
            return getPassword();
        }
    }
    /**
     * Asks for confirmation, removes the stored principal from the profile, clears the email and
     * account-type settings and fields, posts an event with a null email and principal, and shows
     * the no-account view. "cloud.server.id" and _cloudServerId are not cleared, so the host label
     * and a later sign-in still use the same server.
     */
    private void handleSignOut()
    {
        // Index 0 is sign out and index 1 is cancel. The result is compared against 0 below.
        String[] options = new String[] {
                _i18N.getString("signOutBtn"),
                _i18N.getString("cancelBtn"),
        };
        // An empty string stands in for a null address in the message text.
        int choice = CoreOptionPane.showMessage(
                _parent,
                _i18N.getString("signOutConfirmTitle"),
                _i18N.getString("signOutConfirmText", new String[] { (_cloudEmail != null ? _cloudEmail : "") }),
                options,
                options[0]);
        // Any result other than 0, cancel or otherwise, leaves the account signed in.
        if (choice != 0)
            return;

        //remove cloud account from the stored profile
        if (_cloudEmail != null && _cloudServerId != null)
        {
            // Needs both the address and the server id as the profile key. A failure is printed,
            // and the local sign-out still goes ahead.
            try
            {
                XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory()).removePrincipal(_cloudEmail, _cloudServerId);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        //sign out
        _cmapSettings.remove("cloud.email.address");
        // Removing the account type as well means a later sign-in starts as a password account
        // unless doSwitchAccount sets "social" again.
        _cmapSettings.remove("cloud.account.type");
        _cloudEmail = null;
        _cloudSocial = false;

        //post event to notify about sign out
        DirectoryUserInfoChangedEvt evt = new DirectoryUserInfoChangedEvt(_module, null, true);
        // The event marks a principal change with no principal, which tells listeners no account
        // is signed in.
        evt._principalChanged = true;
        evt._principal = null;
        try
        {
            _core.postModuleEvt(evt);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        //show message to user
        showNoCloudAccount();
    }
    
    /**
     * Picks the host name shown in labels and used for the create-account link, in this order: the
     * ServerList entry for _cloudServerId, then "cloud.server.hostname", then "cloud.base.url"
     * returned whole, then a fixed default. For example, with no server id and only
     * "cloud.base.url" set, that URL value is returned as it stands.
     */
    public String getCloudServerHost()
    {
        // try to get hostname of cloud server
        if (this._cloudServerId != null)
        {
            // Any exception from the server list is ignored and the settings fallbacks are tried
            // next.
            try
            {
                ServerInfo sinfo = ServerList.getServerList().getServerInfo(this._cloudServerId);
                // A null or empty host name from ServerList also falls through to the settings.
                if (sinfo != null && sinfo.getHostName() != null && !sinfo.getHostName().isEmpty())
                    return sinfo.getHostName();
            }
            catch (Exception ex)
            {
                //no big deal
            }
        }

        // Empty settings values are treated the same as missing ones.
        String host = (String)this._cmapSettings.get("cloud.server.hostname");
        if (host != null && !host.isEmpty())
            return host;

        String baseUrl = (String)this._cmapSettings.get("cloud.base.url");
        if (baseUrl != null && !baseUrl.isEmpty())
            return baseUrl;

        // Returned only when none of the sources gives a non-empty value.
        return "cloud-server.example";
    }

    /**
     * Shows the sign-in dialog on the event thread. On OK it runs doSwitchAccount on a worker
     * thread, and doSwitchAccount may prompt again for a password. Progress show and dispose are
     * queued to the event thread. A null principal, meaning the user gave up in the password loop,
     * redraws the user-info view. Exceptions are turned into a ResioXcp and shown both in the
     * error view and in a message dialog.
     */
    private void handleSwitchAcct()
    {
        SignInDialog dlg = new SignInDialog(_parent.getParentWnd(), _i18N.getString("signInDialogTitle"), _i18N.getString("signInBtnText"));
        dlg.centerOnScreen();
        if (dlg.showDlg() == SignInDialog.OK_SELECTED)
        {
            // Read while still on the event thread; final so the worker thread can capture them.
            final String email = dlg.getEmail();
            final String password = dlg.getPassword();
            // Built on the event thread but shown and disposed through invokeLater from the
            // worker.
            final CoreProgressDialog cpd = new CoreProgressDialog(
                    _i18N.getString("initValuesTitle"),
                    _i18N.getString("switchEmailProgressText", new String[] { email }),
                    null,
                    CoreProgressDialog.TYPE_INDETERMINATE,
                    _parent);
            new Thread()
            {
               public void run()
               {
                   try
                   {
                        // Queued rather than called directly, because the worker thread must not
                        // touch Swing components itself.
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                cpd.showDialog(1, true, 1);
                            }
                        });
                       
                       // Blocks the worker through authentication, profile updates and any
                       // password prompts doSwitchAccount shows.
                       final Principal p = doSwitchAccount(email, password, false);
                       // The dispose is queued after the earlier show, and invokeLater runs tasks
                       // in order, so the dialog is shown before it is disposed.
                       SwingUtilities.invokeLater(new Runnable()
                       {
                           public void run()
                           {
                               cpd.dispose();
                               // doSwitchAccount already shows the view for a completed switch.
                               if (p == null)
                                   showUserInfoPanel();
                           }
                       });

                       // Posted from the worker thread. An exception while posting lands in the
                       // catch below and is reported like a failed switch.
                       postPrincipalChanged(email, p);
                   }
                   catch (final Exception xcp)
                   {
                       SwingUtilities.invokeLater(new Runnable()
                       {
                           public void run()
                           {
                               cpd.dispose();
                               // Exceptions that are not ResioXcp are wrapped as AUTHENTICATION_FAILED so that
                               // showException and getErrorMsg get a ResioXcp.
                               ResioXcp rx = xcp instanceof ResioXcp ? (ResioXcp)xcp : new ResioXcp(ResioXcp.AUTHENTICATION_FAILED, xcp.getMessage());
                               // The error view replaces the panel's content, and the message
                               // dialog below also shows the same error text.
                               showException(rx);
                               CoreOptionPane.showMessage(_parent, 
                                       _i18N.getString("switchAcctErrorTitle"), 
                                       ResioXcpHelper.getErrorMsg(rx), 
                                       JOptionPane.INFORMATION_MESSAGE);
                           }
                       });
                   }
               }
            }.start();
        }
    }
    
    /**
     * Called from the error view. It asks for the current account's password, authenticates with
     * it on a worker thread, saves it to the profile, clears the social account type and reloads
     * the attributes. On success it shows the user-info view and posts an event whose old and new
     * server ids are both _cloudServerId. On failure it shows the error view again with a message.
     */
    private void handleUpdatePassword()
    {
        // The prompt names _cloudEmail, so it assumes an account is set; this button only exists
        // in the error view.
        EnterPasswordDialog dlg = new EnterPasswordDialog(_parent.getParentWnd(),
                _i18N.getString("confirmChangePasswordTitle"),
                _i18N.getString("enterPasswordText", new String[] { _cloudEmail }),
                _i18N.getString("okBtn"));
        dlg.centerOnScreen();
        if (dlg.showDlg() == EnterPasswordDialog.OK_SELECTED)
        {
            // Read on the event thread before the worker starts.
            final String newPassword = dlg.getPassword();
            if (newPassword == null)
                return;
            // Shown and disposed only through invokeLater from the worker.
            final CoreProgressDialog cpd = new CoreProgressDialog(
                    _i18N.getString("initValuesTitle"),
                    _i18N.getString("initValuesText", new String[] { _cloudEmail }),
                    null,
                    CoreProgressDialog.TYPE_INDETERMINATE,
                    _parent);

            new Thread()
            {
               public void run()
               {
                   try
                   {
                       // Queued to the event thread because the code below runs on the worker.
                       SwingUtilities.invokeLater(new Runnable()
                       {
                           public void run()
                           {
                               cpd.showDialog(1, true, 1);
                           }
                       });

                       //authenticate using the entered password
                       Principal p = _ff.authenticateUser(_cloudServerId,
                               _cloudEmail,
                               newPassword,
                               cpd,
                               false,
                               false);

                       //update password in account xml on server
                       XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
                       // Runs only after authenticateUser returned, so a wrong password throws
                       // first and never replaces the stored one.
                       xph.updatePassword(_cloudEmail, newPassword, _cloudServerId, true);
                       
                       // From here on the account counts as a password account, both in settings
                       // and in _cloudSocial.
                       _cmapSettings.remove("cloud.account.type");
                       // initValuesFromLDAP reads _cloudSocial, so clearing it first skips the
                       // social-origin and mail handling in that reload.
                       _cloudSocial = false;
                       
                       //get the user information again
                       initValuesFromLDAP(_cloudEmail, newPassword, false);
                       
                       // The UI update is queued to the event thread; the event is posted from the
                       // worker right after.
                       SwingUtilities.invokeLater(new Runnable()
                       {
                           public void run()
                           {
                               cpd.dispose();
                               showUserInfoPanel();
                               CoreOptionPane.showMessage(_parent,
                                       _i18N.getString("passwordChangedTitle"),
                                       _i18N.getString("passwordChangedText"),
                                       JOptionPane.WARNING_MESSAGE);            
                           }
                       });

                       // The server did not change, so both ids are set to _cloudServerId.
                       DirectoryUserInfoChangedEvt evt = new DirectoryUserInfoChangedEvt(_module, _cloudEmail, true);
                       evt._principalChanged = true;
                       evt._principal = p;
                       evt._newCloudServerId = _cloudServerId;
                       evt._oldCloudServerId = _cloudServerId;
                       // An exception from posting falls into the catch below and is reported as a
                       // password-change problem.
                       _core.postModuleEvt(evt);                            
                   }
                   catch (final Exception xcp)
                   {
                       SwingUtilities.invokeLater(new Runnable()
                       {
                           public void run()
                           {
                               cpd.dispose();
                               ResioXcp rx = xcp instanceof ResioXcp ? (ResioXcp)xcp : new ResioXcp(ResioXcp.AUTHENTICATION_FAILED, xcp.getMessage());
                               showException(rx);
                               CoreOptionPane.showMessage(_parent, 
                                       _i18N.getString("changePasswordProblemTitle"), 
                                       ResioXcpHelper.getErrorMsg(rx), 
                                       JOptionPane.INFORMATION_MESSAGE);
                           }
                       });
                   }
               }
            }.start();   
        }
    }
    
    /**
     * Replaces all children with a bold host label above the shared _userInfoPanel. Because the
     * same panel object is added each time, values set through its setters carry over between view
     * changes. okSelected checks whether _userInfoPanel is a descendant to tell whether this view
     * is the current one.
     */
    private void showUserInfoPanel()
    {
        // Clears whichever view was showing, including the error or no-account view.
        removeAll();
        JPanel container = new JPanel(new BorderLayout(0, 10));
        JLabel serverLabel = new JLabel(_i18N.getString("cloudServerHostLabel") + " " + getCloudServerHost());
        serverLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        container.add(serverLabel, BorderLayout.NORTH);
        container.add(_userInfoPanel, BorderLayout.CENTER);
        // The container fills both directions and takes all extra space, anchored at the top left.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.insets = new Insets(10, 13, 0, 13);
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        add(container, gbc);
        // Revalidated only when visible; a hidden panel gets laid out when it is first shown.
        if (isVisible())
            revalidate();
    }
    
    /**
     * Records the owning dialog and reads the account from settings. An empty or missing address
     * shows the no-account view. Otherwise it sets the social flag and server id, shows the
     * user-info view with cleared fields, hides the email and password controls for social
     * accounts, and starts a thread that fetches the attributes with an empty password. A ResioXcp
     * from that fetch switches to the error view on the event thread.
     */
    public void initializeValues(CoreDialog parent)
    {
        // Every later dialog and progress dialog uses _parent as owner, so this must come before
        // any handler runs.
        _parent = parent;
        _cloudEmail = (String)_cmapSettings.get("cloud.email.address");
        // A null or empty address means no account is configured, and no directory call is made.
        if (_cloudEmail == null || _cloudEmail.length() == 0)
        {
            showNoCloudAccount();
            return;
        }
        String socialStr = (String)_cmapSettings.get("cloud.account.type");
        // Only the exact, case-sensitive value "social" marks a social account; any other value
        // counts as a password account.
        _cloudSocial = (socialStr != null && socialStr.equals("social"));
        String cloudServerIdTxt = (String)_cmapSettings.get("cloud.server.id");
        // A blank id leaves _cloudServerId unchanged. initValuesFromLDAP then reads the key again
        // itself.
        if (cloudServerIdTxt != null && !cloudServerIdTxt.trim().isEmpty())
            _cloudServerId = new ObjectId(cloudServerIdTxt.trim());
        // Redrawn before the fields are reset, so the host label uses the server id just read.
        showUserInfoPanel(); //redraw panel
        _userInfoPanel.setEmail(_cloudEmail);
        _userInfoPanel.setPassword("");
        _userInfoPanel.setFirstName("");
        _userInfoPanel.setLastName("");
        _userInfoPanel.setOrganization("");
        // Social accounts get neither the change-email button nor any password field, label or
        // explanation.
        _userInfoPanel._changeEmailBtn.setVisible(!_cloudSocial);
        _userInfoPanel._passwordFld.setVisible(!_cloudSocial);
        _userInfoPanel._passwordLbl.setVisible(!_cloudSocial);
        _userInfoPanel._confirmPassFld.setVisible(!_cloudSocial);
        _userInfoPanel._confirmPassLbl.setVisible(!_cloudSocial);
        _userInfoPanel.showPasswordExplain(!_cloudSocial);
        //Launch a separate thread that will get the user information
        new Thread()
        {
           // Only ResioXcp is caught; any other exception ends this thread without changing the
           // view.
           public void run() 
           {
               try
               {
                   // The empty password and promptUser false ask authenticateUser not to prompt;
                   // the outcome decides which view is shown.
                   initValuesFromLDAP(_cloudEmail, "", false);
               }
               catch (final ResioXcp resioXcp)
               {
                   // showException rebuilds Swing components, so it is queued to the event thread.
                   SwingUtilities.invokeLater(new Runnable()
                   {
                       public void run()
                       {
                           showException(resioXcp);
                       }
                   });
               }
           }
        }.start();
    }

    /**
     * Makes sure a server id is known, shows a progress dialog, authenticates, and copies
     * givenName, sn and o from an LDAPPrincipal's extra attributes into the fields and the panel.
     * For social accounts it also shows the login origin and picks up a changed mail address. The
     * progress dialog is disposed in finally, so it closes even when authenticateUser throws. A
     * principal that is not an LDAPPrincipal, or has no extra attributes, fills nothing.
     */
    private void initValuesFromLDAP(String account, String password, boolean promptUser) throws ResioXcp
    {
        // Used when initializeValues found a blank id or the id was never set.
        if (_cloudServerId == null)
        {
            String cloudServerIdTxt = (String)_cmapSettings.get("cloud.server.id");
            // Without an id nothing can be authenticated, so it throws a ResioXcp that callers
            // show in the error view.
            if (cloudServerIdTxt == null)
                throw new ResioXcp(25, (String)null);
            // Unlike initializeValues, the value is not trimmed here.
            _cloudServerId = new ObjectId(cloudServerIdTxt);
        }
        CoreProgressDialog dlg = new CoreProgressDialog(_i18N.getString("initValuesTitle"),
                _i18N.getString("initValuesText", new String[] { account }),
                null,
                CoreProgressDialog.TYPE_INDETERMINATE,
                _parent);
        // The dialog's owner is _parent, so this also depends on initializeValues having run.
        dlg.showDialog(1, true, 2);
        try
        {
            // promptUser is passed through; the Retry button in the error view passes true for
            // password accounts.
            Principal p = _ff.authenticateUser(_cloudServerId,
                    account,
                    password,
                    null,
                    true,
                    true,
                    promptUser,
                    true);

            if (p instanceof LDAPPrincipal)
            {
                LDAPPrincipal ldapP = (LDAPPrincipal)p;
                ExtHashtable extraAttribs = ldapP.getExtraAttributes();
                if (extraAttribs != null)
                {
                    // The field is assigned even when the attribute is missing. The panel keeps
                    // its old text in that case. For example, with no givenName, _firstName
                    // becomes null, so in okSelected firstName.equals(_firstName) is false and any
                    // OK sends a modify.
                    _firstName = (String)extraAttribs.get("givenName");
                    if (_firstName != null)
                        _userInfoPanel.setFirstName(_firstName);
                    // sn fills the last name, following the same null rule as givenName.
                    _lastName = (String)extraAttribs.get("sn");
                    if (_lastName != null)
                        _userInfoPanel.setLastName(_lastName);
                    // A missing "o" leaves _org null, which okSelected uses to tell a
                    // never-fetched organization from one that was cleared.
                    _org = (String)extraAttribs.get("o");
                    if (_org != null)
                        _userInfoPanel.setOrganization(_org);
                    // Origin and mail are read only for social accounts; password accounts keep
                    // the address they signed in with.
                    if (_cloudSocial == true)
                    {
                        //set social origin info
                        String socialLoginOrigin = (String)extraAttribs.get("socialLoginOrigin");
                        // Without a socialLoginOrigin attribute, the email info label keeps
                        // whatever text it already had.
                        if (socialLoginOrigin != null)
                            _userInfoPanel.setEmailInfoLabel(_i18N.getString("socialLoginOrigin", new String[] { socialLoginOrigin }));

                        //update the email
                        String email = (String)extraAttribs.get("mail");
                        if (email != null)
                        {
                            _userInfoPanel.setEmail(email);
                            // A directory mail that differs, for example a renamed provider
                            // address, replaces the stored address in the profile and settings.
                            if (!email.equals(_cloudEmail))
                                updateCloudEmailForSocialAccount(email);
                        }
                    }
                }
            }
        }
        finally
        {
            dlg.dispose();
        }
    }
    
    /**
     * Renames the profile principal from the current _cloudEmail to newEmail under the current
     * server, then updates settings and the field. The profile call must come first, because it
     * needs the old address before _cloudEmail is overwritten.
     */
    private void updateCloudEmailForSocialAccount(String newEmail)
    {
        XmlProfileHelper helper = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
        helper.updatePrincipal(_cloudEmail, newEmail, _cloudServerId);
        // The setting is updated so that initializeValues finds the new address next time.
        _cmapSettings.put("cloud.email.address", newEmail);
        _cloudEmail = newEmail;
    }
    
    /**
     * Builds the signed-out view: a bold host label, a no-account message, and a row with sign-in
     * and create-account buttons. It replaces all current children.
     */
    private void showNoCloudAccount()
    {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(15, 15, 10, 15);
        JLabel serverLabel = new JLabel(_i18N.getString("cloudServerHostLabel") + " " + getCloudServerHost());
        serverLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        panel.add(serverLabel, gbc);
        gbc.gridy += 1;
        gbc.insets = new Insets(10, 15, 15, 15);
        JLabel noAcctLabel = new JLabel(_i18N.getString("noCloudAccountMsg"));
        panel.add(noAcctLabel, gbc);
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        JButton signInBtn = new JButton(_i18N.getString("signInBtn"));
        // Sign-in uses the same flow as the switch-account button.
        signInBtn.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent e)
           {
               handleSwitchAcct();
           }
        });
        // Opens the system browser at the cloud host. Failures, such as no desktop support or a
        // bad URI, are only printed.
        JButton createAcctBtn = new JButton(_i18N.getString("createCloudAccountBtn"));
        createAcctBtn.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent e)
           {
               try
               {
                   String url = "https://" + getCloudServerHost();
                   Desktop.getDesktop().browse(new URI(url));
               }
               catch (Exception ex)
               {
                   ex.printStackTrace();
               }
           }
        });
        btnPanel.add(signInBtn);
        btnPanel.add(createAcctBtn);
        gbc.gridy += 1;
        panel.add(btnPanel, gbc);
        // The new panel is built first and the old view removed just before it is added.
        removeAll();
        add(panel);
        if (isVisible())
            revalidate();
    }
    
    /**
     * Builds the error view: a host label, an error label from ResioXcpHelper, a cut-down
     * DirectoryUserInfoPanel with a read-only email field and, for password accounts, a password
     * field, plus Retry and update-password buttons. Retry and the social renew path reuse
     * errorLabel to show new errors in place.
     */
    private void showException(final ResioXcp resioXcp)
    {
        // Built fresh on each call; nothing from an earlier error view is reused.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTH;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10, 10, 5, 10);
        JLabel serverLabel = new JLabel(_i18N.getString("cloudServerHostLabel") + " " + getCloudServerHost());
        serverLabel.setFont(new Font("Dialog", Font.BOLD, 12));
        panel.add(serverLabel, gbc);
        gbc.gridy += 1;
        gbc.insets = new Insets(5, 10, 10, 10);
        // final so Retry's background thread can update its text through invokeLater.
        final JLabel errorLabel = new JLabel(
                _i18N.getString("problemGettingUserInfo", new String[] { ResioXcpHelper.getErrorMsg(resioXcp) }));
        panel.add(errorLabel, gbc);
        // This panel is local to the error view; its fields are not the shared _userInfoPanel.
        final DirectoryUserInfoPanel userIdPasswordPanel = new DirectoryUserInfoPanel(
                "",
                "",
                "",
                _cloudEmail,
                "",
                null,
                new ActionListener()
                {
                   public void actionPerformed(ActionEvent ae)
                   {
                       handleSwitchAcct();
                   }
                });
        // Social accounts have no password here, so Retry sends an empty password.
        if (_cloudSocial == true)
        {
            userIdPasswordPanel._passwordFld.setVisible(false);
            userIdPasswordPanel._passwordLbl.setVisible(false);           
        }
        // Only the email and, for password accounts, the password stay visible.
        userIdPasswordPanel._confirmPassFld.setVisible(false);
        userIdPasswordPanel._confirmPassLbl.setVisible(false);
        userIdPasswordPanel._nameFld.setVisible(false);
        userIdPasswordPanel._nameLbl.setVisible(false);
        userIdPasswordPanel._nameInfoLbl.setVisible(false);
        userIdPasswordPanel._surnameFld.setVisible(false);
        userIdPasswordPanel._surnameInfoLbl.setVisible(false);
        userIdPasswordPanel._orgFld.setVisible(false);
        userIdPasswordPanel._orgLbl.setVisible(false);
        userIdPasswordPanel._orgInfoLbl.setVisible(false);
        userIdPasswordPanel._requiredLbl.setVisible(false);
        // The address cannot be edited here; changing it goes through sign-in or the user-info
        // view.
        userIdPasswordPanel._emailFld.setEditable(false);
        gbc.gridy += 1;
        panel.add(userIdPasswordPanel, gbc);
        // Retries the attribute fetch with whatever password the field holds, on a worker thread.
        JButton retryBtn = new JButton(_i18N.getString("retryBtn"));
        retryBtn.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent e)
           {
               // Read on the event thread before the worker starts.
               final String newPwd = userIdPasswordPanel._passwordFld.getText();
               new Thread()
               {
                  public void run()
                  {
                      try
                      {
                          // Password accounts may be prompted; social accounts are not, since they
                          // have no password to type.
                          initValuesFromLDAP(_cloudEmail, newPwd, !_cloudSocial);
                          SwingUtilities.invokeLater(new Runnable()
                          {
                             public void run()
                             {
                                 showUserInfoPanel();
                             }
                          });

                          //save password in account xml on server
                          if (!newPwd.isEmpty())
                          {
                              // Reached only after the fetch succeeded and only with a non-empty
                              // password, so a failed or empty retry never overwrites the stored
                              // password.
                              XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory()).
                                  updatePassword(_cloudEmail, newPwd, _cloudServerId);
                          }
                      }
                      catch (final ResioXcp resioXcp)
                      {
                          // The error label is updated in place; the view stays as it is.
                          SwingUtilities.invokeLater(new Runnable()
                          {
                             public void run()
                             {
                                errorLabel.setText(_i18N.getString("problemGettingUserInfo", new String[] { ResioXcpHelper.getErrorMsg(resioXcp) }));
                             }
                          });

                          //attempt social login if renew is enabled
                          if (_cloudSocial && CmapCloudUtils.isSocialLoginRenewEnabled() &&
                              (resioXcp.getCode() == ResioXcp.ACCESS_DENIED || resioXcp.getCode() == ResioXcp.AUTHENTICATION_FAILED))
                          {
                              // Declared out here so the catch can dispose it if authentication
                              // fails after it was shown.
                              CoreProgressDialog cpd = null;
                              try
                              {
                                  // A null result means the user cancelled, which leaves the error
                                  // view showing the new message.
                                  String[] result = CmapCloudUtils.doSocialLogin(true, _parent);
                                  // Returning ends the worker thread; the error label already
                                  // shows the failure.
                                  if (result == null)
                                  {
                                      //User cancelled the login
                                      return;
                                  }
                                  // The progress text names the address returned by the social
                                  // login.
                                  cpd = new CoreProgressDialog(
                                    _i18N.getString("initValuesTitle"),
                                    _i18N.getString("initValuesText", new String[] { result[0] }),
                                    null,
                                    CoreProgressDialog.TYPE_INDETERMINATE,
                                    _parent);
                                  // Shown from the worker thread and disposed right after
                                  // authentication returns.
                                  cpd.showDialog(1, true, 2);
                                  // The cast assumes an LDAPPrincipalImpl. Any other principal
                                  // type throws ClassCastException, which the catch below reports
                                  // as a social-login error.
                                  LDAPPrincipalImpl p = (LDAPPrincipalImpl)_ff.authenticateUser(_cloudServerId, result[0], result[1], null, false, true, false);
                                  cpd.dispose();

                                  //check whether the authenticated user is the configured cloud user
                                  String cloudUserDN = (String)_cmapSettings.getRequired("cloud.user.dn");
                                  // A match means the social login is the same directory user as
                                  // the configured one, so only the stored credential needs
                                  // refreshing.
                                  if (p.getName().equals(cloudUserDN) == true)
                                  {
                                      //update password in account xml on server
                                      XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
                                      // The new social credential is saved under the current
                                      // address before the retry, so a retry failure still leaves
                                      // it stored.
                                      xph.updatePassword(_cloudEmail, result[1], _cloudServerId, true);

                                      //now retry using the updated password
                                      try
                                      {
                                          // Retried with the social address and credential instead
                                          // of _cloudEmail, with promptUser false.
                                          initValuesFromLDAP(result[0], result[1], false);
                                          SwingUtilities.invokeLater(new Runnable()
                                          {
                                             public void run()
                                             {
                                                 showUserInfoPanel();
                                             }
                                          });
                                      }
                                      catch (final ResioXcp xcp2)
                                      {
                                          // A failure of this second try only updates the error
                                          // label.
                                          SwingUtilities.invokeLater(new Runnable()
                                          {
                                             public void run()
                                             {
                                                errorLabel.setText(_i18N.getString("problemGettingUserInfo", new String[] { ResioXcpHelper.getErrorMsg(xcp2) }));
                                             }
                                          });
                                      }
                                      // Ends the thread; the mismatch branch below is not run.
                                      return;
                                  }
                                  else
                                  {
                                      //The email used in the cloud and the one provided by social account
                                      //do not match.
                                      try
                                      {
                                          // Different users: the user may confirm switching to the
                                          // social account, and postPrincipalChanged does nothing
                                          // if they decline.
                                          postPrincipalChanged(result[0], handleSwitchSocial(result[0], result[1]));
                                      }
                                      catch (Exception xcp)
                                      {
                                          try
                                          {
                                              FolderFetcher.showException(_i18N.getString("switchAcctErrorTitle"),
                                                  _i18N.getString("switchAcctErrorText", new String[] { result[0]}),
                                                  xcp,
                                                  false, false,
                                                  _parent.getParentWnd());
                                          }
                                          catch (Exception xcp2)
                                          {
                                              xcp2.printStackTrace();
                                          }
                                      }
                                  }
                              }
                              catch (Exception xcp)
                              {
                                  // Covers failures in the social login, authentication, the cast
                                  // and the DN lookup; the progress dialog is disposed only if it
                                  // was created.
                                  if (cpd != null)
                                      cpd.dispose();
                                  try
                                  {
                                      // Errors are shown through FolderFetcher. A failure to show
                                      // them is only printed.
                                      FolderFetcher.showException(_i18N.getString("socialLoginErrorTitle"),
                                              _i18N.getString("socialLoginErrorText"),
                                              xcp,
                                              false, false,
                                              _parent.getParentWnd());
                                  }
                                  catch (Exception xcp2)
                                  {
                                      xcp2.printStackTrace();
                                  }
                              }
                          }
                      }
                  }
               }.start();
           }
        });
        JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 0));
        // Opens handleUpdatePassword, which saves a new password only after it authenticates.
        JButton updatePwdBtn = new JButton(_i18N.getString("confirmChangePasswordTitle"));
        updatePwdBtn.addActionListener(new ActionListener()
        {
           public void actionPerformed(ActionEvent e)
           {
               handleUpdatePassword();
           }
        });
        // Update-password sits left of Retry in a centered flow row.
        btnPanel.add(updatePwdBtn);
        btnPanel.add(retryBtn);
        gbc.gridy += 1;
        panel.add(btnPanel, gbc);
        removeAll();
        add(panel);
        if (isVisible())
            revalidate();
    }

    /**
     * Called when the profile dialog's OK is pressed. It returns an event to post, or null when
     * nothing changed. It first sends a directory modify if first name, last name or organization
     * differ from the cached values. It then, if the panel holds a new password, asks for the old
     * one and changes it. Any failure or cancel throws VetoCloseException so the dialog stays
     * open, after posting an event for changes already saved. If the user-info view is not showing
     * (no-account or error view), it returns null at once.
     */
    public ModuleEvt okSelected(CoreDialog parent) throws Exception
    {
        //if no _userInfoPanel, then user is not logged in, and nothing can be updated
        if (this.isAncestorOf(this._userInfoPanel) == false)
            return null;

        //retrieve the entered information
        String firstName;
        String lastName;
        String email;
        String organization;
        String password;

        try
        {
            // Any exception from these getters is rethrown as one Exception with a localized
            // message that includes the original message.
            firstName = _userInfoPanel.getFirstName();
            lastName = _userInfoPanel.getLastName();
            email = _userInfoPanel.getEmail();
            organization = _userInfoPanel.getOrganization();
            // A null password means no new password was entered, and the password step below is
            // skipped.
            password = _userInfoPanel.getPassword(true);
        }
        catch (Exception xcp)
        {
            throw new Exception(_i18N.getString("cloudFolderUserInfoProblem", new String[] { xcp.getMessage() }));
        }

        // Stays null unless a name or organization change or a password change succeeds.
        ModuleEvt evt = null;
        boolean checkUpdatePwd = true;

        // An organization left empty that the directory never gave (not fetched, or no "o"
        // attribute) is sent as null, which leaves it as it is; an empty string would clear it.
        if (_org == null && organization.length() == 0)
            organization = null;

        //check if first, last, or organization changed for existing user
        if (firstName.equals(_firstName) == false || lastName.equals(_lastName) == false || (organization != null && organization.equals(_org) == false))
        {
            // Reached when any tracked value differs. For example, a cached last name X and a
            // field holding Y, or a cached null from a missing attribute compared with any text.
            // An organization of null is left out of the comparison.
            CoreProgressDialog cpd = new CoreProgressDialog(_i18N.getString("modifyUserInfoTitle"),
                    _i18N.getString("modifyUserInfoText", new String[] { _cloudEmail }),
                    null,
                    CoreProgressDialog.TYPE_INDETERMINATE,
                    _parent);
            cpd.showDialog(1, true, 1);
            try
            {
                // Sends the panel's email as the new address and _cloudEmail to identify the
                // entry.
                _ff.modifyDirectoryUser(_cloudServerId,
                        firstName,
                        lastName,
                        organization,
                        email,
                        _cloudEmail,
                        "guest",
                        cpd);
                // Cached values change only after success, so the next OK compares against what
                // the directory now holds.
                _firstName = firstName;
                _lastName = lastName;
                _org = organization;
                cpd.dispose();
                // The email passed is the panel's value; the third argument is false here, whereas
                // the switch paths pass true.
                evt = new DirectoryUserInfoChangedEvt(_module, email, false);
            }
            catch (Exception xcp)
            {
                cpd.dispose();
                // The progress dialog is disposed before the error is shown. The veto below keeps
                // the user's edits in place.
                FolderFetcher.showException(_i18N.getString("modifyUserInfoProblemTitle"),
                        _i18N.getString("modifyUserInfoProblemText", new String[] { _cloudEmail }),
                        xcp,
                        false,
                        false,
                        _parent.getParentWnd());
                throw new ProfilePanel.VetoCloseException();
            }
        }

        if (checkUpdatePwd && password != null)
        {
            // Changing the password needs the current one. Cancelling this dialog keeps the
            // profile dialog open.
            ConfirmChangePasswordDialog dlg = new ConfirmChangePasswordDialog(_parent.getParentWnd());
            dlg.centerOnScreen();
            int result = dlg.showDlg();
            // Any result other than OK counts as cancel.
            if (result != ConfirmChangePasswordDialog.OK_SELECTED)
            {
                // Name changes saved above are still announced, even though the dialog stays open.
                if (evt != null)
                {
                    //to enforce our new information
                    try
                    {
                        _core.postModuleEvt(evt);
                    }
                    catch (Exception xcp)
                    {
                        xcp.printStackTrace();
                    }
                }
                throw new ProfilePanel.VetoCloseException();
            }
            String oldPwd = dlg.getOldPassword();
            // A fresh progress dialog, passed to changeDirectoryUserPassword; each path below
            // disposes it.
            CoreProgressDialog cpd = new CoreProgressDialog(_i18N.getString("modifyUserInfoTitle"),
                    _i18N.getString("changePasswordText", new String[] { _cloudEmail }),
                    "",
                    CoreProgressDialog.TYPE_INDETERMINATE,
                    _parent);

            try
            {
                // Uses the panel's email, old password from the confirm dialog, and the new one
                // from the panel.
                _ff.changeDirectoryUserPassword(_cloudServerId, email, oldPwd, password, cpd);
                cpd.dispose();
                CoreOptionPane.showMessage(_parent,
                        _i18N.getString("passwordChangedTitle"),
                        _i18N.getString("passwordChangedText"),
                        JOptionPane.WARNING_MESSAGE);

                // A password-only change still returns an event, so callers learn of it.
                if (evt == null)
                    evt = new DirectoryUserInfoChangedEvt(_module, email, false);
            }
            catch (ResioXcp xcp)
            {
                // Only ResioXcp is caught here. Other exceptions leave okSelected without
                // disposing the progress dialog or posting evt.
                cpd.dispose();
                // ACCESS_DENIED here means the old password typed in the confirm dialog was wrong.
                if (xcp.getCode() == ResioXcp.ACCESS_DENIED)
                {
                    CoreOptionPane.showMessage(_parent,
                            _i18N.getString("modifyUserInfoProblemTitle"),
                            _i18N.getString("wrongExistingPassword"),
                            JOptionPane.ERROR_MESSAGE);            
                }
                else
                {
                    // Any other code gets the full exception dialog, with a message naming the
                    // address.
                    FolderFetcher.showException(_i18N.getString("modifyUserInfoProblemTitle"),
                            _i18N.getString("changePasswordProblemText", new String[] { email }), 
                            xcp,
                            false, false,
                            _parent.getParentWnd());                    
                }
                // Same reason as in the cancel branch: name changes already saved are announced
                // before the veto.
                if (evt != null)
                {
                    //to enforce our new information
                    try
                    {
                        _core.postModuleEvt(evt);
                    }
                    catch (Exception xcp2)
                    {
                        xcp2.printStackTrace();
                    }
                }
                throw new ProfilePanel.VetoCloseException();
            }
        }

        // null when neither names nor password changed.
        return evt;
    }

    /**
     * Set by doSwitchAccount from "cloud.server.id" before that key is written again. Read by
     * postPrincipalChanged and the duplicate-email path of handleChangeEmail.
     */
    private ObjectId _oldCloudServerId = null;

    /**
     * Posts a principal change for email when p is not null.
     */
    private void postPrincipalChanged(String email, Principal p) throws Exception
    {
        if (p == null)
            return;
        // The current _cloudServerId, which doSwitchAccount has just set, becomes the new id, and
        // _oldCloudServerId the old one.
        DirectoryUserInfoChangedEvt evt = new DirectoryUserInfoChangedEvt(_module, email, true);
        evt._principalChanged = true;
        evt._principal = p;
        evt._newCloudServerId = _cloudServerId;
        evt._oldCloudServerId = _oldCloudServerId;
        _core.postModuleEvt(evt);
    }

    /**
     * Asks whether to switch to the account that already uses email. Index 0 of the options is
     * switch, and any other result returns null. On confirm it runs doSwitchAccount as a password
     * account with the given password, which may be null.
     */
    private Principal handleDuplicateEmail(String email, String password, ProgressReporter cpd) throws Exception
    {
        String[] options = new String[] {
                _i18N.getString("switchBtn"),
                _i18N.getString("cancelBtn") };
        int choice = CoreOptionPane.showMessage(_parent,
                _i18N.getString("switchEmailTitle"),
                _i18N.getString("switchEmailText", new String[] { email }),
                options,
                options[0]);
        // Cancel or closing the message both give null, which handleChangeEmail treats as
        // declined.
        if (choice != 0)
            return null;

        return doSwitchAccount(email, password, false);
    }
    
    /**
     * Same as handleDuplicateEmail, but with the social wording, and the switch marks the account
     * as social.
     */
    private Principal handleSwitchSocial(String email, String password) throws Exception
    {
        String[] options = new String[] {
                _i18N.getString("switchBtn"),
                _i18N.getString("cancelBtn") };
        int choice = CoreOptionPane.showMessage(_parent,
                _i18N.getString("switchSocialTitle"),
                _i18N.getString("switchSocialText", new String[] { email }),
                options,
                options[0]);
        if (choice != 0)
            return null;

        return doSwitchAccount(email, password, true);
    }
    
    /**
     * Tries to authenticate email on the server from "cloud.server.id". On success it rewrites
     * settings and profile, resets and reloads the panel, and returns the principal. ACCESS_DENIED
     * or AUTHENTICATION_FAILED open a password prompt and loop again; cancelling returns null. Any
     * other ResioXcp is rethrown. Example: an empty password first tries cached credentials; if
     * that fails with AUTHENTICATION_FAILED and the user types a password, the second pass uses
     * it, and success returns p.
     */
    private Principal doSwitchAccount(String email, String password, boolean isSocialLogin) throws Exception
    {
        //keep asking for a password while authentication fails and the user confirms
        int choice = EnterPasswordDialog.OK_SELECTED;
        boolean first = true;
        // The loop repeats only after a credential failure where the user pressed OK in the
        // password prompt.
        while (choice == EnterPasswordDialog.OK_SELECTED)
        {
            // null becomes "", which turns on the cache check below.
            if (password == null)
                password = "";
            // Owned by the parent dialog rather than its window, unlike the password prompts.
            CoreProgressDialog cpd = new CoreProgressDialog(
                    _i18N.getString("switchEmailTitle"),
                    _i18N.getString("switchEmailProgressText", new String[] { email }),
                    null,
                    CoreProgressDialog.TYPE_INDETERMINATE,
                    _parent.getParentDLG());
            try
            {
                cpd.showDialog(1, true, 1);
                // The server id comes from settings on each pass, not from _cloudServerId.
                String cloudServerIdStr = (String)_cmapSettings.get("cloud.server.id");
                ObjectId cloudServerId = new ObjectId(cloudServerIdStr);
                // Only an empty password asks authenticateUser to use cached credentials.
                boolean checkCached = password.length() == 0;
                // Everything after this call runs only when authentication succeeded, so a failed
                // attempt changes no settings or profile entries.
                Principal p = _ff.authenticateUser(
                        cloudServerId,
                        email,
                        password,
                        cpd,
                        checkCached, checkCached //if password empty, check the cache
                );
                
                //update CMapSettings with new values. Remember, old ids
                //for principal switch
                _cmapSettings.put("cloud.email.address", email);
                // Records the account type that initializeValues reads next time.
                if (isSocialLogin)
                {
                  _cmapSettings.put("cloud.account.type", "social");
                }
                else
                {
                  _cmapSettings.remove("cloud.account.type");
                }
                
                // Captures the id stored under "cloud.server.id" before the put below, for the
                // event's old server id.
                String oldCloudServerId = (String)_cmapSettings.get("cloud.server.id");
                if (oldCloudServerId == null)
                    _oldCloudServerId = null;
                else
                    _oldCloudServerId = new ObjectId(oldCloudServerId);
                _cmapSettings.put("cloud.server.id", cloudServerIdStr);
                // Updated together with the setting, so later calls use the server that just
                // authenticated.
                _cloudServerId = cloudServerId;
                
                XmlProfileHelper xph = XmlProfileHelper.getXmlProfileHelper(PrivServer.getWorkingDirectory());
                // Only a previous social account's principal is removed; a previous password
                // account stays in the profile.
                if (_cloudSocial)
                {
                    //remove old email if there was one
                  xph.removePrincipal(_cloudEmail, cloudServerId);
                }
                // The password is stored as given, which can be "" when cached credentials were
                // used.
                xph.addPrincipal(email, password, cloudServerId);

                // _cloudSocial is updated only after the removal above, which used the previous
                // account's flag.
                _cloudEmail = email;
                _cloudSocial = isSocialLogin;
                // The panel is cleared first so the previous account's names never show for the
                // new one.
                _userInfoPanel.setEmail(_cloudEmail);
                _userInfoPanel.setFirstName("");
                _userInfoPanel.setLastName("");
                _userInfoPanel.setOrganization("");
                _userInfoPanel.setPassword("");
                _userInfoPanel.setEmailInfoLabel(null);
                // The same visibility rules as initializeValues, applied to the new account type.
                _userInfoPanel._changeEmailBtn.setVisible(!_cloudSocial);
                _userInfoPanel._passwordFld.setVisible(!_cloudSocial);
                _userInfoPanel._passwordLbl.setVisible(!_cloudSocial);
                _userInfoPanel._confirmPassFld.setVisible(!_cloudSocial);
                _userInfoPanel._confirmPassLbl.setVisible(!_cloudSocial);
                _userInfoPanel.showPasswordExplain(!_cloudSocial);
                // A failed attribute fetch does not undo the switch; it only queues the error
                // view.
                try
                {
                  // Runs on the calling thread, which on the switch paths is a worker thread.
                  initValuesFromLDAP(email, password, false);
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                         showUserInfoPanel();
                     }
                  });
                }
                catch (final ResioXcp resioXcp)
                {
                  // The principal is still returned below even when the error view was queued.
                  SwingUtilities.invokeLater(new Runnable()
                  {
                     public void run()
                     {
                         showException(resioXcp);
                     }
                  });
                }
                // Disposed on success; the credential-failure catch disposes it too.
                cpd.dispose();
                return p;
            }
            catch (ResioXcp rXcp)
            {
                // Disposed before any password prompt, so the two dialogs never overlap.
                cpd.dispose();
                // ACCESS_DENIED and AUTHENTICATION_FAILED are treated as credential problems worth a
                // password prompt; any other code ends the switch with an error.
                if (rXcp.getCode() == ResioXcp.ACCESS_DENIED || rXcp.getCode() == ResioXcp.AUTHENTICATION_FAILED)
                {
                    // Owned by the parent window; its OK accepts an empty password, which then
                    // tries the cache again.
                    EnterPasswordDialog dlg = new EnterPasswordDialog(_parent.getParentWnd(),
                            _i18N.getString("switchEmailTitle"),
                            _i18N.getString("enterPasswordText", new String[] { email }),
                            _i18N.getString("okBtn"));
                    dlg.centerOnScreen();
                    choice = dlg.showDlg();
                    // A cancel leaves choice at CANCEL_SELECTED, which ends the loop and returns
                    // null.
                    if (choice == EnterPasswordDialog.OK_SELECTED)
                        password = dlg.getPassword();
                    first = false;
                    continue;
                }
                else
                    throw rXcp;
            }
        }

        // Reached only after the user cancelled a password prompt.
        return null;
    }

    /**
     * The owning profile dialog, set by initializeValues. It is null before that, and every dialog
     * here needs it.
     */
    private CoreDialog _parent;
    /**
     * The single fetcher used for every authentication and directory change in this panel.
     */
    private final FolderFetcher _ff;
    /**
     * Current account address; null after sign-out and when none is configured.
     */
    private String _cloudEmail;
    /**
     * true only when settings say "social" or a social switch succeeded; it hides password
     * controls.
     */
    private boolean _cloudSocial;
    /**
     * Last first name read from or written to the directory; okSelected compares the field against
     * it.
     */
    private String _firstName;
    private String _lastName;
    /**
     * null means the directory gave no organization, which okSelected treats differently from an
     * empty one.
     */
    private String _org;
    /**
     * Server of the current account, from settings or set by doSwitchAccount; it survives
     * sign-out.
     */
    private ObjectId _cloudServerId;
    /**
     * Localized strings for every label, message and button in this panel.
     */
    private I18N _i18N = new I18N("nlk.basic.encodings.DirectoryUserProfilePanel");
    private final Core _core;
    private core.base.Module _module;
    private CMapSettings _cmapSettings;
    /**
     * The one user-info panel shared by every showUserInfoPanel call, so its values carry over
     * between views.
     */
    private DirectoryUserInfoPanel _userInfoPanel;
    private UserInfo _userInfo;
}
