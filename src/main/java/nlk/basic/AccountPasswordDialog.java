/*
 * Shows a modal dialog that asks for an account name and a password. The caller builds it, then
 * calls showDlg, which blocks until a button hides the dialog, and then calls getAccountPassword.
 * Three extra buttons sit in a row above OK/Cancel. Social login runs on its own thread, fills the
 * fields and closes the dialog. The email-password button opens a nested form and posts a
 * RequestPasswordsViaEmailEvt through an EventSynchronizer. ForgotPasswordButton fetches a URL in
 * the background and shows it as a clickable link.
 */
package nlk.basic;

import core.base.Core;
import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.CoreProgressDialog;
import core.util.EventSynchronizer;
import core.util.I18N;

import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import nlk.base.AccountManagerInfo;
import nlk.base.AccountPassword;
import nlk.base.Authentication;
import nlk.base.ObjectId;
import nlk.cmapSrvLoc.ServerInfo;
import nlk.event.resourceManager.GetForgotPasswordUrlEvt;
import nlk.event.resourceManager.GetForgotPasswordUrlRepEvt;
import nlk.event.resourceManager.RequestPasswordsViaEmailEvt;
import nlk.event.resourceManager.RequestPasswordsViaEmailRepEvt;
import nlk.exception.resio.ResioXcpHelper;
import nlk.util.CmapCloudUtils;
import nlk.util.ServerList;
import nlk.util.UserInfo;
import nlk.util.resourceChoosers.SwingWorker;

/**
 * Account/password dialog
 */
public class AccountPasswordDialog extends CoreDialog {
  /**
   * OK selected
   */
  public static final int OK_SELECTED = 1;
  /**
   * Cancel selected
   */
  public static final int CANCEL_SELECTED = 0;

  /**
   * Constructor
   * <p>
   *
   * @param message
   * @param parent
   * @param appCore
   * @param module
   * @param userInfo  current user info.
   * @param serverId  id for deciding if getting the password by E-mail is supported.
   * @param folderId  selected folder
   */
  public AccountPasswordDialog(String message, CoreWnd parent, Core appCore, core.base.Module module,
          UserInfo userInfo, ObjectId serverId, ObjectId folderId) {
    super(parent);

    _core = appCore;
    _module = module;
    _userInfo = userInfo;
    _serverId = serverId;
    _folderId = folderId;

    // A null serverId skips the lookup, so _enableEmailPassword stays false and the email-password
    // button stays disabled.
    if (serverId != null) {
      ServerInfo sinfo = ServerList.getServerList().getServerInfo(serverId);

      try {
        if (sinfo != null) {
          // The email option is enabled only when the server's developer version is above zero and
          // its modes include standard authentication. A missing ServerInfo leaves the flag false.
          _enableEmailPassword = sinfo.getDeveloperVersion() > 0
          && Authentication.modeSupported(sinfo.getAuthenticationModes(),
                                          Authentication.AUTHENTICATION_STANDARD_STR);
        }
      }
      catch (NumberFormatException xcp) {
        // A NumberFormatException from either server call is only logged, and the flag keeps its
        // previous value of false.
        xcp.printStackTrace();
      }
    }

    // The dialog is modal, so the setVisible(true) call in showDlg does not return until a
    // listener hides the dialog.
    setModal(true);

    _message = message;
    // A null message falls back to the localized default text, because buildDlg puts _message
    // straight into the label.
    if (_message == null) {
      _message = _i18N.getString("defaultMessage");
    }

    setTitle(_i18N.getString("title"));

    // Anonymous listeners keep this reference so they can use the dialog as the parent of their
    // message boxes, since inside a listener "this" is the listener.
    _thisDlg = this;
    // buildDlg reads _message, _serverId and _enableEmailPassword, so it must run after all of
    // them are set above.
    buildDlg();
    pack();
  }

