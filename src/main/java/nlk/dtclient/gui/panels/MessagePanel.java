package nlk.dtclient.gui.panels;

import core.base.Core;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import nlk.base.MIMEType;
import nlk.base.ResourceGroup;
import nlk.dtclient.gui.components.AttachmentsMenuBar;
import nlk.dtservice.data.message.DTMessage;

/**
 * A panel with two cards one with the message and the information of the
 * message and other with a message. A card layout is used to manage the
 * two cards.
 */
public class MessagePanel extends JPanel {
    /**
     * The constant used to identify the panel with the message and the
     * information of the message.
     */
    private static final String MSG_PANEL = "Msg-Panel";

    /**
     * The constant used to identify the panel with a message.
     */
    private static final String STATUS_MSG = "Status-Msg";

    /**
     * The message currently displayed.
     */
    private DTMessage _msg;

    /**
     * The panel used to display the message.
     */
    private JTextPane _msgPane;

    /**
     * The panel used to display the information of the message.
     */
    private MessageHeaderPanel _msgHdrPanel;

    /**
     * A reference to the core module
     */
    private Core _core;

    /**
     * A reference to the owner module
     */
    private core.base.Module _module;

    /**
     * A label used as a message panel when no message is selected.
     */
    private JLabel _statusMsgLabel;

    /**
     * The layout manager used in this panel.
     */
    private CardLayout _cardLayout;

    /**
     * The component used to handle the internationalization and localization
     * process.
     */
    protected static I18N _I18N;

    /**
     * Constructor: creates a new instance of the
     * <code>MessagePanel</code> and initialize components.
     *
     * @param core the core module reference.
     * @param mod  the module that own this object.
     */
    public MessagePanel(Core core, core.base.Module mod) {
        // The I18N bundle is static, so it is created once and shared by all panels and the inner
        // header panel, which reads it in field initializers.
        if (_I18N == null) {
            _I18N = new I18N("nlk.dtclient.encodings.MessagePanel");
        }

        _core          = core;
        _module        = mod;
        _cardLayout    = new CardLayout();

        this.setLayout(_cardLayout);

        _msgPane = new JTextPane();

        JScrollPane msgScrollPane = new JScrollPane();

        _msgPane.setEditable(false);
        _msgPane.setFont(new Font("Dialog", Font.PLAIN, 12));
        msgScrollPane.setViewportView(_msgPane);
        msgScrollPane.setBorder(null);
        _msgHdrPanel = new MessageHeaderPanel();
        _msgPane.setText("");
        // The text pane and header start disabled and hidden until the first non-null message
        // turns them on.
        _msgPane.setEnabled(false);
        _msgPane.setMargin(new Insets(11, 11, 11, 11));
        _msgHdrPanel.setSubject("");
        _msgHdrPanel.setFrom("");
        _msgHdrPanel.setEnabled(false);
        _msgHdrPanel.setVisible(false);

        // Then we use the border layout manager just to manage the two
        // components above
        JPanel msgPanel = new JPanel();

        msgPanel.setLayout(new java.awt.BorderLayout(0, 0));
        msgPanel.add(msgScrollPane, "Center");
        msgPanel.add(_msgHdrPanel, "North");

        _statusMsgLabel = new JLabel();
        _statusMsgLabel.setHorizontalAlignment(SwingConstants.CENTER);
        _statusMsgLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        _statusMsgLabel.setVerticalTextPosition(SwingConstants.CENTER);

        // The status message is shown in a larger bold font
        Font font = _statusMsgLabel.getFont();
        Font newFont = new Font(font.getName(), Font.BOLD, 20);

        _statusMsgLabel.setFont(newFont);
        _statusMsgLabel.setForeground(Color.gray);

        this.add(msgPanel, MessagePanel.MSG_PANEL);
        this.add(_statusMsgLabel, MessagePanel.STATUS_MSG);
    }

    /**
     * Sets the specified message to the message label.
     *
     * @param msg the message to be displayed.
     */
    public void setMessage(String msg) {
        // Setting the text always flips to the status card, even when a message was shown.
        _statusMsgLabel.setText(msg);
        _cardLayout.show(this, MessagePanel.STATUS_MSG);
    }

