package nlk.dtclient.gui.panels;

import core.util.I18N;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

import nlk.dtservice.data.dt.DTProperties;

/**
 * A panel where the user sets how and when the arrival of a message must
 * be notified by e-mail.
 */
public class EMailNotificationPanel
    extends JPanel {
    /**
     * The component used to handle internationalization and localization
     * process.
     */
    protected static I18N _I18N;

    /**
     * When the notify daily option is selected.
     */
    protected JCheckBox _daily;

    /**
     * When notify per message is selected.
     */
    protected JCheckBox _perMessage;

    /**
     * Constructor: creates an <code>EMailNotificationPanel</code> instance
     * and initialize variables.
     *
     * @param fo The font of this panel.
     */
    public EMailNotificationPanel(Font fo) {
        // The I18N bundle is static and shared, so it is built only by the first instance; later
        // panels reuse it.
        if (_I18N == null) {
            _I18N = new I18N("nlk.dtclient.encodings.EMailNotificationPanel");
        }

        initComponents(fo);
    }

    /**
     * Creates all components of this panel and add them
     *
     * @param font The font used in all components of this panel
     */
    private void initComponents(Font font) {
        GridBagConstraints gridBagConstraints;

        _daily = new JCheckBox();
        _perMessage = new JCheckBox();

        setLayout(new GridBagLayout());

        setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        _daily.setFont(font);
        _daily.setText(_I18N.getString("notifyDaily"));
        _daily.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    _dailyActionPerformed(evt);
                }
            });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(8, 0, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;

        add(_daily, gridBagConstraints);

        _perMessage.setFont(font);
        _perMessage.setText(_I18N.getString("notifyMessage"));
        _perMessage.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    _perMessageActionPerformed(evt);
                }
            });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        // As the last row, this box takes the remaining height and width so both boxes stay pinned
        // to the top-left corner.
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 0, 0, 0);
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;

        add(_perMessage, gridBagConstraints);
    }

    /**
     * When the <code>_perMessage</code> is selected then the
     * <code>_daily</code> is deselected.
     *
     * @param evt Indicates the source of the event.
     */
    private void _perMessageActionPerformed(ActionEvent evt) {
        // Clearing the other box makes the two options behave like radio buttons while still
        // letting the user leave both unchecked, which reads back as 0.
        _daily.setSelected(false);
    }

    /**
     * When the <code>_daily</code> is selected then the
     * <code>_perMessage</code> is deselected.
     *
     * @param evt Indicates the source of the event.
     */
    private void _dailyActionPerformed(ActionEvent evt) {
        // Mirror of the per-message handler: daily and per-message are never both selected after a
        // user click.
        _perMessage.setSelected(false);
    }

    /**
     * Returns the current option selected.
     *
     * @return The current option: 0 for none, 1 per message, 2 daily.
     */
    public int getEmailNotification() {
        int notification = DTProperties.NO_EMAIL_NOTIFICATION;

        // Daily is tested first, so if both boxes were somehow selected the result is 2, not 1.
        if (_daily.isSelected()) {
            notification = DTProperties.PER_DAY_EMAIL_NOTIFICATION;
        } else if (_perMessage.isSelected()) {
            notification = DTProperties.PER_MESSAGE_EMAIL_NOTIFICATION;
        }

        return notification;
    }

    /**
     * JPanel.setEnabled does not cascade to children, so each check box is enabled or disabled
     * explicitly.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _daily.setEnabled(enabled);
        _perMessage.setEnabled(enabled);
    }

    /**
     * Set the notification option.
     *
     * @param val The notification option: 1 per message, 2 daily, any
     * other value for none.
     */
    public void setEMailNotification(int val) {
        // Every branch sets both boxes, so the previous state never leaks through; for example 0,
        // 3 or -1 clears both.
        switch (val) {
        case DTProperties.PER_MESSAGE_EMAIL_NOTIFICATION:
            _daily.setSelected(false);
            _perMessage.setSelected(true);

            break;

        case DTProperties.PER_DAY_EMAIL_NOTIFICATION:
            _daily.setSelected(true);
            _perMessage.setSelected(false);

            break;

        default:
            _daily.setSelected(false);
            _perMessage.setSelected(false);

            break;
        }
    }
}
