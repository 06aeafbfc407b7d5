/*
 * Edits one discussion thread's settings in two stacked panels, thread properties above and the
 * user's own e-mail notification below, with OK and Cancel at the bottom. The caller calls init,
 * shows the dialog, and after RET_OK reads getProperties and getEMailNotification. init must run
 * before getProperties, which reads the id and thread notification from the stored _properties. OK
 * closes only when the message expiration fits within the thread expiration.
 */
package nlk.dtclient.gui.windows;

import core.base.CoreDialog;
import core.base.CoreWnd;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import nlk.dtclient.gui.panels.BasicDTInfoPanel;
import nlk.dtclient.gui.panels.EMailNotificationPanel;
import nlk.dtservice.data.dt.DTProperties;

/**
 * Dialog that edits the properties of an open discussion thread (expirations, registration) and the
 * user's own e-mail notification for it. getReturnStatus() is RET_OK (1) after OK.
 */
public class DTPropertiesDialog extends CoreDialog {

    public static final int RET_CANCEL = 0;
    public static final int RET_OK = 1;

    /**
     * Shared by all instances and loaded by the first constructor that finds it null.
     */
    protected static I18N _I18N;

    private final BasicDTInfoPanel _basicPanel;

    private final EMailNotificationPanel _notificationPanel;

    /**
     * Set by init; getProperties copies its id and thread-level e-mail notification, which this
     * dialog never edits.
     */
    private DTProperties _properties;

    /** The user's notification as given to init; -1 when the user is not known. */
    private int _notification = -1;

    /** What the notification panel showed for _notification, to tell whether the user changed it. */
    private int _shownNotification = -1;

    /**
     * Stays RET_CANCEL unless doClose(RET_OK) passes its check.
     */
    private int _returnStatus = RET_CANCEL;

    public DTPropertiesDialog(CoreWnd parent, boolean isModal) {
        super(parent, isModal);
        if (_I18N == null)
            _I18N = new I18N("nlk.dtclient.encodings.DTPropertiesDialog");
        setTitle(_I18N.getString("title"));

        Font font = new Font("Dialog", Font.PLAIN, 12);
        _basicPanel = new BasicDTInfoPanel(font);
        _basicPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(_I18N.getString("threadProperties")),
            new EmptyBorder(new Insets(4, 8, 8, 8))));
        _notificationPanel = new EMailNotificationPanel(font);
        _notificationPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(_I18N.getString("emailNotification")),
            new EmptyBorder(new Insets(0, 8, 8, 8))));

        JButton ok = new JButton(_I18N.getString("ok"));
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doClose(RET_OK);
            }
        });
        JButton cancel = new JButton(_I18N.getString("cancel"));
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doClose(RET_CANCEL);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);
        buttons.add(cancel);

        // The vertical gap of 8 separates the properties panel from the notification panel.
        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.setBorder(new EmptyBorder(new Insets(13, 13, 0, 13)));
        center.add(_basicPanel, BorderLayout.NORTH);
        center.add(_notificationPanel, BorderLayout.CENTER);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter presses OK, so it goes through the same expiration check.
        getRootPane().setDefaultButton(ok);
        pack();
    }

    /**
     * Shows the thread's properties and the user's notification; with a notification of -1 (user
     * unknown) the notification part is disabled.
     */
    public void init(DTProperties props, int notification) {
        _properties = props;
        _basicPanel.setDTExpirationTime(props.getExpiration());
        _basicPanel.setMessageExpirationTime(props.getMessageExpiration());
        _basicPanel.setAskForRegistration(props.isRegistrationRequired());

        _notification = notification;
        // With a negative notification the panel keeps whatever it already showed and is only
        // disabled.
        if (notification >= 0)
            _notificationPanel.setEMailNotification(notification);
        _notificationPanel.setEnabled(notification >= 0);
        // Records what the panel shows right now, set or not, so getEMailNotification can tell a
        // user edit from an untouched panel.
        _shownNotification = _notificationPanel.getEmailNotification();
        // Packs again, since the filled-in panels may need a different size.
        pack();
    }

    /** The properties as edited; id and thread notification are kept. */
    public DTProperties getProperties() {
        // Builds a new object on each call from the panels' current values.
        return new DTProperties(_properties.getId(), _basicPanel.askForRegistration(),
                                _basicPanel.getDTExpirationTime(), _basicPanel.getMessageExpirationTime(),
                                _properties.getEmailNotification());
    }

    /** The user's notification as edited; the value given to init when left alone. */
    public int getEMailNotification() {
        int shown = _notificationPanel.getEmailNotification();
        // Example: after init(props, 2) the panel shows 2; if the user picks 1 this returns 1, and
        // if left alone it returns 2. After init(props, -1) an unchanged panel gives back -1, not
        // the value it happens to show.
        return (shown == _shownNotification) ? _notification : shown;
    }

    public int getReturnStatus() {
        return _returnStatus;
    }

    private void doClose(int status) {
        if (status == RET_OK) {
            int dtExp = _basicPanel.getDTExpirationTime();
            // A thread expiration of 0 or less skips the check. Example: thread 30 and messages 45
            // shows the warning and keeps the dialog open with the status unchanged; messages 0
            // passes.
            if (dtExp > 0 && _basicPanel.getMessageExpirationTime() > dtExp) {
                CoreOptionPane.showMessage(this, _I18N.getString("msgOlderThanDT_title"),
                                           _I18N.getString("msgOlderThanDT"), JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        // Set before hiding, so the caller reads the final status once a modal show returns.
        _returnStatus = status;
        setVisible(false);
        dispose();
    }
}