    /**
     * Displays the specified message, or a status message if it is
     * <code>null</code>.
     *
     * @param msg the message to be displayed.
     */
    public void setMessage(DTMessage msg) {
        _msg = msg;

        // The attachments bar is cleared before anything else, so a null message or a message
        // without attachments never shows the previous message's attachments.
        _msgHdrPanel.setResourceGroups(null);

        if (_msg != null) {
            // The message card is shown before the fields are filled; a null header or sender
            // would throw here, after the card has already switched.
            _cardLayout.show(this, MessagePanel.MSG_PANEL);
            _msgHdrPanel.setSubject(_msg.getHeader().getSubject());
            _msgHdrPanel.setFrom(_msg.getHeader().getSender().toString());
            _msgHdrPanel.setDate(_msg.getHeader().getReceiveDate());
            // The cast requires getAttachments to return a Hashtable; any other map type fails
            // with ClassCastException.
            _msgHdrPanel.setResourceGroups((Hashtable) (_msg.getAttachments()));
            _msgPane.setText(_msg.getMessage());

            if (!_msgPane.isEnabled()) {
                _msgPane.setEnabled(true);
            }

            if (!_msgHdrPanel.isVisible()) {
                _msgHdrPanel.setVisible(true);
            }

            if (!_msgHdrPanel.isEnabled()) {
                _msgHdrPanel.setEnabled(true);
            }

            // Scrolls back to the top of the text; setText can leave the caret, and so the view,
            // at the end of a long message.
            _msgPane.setCaretPosition(0);
        } else {
            // A null message switches to the status card with a localized "no message selected"
            // text; the stale header fields stay hidden behind it.
            this.setMessage(_I18N.getString("noMessageSelected"));
        }
    }

    /**
     * Gets the message that is displayed in this panel.
     *
     * @return The current message in this panel or <code>null</code> if no
     * message is set.
     */
    public DTMessage getMessage() {
        return _msg;
    }

    /**
     * The panel that is used to display the information of the message. It
     * can contains the subject of the message, who sent the message, when
     * the message was sent, and all attachments related with the message.
     */
    private class MessageHeaderPanel extends JPanel {
        /**
         * The label of the subject.
         */
        private JLabel _subjectLabel = new JLabel(_I18N.getString("subject"));

        /**
         * The label of the who sent the message.
         */
        private JLabel _fromLabel;

        /**
         * The subject of the message.
         */
        private JLabel _subject = new JLabel();

        /**
         * The name of people that sent the message.
         */
        private JLabel _from;

        /**
         * The label of the when the message was sent.
         */
        private JLabel _dateLabel;

        /**
         * The date when the message was sent.
         */
        private JLabel _date;

        /**
         * The panel that holds the attachmentsBar.
         */
        private JPanel _attachmentsPanel;

        /**
         * The menu bar where the attachments are showed.
         */
        private AttachmentsMenuBar _attachmentsBar;