  /**
   * Show the dialog.
   * <p>
   * The method is blocked until user
   * closes the dialog.
   *
   * @return
   * <p>OK_SELECTED if OK has been selected.
   * <p>CANCEL_SELECTED if cancel has been selected.
   */
  public int showDlg() {
    // The result is whatever _selection holds once the dialog is hidden. Only a validated OK or a
    // successful social login sets OK_SELECTED, so Cancel and any other way of closing leave
    // CANCEL_SELECTED.
    setVisible(true);
    return _selection;
  }

  /**
   * Get the entered account and password.
   *
   * @return
   * Account and password entered by user.
   */
  public AccountPassword getAccountPassword() {
    // Both values are trimmed. _isPersisted is the inverse of the cache checkbox: ticking "cache"
    // yields _isPersisted false, and leaving it unticked yields true.
    AccountPassword ap = new AccountPassword(_accountFld.getText().trim(),
                                             _passwordFld.getText().trim());
    ap._isPersisted = !_cacheBox.isSelected();
    return ap;
  }

  /**
   * Set the account
   *
   * @param account
   */
  public void setAccount(String account) {
    _accountFld.setText(account);
  }

  /**
   * The layout uses two columns. The message spans both in the first row, labels sit in column 0
   * and fields in column 1 on rows 2 and 3, the checkbox is on row 4, the extra-button panel on
   * row 5 and OK/Cancel on row 6.
   */
  private void buildDlg() {
    getContentPane().setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();

    CoreProgressDialog.ExtendedJWrappingLabel messageLbl = new CoreProgressDialog.ExtendedJWrappingLabel();
    messageLbl.setText(_message);

    JLabel accountLbl = new JLabel(_i18N.getString("account"));
    JLabel passwordLbl = new JLabel(_i18N.getString("password"));

    _accountFld = new JTextField();
    _passwordFld = new JPasswordField();

    _cacheBox = new JCheckBox(_i18N.getString("cache"));

    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridwidth = 2;
    gbc.insets = new Insets(13, 13, 0, 13);
    getContentPane().add(messageLbl, gbc);

    // Row numbers only need to keep their order. Row 1 holds no component, so jumping from the
    // message row to 2 adds no gap.
    gbc.gridy = 2;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.gridwidth = 1;
    gbc.insets = new Insets(10, 13, 0, 0);
    getContentPane().add(accountLbl, gbc);

    gbc.gridy++;
    getContentPane().add(passwordLbl, gbc);
    
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = 2;
    gbc.insets = new Insets(10, 13, 0, 13);
    getContentPane().add(_cacheBox, gbc);
    

    // Only the fields get weightx 1.0 with horizontal fill, so they take up any extra width while
    // the labels keep their preferred size.
    gbc.gridy = 2;
    gbc.gridx = 1;
    gbc.anchor = GridBagConstraints.WEST;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(10, 10, 0, 13);
    getContentPane().add(_accountFld, gbc);

    gbc.gridy = 3;
    getContentPane().add(_passwordFld, gbc);

    JButton okBtn = new JButton(_i18N.getString("ok"));
    JButton cancelBtn = new JButton(_i18N.getString("cancel"));

    okBtn.setDefaultCapable(true);
    // Making OK the root pane's default button lets Enter submit the dialog through the same
    // validation.
    getRootPane().setDefaultButton(okBtn);
    
    okBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // A blank or whitespace-only account is reported first, then a blank password. In either
        // case the dialog stays open and _selection is unchanged.
        if (_accountFld.getText().trim().length() == 0) {
          CoreOptionPane.showMessage(_thisDlg,
                                     _i18N.getString("invalidInputTitle"),
                                     _i18N.getString("invalidAccount"),
                                     JOptionPane.INFORMATION_MESSAGE);
        }

        else if (_passwordFld.getText().trim().length() == 0) {
          CoreOptionPane.showMessage(_thisDlg,
                                     _i18N.getString("invalidInputTitle"),
                                     _i18N.getString("invalidPassword"),
                                     JOptionPane.INFORMATION_MESSAGE);
        }
        else {
          // This is the only path from the OK button that records OK_SELECTED, and it is reached
          // only after both fields are non-blank.
          _selection = OK_SELECTED;
          setVisible(false);
        }
      }
    });

    cancelBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // Cancel only hides the dialog and leaves _selection as it was.
        setVisible(false);
      }
    });
    
   // The social login button starts hidden. setSocialLoginButtonVisible decides whether it shows.
   _socialLoginBtn = new JButton(_i18N.getString("socialLoginBtn"));
   _socialLoginBtn.addActionListener(new ActionListener() {
     public void actionPerformed(ActionEvent e) {
       // doSocialLogin runs on a separate thread, so the event dispatch thread, which the modal
       // dialog needs, is not held while it runs.
       new Thread() {
         public void run() {
           try {
             String[] accountPass = CmapCloudUtils.doSocialLogin(false, AccountPasswordDialog.this);
             // A null result changes nothing. Otherwise element 0 becomes the account and element
             // 1 the password, the password field is hidden, and the dialog closes with
             // OK_SELECTED, so showDlg returns OK.
             if (accountPass != null) {
               _accountFld.setText(accountPass[0]);
               _passwordFld.setVisible(false);
               _passwordFld.setText(accountPass[1]);               
               _selection = OK_SELECTED;
               hide();
             }

           }
           catch (Exception xcp) {
             // A failed social login is only logged, and the dialog stays open as it was.
             xcp.printStackTrace();
           }
         }
       }.start();
     }
   });
   _socialLoginBtn.setVisible(false);

    _emailPasswordBtn = new JButton(_i18N.getString("emailPasswordBtn"));
    _emailPasswordBtn.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // The nested form is prefilled with the current user's name, account and email.
        EmailPasswordDialog dlg = new EmailPasswordDialog(
            new AccountManagerInfo(_userInfo.getName(), 
                _userInfo.getAccount(), _userInfo.getEmail()),
              _parent);
        dlg.centerOnScreen();
        // The nested dialog is modal, so this call blocks. The request is sent only if the user
        // confirms it.
        if (dlg.showDlg() == OK_SELECTED) {
          // The entered values are read into a final local before dispose, so the worker below can
          // use them after the form is gone.
          final AccountManagerInfo acctMgrInfo = dlg.getAccountManagerInfo();
          dlg.dispose();

          System.out.println("EmailPassword: got info:\n" + acctMgrInfo);

          new SwingWorker() {
            public Object construct() {
              // The indeterminate progress dialog is created in construct and passed into the
              // request event. It is disposed only after the reply arrives or an exception is
              // caught.
              CoreProgressDialog cpd = new CoreProgressDialog(
                  AccountPasswordDialog._i18N.getString("gettingEmailTitle"),
                  AccountPasswordDialog._i18N.getString("gettingEmailText"),
                  "", CoreProgressDialog.TYPE_INDETERMINATE,
                  AccountPasswordDialog.this);
              cpd.setModal(true);
              cpd.showDialog(1, true);

              Object result = null;

              try {
                // The request carries the module, server, folder and the account details from the
                // form, with the two fixed "guest" arguments and the progress dialog.
                RequestPasswordsViaEmailEvt evt = new RequestPasswordsViaEmailEvt(
                    _module, _serverId, _folderId,
                    acctMgrInfo, "guest", "guest",
                    cpd);
                // The synchronizer posts exactly one event and waits for one reply of type
                // RequestPasswordsViaEmailRepEvt.
                EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
                eventSync.addEventToPost(evt);
                eventSync.addExpectedReplyEvent(new RequestPasswordsViaEmailRepEvt());
                eventSync.setNrExpectedReplies(1);
                eventSync.setTimeout(-1);
                // go runs with the EXEC_SYNC and EXEC_NON_SWING_THREAD flags before getReplyEvent
                // is read. If any step throws, result stays null, and finished reports that as the
                // generic error.
                eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

                result = eventSync.getReplyEvent();
              }
              catch (Exception xcp) {
                xcp.printStackTrace();
              }

              // The exception is already caught above, so the progress dialog is disposed on both
              // the success and the failure path.
              cpd.dispose();
              return result;
            }

            public void finished() {
              // getValue returns what construct returned, which is null when the request threw.
              RequestPasswordsViaEmailRepEvt repEvt =
                  (RequestPasswordsViaEmailRepEvt)getValue();
              // Three outcomes: a failed request or server error, no matching account, or the key
              // set of matched accounts shown to the user.
              if (repEvt == null) {
                CoreOptionPane.showMessage(
                    AccountPasswordDialog.this,
                    _i18N.getString("requestEmailErrorTitle"),
                    _i18N.getString("requestEmailErrorText"),
                    JOptionPane.ERROR_MESSAGE);
              }
              else if (repEvt._exception != null) {
                // The server's exception text, formatted by ResioXcpHelper, is appended to the
                // generic localized error text.
                String message =
                    _i18N.getString("requestEmailErrorText") +
                    ResioXcpHelper.getErrorMsg(repEvt._exception);

                CoreOptionPane.showMessage(
                    AccountPasswordDialog.this,
                    _i18N.getString("requestEmailErrorTitle"), message,
                    JOptionPane.ERROR_MESSAGE);
              }
              else if (repEvt._h.isEmpty()) {
                // An empty reply map means the server ran the search but matched no account.
                CoreOptionPane.showMessage(
                    AccountPasswordDialog.this,
                    _i18N.getString("noEmailMatchTitle"),
                    _i18N.getString("noEmailMatchText"),
                    JOptionPane.ERROR_MESSAGE);
              }
              else {
                // The matched keys are listed through Set.toString. For example, keys a1 and a2
                // appear as "[a1, a2]" inside emailResultText.
                CoreOptionPane.showMessage(
                    AccountPasswordDialog.this,
                    _i18N.getString("emailResultTitle"),
                    _i18N.getString("emailResultText", new String[]
                        {repEvt._h.keySet().toString()}),
                    JOptionPane.WARNING_MESSAGE);
              }
            }
          }.start();
        }
      }
    });

    // The OK and Cancel buttons share their own small panel, with a 10-pixel gap before Cancel.
    JPanel okCancel = new JPanel(new GridBagLayout());
    GridBagConstraints gbc2 = new GridBagConstraints();
    okCancel.add(okBtn, gbc2);
    gbc2.insets = new Insets(0, 10, 0, 0);
    gbc2.gridx = 1;
    okCancel.add(cancelBtn, gbc2);

    // The forgot-password button starts hidden and shows only through
    // setForgotPasswordButtonVisible. The email button's enabled state comes from the flag worked
    // out in the constructor.
    _forgotPasswordButton = new ForgotPasswordButton(_serverId, this, _core, _module);
    _forgotPasswordButton.setVisible(false);   
    _emailPasswordBtn.setEnabled(_enableEmailPassword);
    
    // Social login sits at the left. The stretching strut pushes the other buttons to the right
    // edge.
    JPanel btnPanel = new JPanel(new GridBagLayout());
    gbc2 = new GridBagConstraints();
    gbc2.anchor = GridBagConstraints.WEST;
    gbc2.gridx = 0;
    btnPanel.add(_socialLoginBtn, gbc2);
    gbc2.gridx++;
    gbc2.fill = GridBagConstraints.HORIZONTAL;
    gbc2.weightx = 1.0;
    btnPanel.add(Box.createHorizontalStrut(1), gbc2);
    gbc2.fill = GridBagConstraints.NONE;
    gbc2.gridx++;
    gbc2.weightx = 0.0;
    gbc2.anchor = GridBagConstraints.EAST;
    // The email-password and forgot-password buttons share one cell.
    // setForgotPasswordButtonVisible always shows exactly one of the two, and a hidden component
    // takes no space.
    btnPanel.add(_emailPasswordBtn, gbc2);
    btnPanel.add(_forgotPasswordButton, gbc2);

    // The button panel spans both columns and fills the width, so its strut can push the
    // right-hand buttons to the edge.
    gbc.gridy = 5;
    gbc.gridx = 0;
    gbc.gridwidth = 2;
    gbc.anchor = GridBagConstraints.SOUTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(10, 13, 0, 13);
    getContentPane().add(btnPanel, gbc);

    gbc.gridy++;
    gbc.fill = GridBagConstraints.NONE;
    gbc.weightx = 0;
    gbc.anchor = GridBagConstraints.SOUTHEAST;
    gbc.insets = new Insets(10, 10, 13, 13);
    getContentPane().add(okCancel, gbc);

    // The constructor calls pack again after buildDlg returns.
    pack();
  }

  /**
   * Selected
   */
  private int _selection = CANCEL_SELECTED;

  /**
   * The I18N field is static so the static nested ForgotPasswordButton can read the same resource
   * strings.
   */
  private static I18N _i18N = new I18N("nlk.basic.encodings.AccountPasswordDialog");
  private CoreDialog _thisDlg;
  private Vector _windowsToRestore;
  private String _message;
  private JTextField _accountFld;
  private JPasswordField _passwordFld;
  private JCheckBox _cacheBox;
  private Core _core;
  private core.base.Module _module;
  private UserInfo _userInfo;
  private ObjectId _serverId;
  private ObjectId _folderId;
  /**
   * This stays false unless the server check in the constructor succeeds.
   */
  private boolean _enableEmailPassword = false;
  private ForgotPasswordButton _forgotPasswordButton;
  private String _forgotPasswordUrl;
  private JButton _emailPasswordBtn;
  private JButton _socialLoginBtn;

  /**
   * This swaps the two right-hand buttons so exactly one of them is visible. The URL fetch starts
   * on every call, whatever the value of visible.
   */
  void setForgotPasswordButtonVisible(boolean visible) {
    _emailPasswordBtn.setVisible(!visible);
    _forgotPasswordButton.setVisible(visible);
    _forgotPasswordButton.startGetForgotPasswordUrl();
  }
  
  void setSocialLoginButtonVisible(boolean visible) {
    // The button shows only when the caller asks for it and CmapCloudUtils.isSocialLoginEnabled()
    // is also true.
    _socialLoginBtn.setVisible(visible && CmapCloudUtils.isSocialLoginEnabled());
  }
  
  /**
   * The button keeps its own server, core and module references. startGetForgotPasswordUrl fills
   * forgotPasswordUrl in the background, and a click shows that URL or an error message.
   */
  public static class ForgotPasswordButton extends JButton {
    public ForgotPasswordButton(ObjectId serverId, CoreDialog parent, Core appCore, core.base.Module module) {
      super(_i18N.getString("forgotPasswordBtn"));

      _serverId = serverId;
      _parent = parent;
      _core = appCore;
      _module = module;

      addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          handleForgotPasswordClicked();
        }
      });
    }

    public void startGetForgotPasswordUrl() {
      // With no server id, nothing is fetched and forgotPasswordUrl stays null, so a click shows
      // the "URL empty" message.
      if (_serverId == null) {
        System.err.println("startGetForgotPasswordUrl: serverId is null!");
      }
      else {
        // The fetch runs on a named thread that blocks on one GetForgotPasswordUrlRepEvt reply
        // from the synchronizer.
        new Thread("getForgotPasswordUrl") {
          public void run() {
            try {
              GetForgotPasswordUrlEvt evt =
                new GetForgotPasswordUrlEvt(_module, _serverId,
                                            "guest",
                                            "guest", null);
              EventSynchronizer eventSync = new EventSynchronizer(_core, _module);
              eventSync.addEventToPost(evt);
              eventSync.addExpectedReplyEvent(new GetForgotPasswordUrlRepEvt());
              eventSync.setNrExpectedReplies(1);
              eventSync.setTimeout(-1);

              eventSync.go(0L, Core.EXEC_SYNC | Core.EXEC_NON_SWING_THREAD);

              GetForgotPasswordUrlRepEvt reply = (GetForgotPasswordUrlRepEvt)
                      eventSync.getReplyEvent();

              // A reply that carries an exception is only logged, and forgotPasswordUrl keeps its
              // previous value.
              if (reply._exception != null) {
                reply._exception.printStackTrace();
              }
              else {
                forgotPasswordUrl = reply._forgotPasswordUrl;
              }
            }
            catch (Exception xcp) {
              xcp.printStackTrace();
            }
          }
        }.start();
      }
    }

    private void handleForgotPasswordClicked() {
      // Until the fetch has stored a URL, including when it failed, a click shows an error message
      // instead of the link.
      if (forgotPasswordUrl == null) {
        CoreOptionPane.showMessage(_parent,
                                   _i18N.getString("forgotPasswordUrlEmptyTitle"),
                                   _i18N.getString("forgotPasswordUrlEmptyText"),
                                   JOptionPane.ERROR_MESSAGE);
        return;
      }

      // An HTML editor pane makes the URL clickable. Its text is the localized label, ":<br>", and
      // then an anchor whose href and visible text are both the URL.
      JEditorPane editorPane = new JEditorPane();
      editorPane.setContentType("text/html");

      StringBuffer sb = new StringBuffer();
      sb.append(_i18N.getString("forgotPasswordUrlText"));
      sb.append(":<br>");

      sb.append("<a href=\"");
      sb.append(forgotPasswordUrl);
      sb.append("\">");
      sb.append(forgotPasswordUrl);
      sb.append("</a>");

      editorPane.setText(sb.toString());

      // Swing delivers hyperlink events only when the pane is not editable. Turning off opacity
      // lets it blend into the option pane's background.
      editorPane.setEditable(false);
      editorPane.setOpaque(false);

      editorPane.addHyperlinkListener(new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent e) {
          // Only a click, the ACTIVATED event, opens the link, in the system browser. When Desktop
          // is not supported, nothing happens.
          if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            if (Desktop.isDesktopSupported()) {
              try {
                Desktop.getDesktop().browse(e.getURL().toURI());
              }
              catch (Exception xcp) {
                xcp.printStackTrace();
              }
            }
          }
        }
      });

      // The editor pane is passed as the message component, so the option dialog shows the live
      // link.
      JOptionPane.showMessageDialog(_parent, editorPane,
                                    _i18N.getString("forgotPasswordUrlTitle"),
                                    JOptionPane.PLAIN_MESSAGE);
    }

    private Core _core;
    private core.base.Module _module;
    private CoreDialog _parent;
    private ObjectId _serverId;
    public String forgotPasswordUrl;
  }
  
  /**
   * The form is an inner class so it can reach the outer _i18N and _thisDlg. It collects the name,
   * user id and email used to search for accounts.
   */
  private class EmailPasswordDialog extends CoreDialog {
    public EmailPasswordDialog(AccountManagerInfo defaults, CoreWnd parent) {
      super(parent);
      setModal(true);
      setTitle(_i18N.getString("emailPasswordTitle"));
      getContentPane().setLayout(new GridBagLayout());

      JLabel nameLbl = new JLabel(_i18N.getString("name"));
      JLabel userIdLbl = new JLabel(_i18N.getString("userId"));
      JLabel emailLbl = new JLabel(_i18N.getString("email"));

      _nameFld = new JTextField(defaults._name);
      _userIdFld = new JTextField(defaults._account);
      _emailFld = new JTextField(defaults._email);

      CoreProgressDialog.ExtendedJWrappingLabel messageLbl = new CoreProgressDialog.ExtendedJWrappingLabel();
      messageLbl.setText(_i18N.getString("emailPasswordTxt"));

      JButton okBtn = new JButton(_i18N.getString("ok"));
      JButton cancelBtn = new JButton(_i18N.getString("cancel"));

      okBtn.setDefaultCapable(true);
      getRootPane().setDefaultButton(okBtn);

      okBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          // OK is refused only when all three fields are blank. For example, filling in just the
          // email is enough to close the form with OK.
          if (_nameFld.getText().trim().length() == 0 &&
              _userIdFld.getText().trim().length() == 0 &&
              _emailFld.getText().trim().length() == 0) {
            CoreOptionPane.showMessage(_thisDlg,
                                       _i18N.getString("invalidInputTitle"),
                                       _i18N.getString("acctMgrInfoEmpty"),
                                       JOptionPane.INFORMATION_MESSAGE);
          }
          else {
            // This sets the nested dialog's own _selection, which hides the outer dialog's field
            // of the same name.
            _selection = OK_SELECTED;
            setVisible(false);
          }
        }
      });

      cancelBtn.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          setVisible(false);
        }
      });

      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.WEST;
      gbc.gridwidth = 2;
      gbc.insets = new Insets(13, 13, 0, 13);
      getContentPane().add(messageLbl, gbc);

      // Labels go in column 0 and fields in column 1 on rows 2 to 4, and OK/Cancel goes on row 5.
      gbc.gridy = 2;
      gbc.anchor = GridBagConstraints.EAST;
      gbc.gridwidth = 1;
      gbc.insets = new Insets(10, 13, 0, 0);
      getContentPane().add(nameLbl, gbc);

      gbc.gridy++;
      getContentPane().add(userIdLbl, gbc);

      gbc.gridy++;
      getContentPane().add(emailLbl, gbc);

      gbc.gridy = 2;
      gbc.gridx = 1;
      gbc.anchor = GridBagConstraints.WEST;
      gbc.weightx = 1.0;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.insets = new Insets(10, 10, 0, 13);
      getContentPane().add(_nameFld, gbc);

      gbc.gridy++;
      getContentPane().add(_userIdFld, gbc);

      gbc.gridy++;
      getContentPane().add(_emailFld, gbc);

      JPanel okCancel = new JPanel(new GridBagLayout());
      GridBagConstraints gbc2 = new GridBagConstraints();
      okCancel.add(okBtn, gbc2);
      gbc2.insets = new Insets(0, 10, 0, 0);
      gbc2.gridx = 1;
      okCancel.add(cancelBtn, gbc2);

      gbc.gridy++;
      gbc.gridx = 0;
      gbc.gridwidth = 2;
      gbc.fill = GridBagConstraints.NONE;
      gbc.anchor = GridBagConstraints.SOUTHEAST;
      gbc.insets = new Insets(10, 13, 13, 13);
      getContentPane().add(okCancel, gbc);

      pack();
    }

    /**
     * Get the AccountManagerInfo with which to search for
     * a password to be sent by E-mail.
     * @return
     * An AccountManagerInfo instance.
     */
    public AccountManagerInfo getAccountManagerInfo() {
      // The values are trimmed, so a field left blank comes back as an empty string.
      return new AccountManagerInfo(_nameFld.getText().trim(),
                                    _userIdFld.getText().trim(),
                                    _emailFld.getText().trim());
    }

    /**
     * Show the dialog.
     * <p>
     * The method is blocked until user
     * closes the dialog.
     *
     * @return
     * <p>OK_SELECTED if OK has been selected.
     * <p>CANCEL_SELECTED if cancel has been selected.
     */
    public int showDlg() {
      setVisible(true);
      return _selection;
    }

    private int _selection = CANCEL_SELECTED;
    private JTextField _nameFld;
    private JTextField _userIdFld;
    private JTextField _emailFld;
  }
}
