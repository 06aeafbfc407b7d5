/*
 * Modal-capable dialog that lets the user edit their identity, preferences and login credentials
 * through a UserInfoPanel filled from the application settings. OK validates the panel and writes
 * only the changed user info and credentials back into the same settings object; the dialog stays
 * open if validation fails. Cancel closes without writing anything. Callers read getReturnStatus
 * and the value getters after the dialog closes.
 */
package nlk.dtclient.gui.windows;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.Font;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import nlk.dtclient.DTPreferences;
import nlk.dtclient.UserIdPassword;
import nlk.dtclient.gui.panels.UserInfoPanel;
import nlk.util.CMapSettings;
import nlk.util.UserInfo;

public class UserInfoDialog extends CoreDialog
{

    /** Creates a new instance of UserInfoDialog */

    public UserInfoDialog(CoreWnd parent, boolean isModal, core.base.Module module, 
                          CMapSettings settings, boolean allowAnonymous, 
                          boolean supportNotification)
    {
        super(parent, isModal);

        // The bundle is static and loaded only once, by the first dialog created.
        if (_I18N == null) _I18N = new I18N("nlk.dtclient.encodings.UserInfoDialog");

        setTitle(_I18N.getString("userInfoDialog"));

        // create user info panel and initialize it
        _userInfoPanel = new UserInfoPanel(allowAnonymous, false, new Font("Dialog", Font.PLAIN, 12));

        _settings = settings;

        UserInfo uInfo = UserInfo.getUserInfo(settings);

        // get update preferences
        DTPreferences prefs = (DTPreferences)settings.get("nlk.dtclient.preferences");

        // Cast directly, unlike DTWnd, so a value of another type under this key throws
        // ClassCastException here.
        UserIdPassword uip = (UserIdPassword)settings.get("nlk.dtclient.UserIdPassword");

        // The panel is filled before layout so it shows the stored values when the dialog opens.
        _userInfoPanel.initializeValues(uInfo, prefs, uip);

        // initialize all components

        _userInfoPanel.setBorder(new EmptyBorder(new Insets(13, 13, 0, 13)));

        _okButton = new JButton();
        _cancelButton = new JButton();
        _buttonPanel = new JPanel();

        _okButton.setText(_I18N.getString("ok"));

        _okButton.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(java.awt.event.ActionEvent evt) 
            {
                okButtonActionPerformed(evt);
            }
        });

        _cancelButton.setText(_I18N.getString("cancel"));

        _cancelButton.addActionListener(new java.awt.event.ActionListener() 
        {
            public void actionPerformed(java.awt.event.ActionEvent evt) 
            {
                cancelButtonActionPerformed(evt);
            }
        });

        _buttonPanel.setBorder(new EmptyBorder(new Insets(11, 13, 13, 13)));
        _buttonPanel.add(_okButton);
        _buttonPanel.add(_cancelButton);

        getContentPane().setLayout(new java.awt.BorderLayout());
        getContentPane().add(_buttonPanel, java.awt.BorderLayout.SOUTH);
        getContentPane().add(_userInfoPanel, java.awt.BorderLayout.CENTER);

        pack();
    }

    // process the OK button action
    private void okButtonActionPerformed (java.awt.event.ActionEvent evt) 
    {
        // Closing on OK may be refused if the entered values fail validation.
        doClose(RET_OK);
    }

    // process the CANCEL button action
    private void cancelButtonActionPerformed (java.awt.event.ActionEvent evt) 
    {
        doClose(RET_CANCEL);
    }

    /**
     * On OK, checkValues signals bad input by throwing; the exception message is then used as a
     * bundle key, with "_title" added for the dialog title. For example, a message key "k" shows
     * title "k_title" and text "k", and the dialog stays open. Cancel always closes, and the
     * return status changes only when the dialog actually closes.
     */
    private void doClose(int retStatus)
    {
        boolean doClose = false;

        if (retStatus == RET_OK)
        {
            try
            {
                // validate and update values
                _userInfoPanel.checkValues();

                // if values have changed update user info in settings
                if (_userInfoPanel.hasUserInfoChanged()) 
                UserInfo.setUserInfo(_userInfoPanel.getUserInfo(), _settings);

                // if the user credentials have changed then update in the settings
                if (_userInfoPanel.haveCredentialsChanged())
                {
                    _settings.put("nlk.dtclient.UserIdPassword", _userInfoPanel.getCredentials());
                }

                doClose = true;
            }
            catch (Exception xcp)
            {
                CoreOptionPane.showMessage(this, 
                                       _I18N.getString(xcp.getMessage() + "_title"), 
                                       _I18N.getString(xcp.getMessage()), 
                                       JOptionPane.WARNING_MESSAGE);
            }
        }
        else doClose = true;

        if (doClose)
        {
            // The status is set before hiding, so code that waits on setVisible sees the final
            // value.
            _returnStatus = retStatus;
            setVisible (false);
            dispose();
        }
    }

    // return user info

    public boolean isAnonymous()
    {
        // These read from the panel, which keeps the entered values after dispose, so they work
        // once the dialog is closed.
        return _userInfoPanel.userWantsToBeAnonymous();
    }

    public String getUserId()
    {
        return _userInfoPanel.getUserId();
    }

    public String getUserFullName()
    {
        return _userInfoPanel.getUserFullName();
    }

    public String getPassword()
    {
        return _userInfoPanel.getPassword();
    }

    public String getEmailAddress()
    {
        return _userInfoPanel.getEmailAddress();
    }

    public int getReturnStatus()
    {
        return _returnStatus;
    }

    // constants used to determine if user selected OK or CANCEL
    public static final int RET_OK = 0;
    public static final int RET_CANCEL = 1;

    private UserInfoPanel _userInfoPanel;
    private JPanel _buttonPanel;
    private JButton _okButton;
    private JButton _cancelButton;
    /**
     * Stays RET_CANCEL unless OK passes validation, so a dialog closed any other way reports
     * cancel.
     */
    private int _returnStatus = RET_CANCEL;
    private CMapSettings _settings;

    protected static I18N _I18N;
}