        /**
         * Constructor: creates a new instance of the
         * <code>MessageHeader</code> panel and initialize components.
         */
        public MessageHeaderPanel() {
            // Creates the subject where the subject and subject label are
            _subjectLabel.setHorizontalTextPosition(SwingConstants.LEFT);

            // Both fonts are the same plain font, so labels and values currently look alike;
            // changing bold alone would style only the labels.
            Font original = new Font("Dialog", Font.PLAIN, 12);
            Font bold = original;

            _subjectLabel.setFont(bold);
            _subject.setFont(original);

            JPanel subject = new JPanel();

            subject.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
            subject.add(_subjectLabel);
            subject.add(_subject);

            // Creates the sender panel
            _fromLabel = new JLabel(_I18N.getString("sender"));
            _fromLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            _fromLabel.setFont(bold);
            _from = new JLabel();
            _from.setFont(original);

            JPanel from = new JPanel();

            from.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
            from.add(_fromLabel);
            from.add(_from);

            // Creates the date panel
            _dateLabel = new JLabel(_I18N.getString("date"));
            _dateLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            _dateLabel.setFont(bold);
            _date = new JLabel();
            _date.setFont(original);

            JPanel date = new JPanel();

            date.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
            date.add(_dateLabel);
            date.add(_date);

            /*
             * Now we need to use the grid bag layout to manage the
             * the three panels created above. As result we will have the
             * subject panel in the first line, the from panel in the
             * second line and the date panel in the third line.
             */
            this.setLayout(new java.awt.BorderLayout(0, 0));
            this.setBorder(new CompoundBorder(
                                   new BevelBorder(
                                           BevelBorder.RAISED),
                                   new EmptyBorder(
                                           new Insets(8, 8, 8, 8))));

            JPanel hdrPanel = new JPanel();

            hdrPanel.setLayout(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();

            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(0, 0, 0, 0);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            hdrPanel.add(subject, gbc);
            gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(3, 0, 0, 0);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            hdrPanel.add(from, gbc);
            gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            // The date row is the last one and takes the spare height, which keeps the three rows
            // packed at the top.
            gbc.gridheight = GridBagConstraints.REMAINDER;
            gbc.insets = new Insets(3, 0, 0, 0);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            hdrPanel.add(date, gbc);
            this.add(hdrPanel, BorderLayout.CENTER);

            // The attachments bar is shown in the right side of the
            // information panel.
            _attachmentsBar = new AttachmentsMenuBar(_core, _module, this);
            _attachmentsPanel = new JPanel();
            _attachmentsPanel.setBorder(new EmptyBorder(0, 25, 0, 0));
            _attachmentsPanel.add(_attachmentsBar);
            this.add(_attachmentsPanel, BorderLayout.EAST);
            // Hidden until setResourceGroups finds at least one entry, so an empty bar takes no
            // space on the right.
            _attachmentsPanel.setVisible(false);
        }

        /**
         * Sets the subject of the message.
         *
         * @param subject The subject of the message.
         */
        public void setSubject(String subject) {
            _subject.setText(subject);
        }

        /**
         * Sets the name of the person that sent the message.
         *
         * @param from The name of the person that sent the message
         */
        public void setFrom(String from) {
            _from.setText(from);
        }

        /**
         * Sets the date that the message was sent.
         *
         * @param date The date when the message arrived.
         */
        public void setDate(Date date) {
            // A null date clears the field instead of leaving the previous message's date visible.
            if (date != null) {
                _date.setText(date.toString());
            } else {
                _date.setText("");
            }
        }

        /**
         * Fills the attachments bar with the resource groups of the given
         * hashtable, which may be keyed by <code>String</code> or by
         * <code>MIMEType</code>, and shows the attachments panel only when
         * the bar has entries.
         *
         * @param resGroups The resource group hashtable to be displayed, or
         * <code>null</code> to clear it.
         */
        public void setResourceGroups(Hashtable resGroups) {
            // Entries are removed first, so repeated calls replace the list rather than append to
            // it.
            _attachmentsBar.removeAll();

            if (resGroups != null) {
                Enumeration keys = resGroups.keys();

                while (keys.hasMoreElements()) {
                    Object resGroupKey = keys.nextElement();

                    // Only String and MIMEType keys are shown; keys of any other type are skipped
                    // silently.
                    if (resGroupKey instanceof String) {
                        _attachmentsBar.addResourceGroup((String) resGroupKey,
                                                         (ResourceGroup) resGroups
                                                         .get(resGroupKey));
                    } else if (resGroupKey instanceof MIMEType) {
                        _attachmentsBar.addResourceGroup((MIMEType) resGroupKey,
                                                         (ResourceGroup)
                                                         resGroups.get(
                                                                 resGroupKey));
                    }
                }
            }

            // Visibility follows the menu count, not the size of the hashtable, so entries the bar
            // does not add leave the panel hidden.
            if (_attachmentsBar.getMenuCount() > 0) {
                _attachmentsPanel.setVisible(true);
            } else {
                _attachmentsPanel.setVisible(false);
            }
        }
    }
}
