package nlk.dtclient.gui.windows;

import core.base.Core;
import core.event.MenuItemChosenEvt;
import core.util.CoreOptionPane;
import core.util.I18N;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.base.ResourceLink;
import nlk.base.ResourceReference;
import nlk.dtclient.HumanReadableErrorMessage;
import nlk.dtclient.UserIdPassword;
import nlk.dtclient.gui.DTDropTargetListener;
import nlk.dtclient.gui.components.AttachmentsMenuBar;
import nlk.dtclient.gui.panels.DTPanel;
import nlk.dtclient.gui.panels.SpchkableTextPane;
import nlk.dtservice.DiscussionThread;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.data.user.DTUserAuthenticator;
import nlk.event.spchk.SpchkReqEvt;
import nlk.exception.dt.DTXcp;
import core.base.CoreWnd;
import nlk.util.CMapSettings;
import nlk.util.UserInfo;
import nlk.util.resourceChoosers.ResourceIdentity;

/**
 * Window where a new message, or a reply to the selected one, is written and posted to the
 * discussion thread of a DTPanel. Resources dropped on the text become attachments. The message is
 * posted as the user of the stored credentials, or anonymously when the thread allows it and the
 * user asks for it; after posting, the thread panel fetches the new headers and the window closes.
 */
public class ComposeMessageWnd extends CoreWnd {

    /**
     * Loaded by the first constructor and shared by every compose window.
     */
    protected static I18N _I18N;

    private boolean _initialized = false;

    private JTextField _subject;
    private SpchkableTextPane _text;
    private JCheckBox _anonymous;
    private JPanel _attachmentsPanel;
    private AttachmentsMenuBar _attachmentsBar;
    private JButton _sendButton;
    private JButton _cancelButton;

    private DTWnd _dtWnd;
    private DTPanel _dtPanel;
    private DTMessage _replyTo;
    private DTProperties _properties;
    private core.base.Module _module;

    public ComposeMessageWnd(Core core) {
        super(core);
        if (_I18N == null)
            _I18N = new I18N("nlk.dtclient.encodings.ComposeMessageWnd");
    }

    public static String getStaticWndType() {
        return "ComposeMessageWnd";
    }

    public String getContainerType() {
        return getStaticWndType();
    }

    /** Builds the editing area; the thread and the module come later, with initialize. */
    public synchronized void init(boolean wndVisible) {
        // Builds the layout only once; initialize calls init(false) when the window is not built
        // yet, so the layout is never built twice.
        if (!_initialized) {
            Font font = new Font("Dialog", Font.PLAIN, 12);

            JPanel head = new JPanel(new GridBagLayout());
            JLabel subjectLabel = new JLabel(_I18N.getString("subject"));
            subjectLabel.setFont(font);
            _subject = new JTextField();
            _subject.setFont(font);
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.insets = new Insets(0, 0, 0, 8);
            head.add(subjectLabel, gbc);
            gbc = new GridBagConstraints();
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1;
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            head.add(_subject, gbc);

            _anonymous = new JCheckBox(_I18N.getString("postAnonymously"));
            _anonymous.setFont(font);
            gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            // Column 1 puts the check box under the subject field rather than under the label.
            gbc.gridx = 1;
            gbc.insets = new Insets(4, 0, 0, 0);
            head.add(_anonymous, gbc);

            _text = new SpchkableTextPane();
            _text.setFont(font);
            JScrollPane scroll = new JScrollPane(_text);

            _attachmentsPanel = new JPanel(new BorderLayout(6, 0));
            JLabel attachLabel = new JLabel(_I18N.getString("attachments"));
            attachLabel.setFont(font);
            _attachmentsPanel.add(attachLabel, BorderLayout.WEST);
            // Stays hidden until validateFrame finds at least one attachment.
            _attachmentsPanel.setVisible(false);

            JPanel center = new JPanel(new BorderLayout(0, 6));
            center.add(scroll, BorderLayout.CENTER);
            center.add(_attachmentsPanel, BorderLayout.SOUTH);

            _sendButton = new JButton(_I18N.getString("send"));
            _sendButton.setFont(font);
            _sendButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    send();
                }
            });
            _cancelButton = new JButton(_I18N.getString("cancel"));
            _cancelButton.setFont(font);
            _cancelButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    close();
                }
            });
            JPanel buttons = new JPanel();
            buttons.add(_sendButton);
            buttons.add(_cancelButton);

            getContentPane().setBorder(new EmptyBorder(new Insets(13, 13, 13, 13)));
            getContentPane().setLayout(new BorderLayout(0, 8));
            getContentPane().add(head, BorderLayout.NORTH);
            getContentPane().add(center, BorderLayout.CENTER);
            getContentPane().add(buttons, BorderLayout.SOUTH);

            setSize(520, 420);
            _initialized = true;
            // Called only after the content pane is filled and _initialized is set.
            super.init(wndVisible);
        }
    }

    /**
     * @param dtWnd the thread's window
     * @param dtPanel the thread panel to post to
     * @param replyTo the message answered, or null for a new message
     * @param props the thread's properties (registration required or not)
     * @param alwaysAnonymous the user's preference to post anonymously
     * @param isNew true for a new message, false for a reply
     */
    public void initialize(DTWnd dtWnd, DTPanel dtPanel, DTMessage replyTo, DTProperties props,
                           boolean alwaysAnonymous, boolean isNew) {
        if (!_initialized)
            init(false);
        _dtWnd = dtWnd;
        _dtPanel = dtPanel;
        // The window answers replyTo only when isNew is false; a new message leaves the subject
        // and text empty even if replyTo is given.
        _replyTo = isNew ? null : replyTo;
        _properties = props;
        _module = dtWnd.getModuleRef();

        // Created here rather than in init because it needs the module of the thread's window.
        _attachmentsBar = new AttachmentsMenuBar(_core, _module, getFrame());
        _attachmentsPanel.add(_attachmentsBar, BorderLayout.CENTER);

        // Registration required disables the box and clears it, whatever the user's preference;
        // with no properties, anonymous posting stays allowed.
        boolean registration = props != null && props.isRegistrationRequired();
        _anonymous.setEnabled(!registration);
        _anonymous.setSelected(!registration && alwaysAnonymous);

        if (_replyTo != null) {
            MessageHeader header = _replyTo.getHeader();
            String subject = header.getSubject();
            // Checks the first three characters ignoring case, so "RE: x" keeps its prefix and "x"
            // becomes "Re: x". The subject must not be null.
            if (!subject.regionMatches(true, 0, "Re:", 0, 3))
                subject = "Re: " + subject;
            _subject.setText(subject);
            _text.setText(quote(header, _replyTo.getMessage()));
            // Puts the caret above the quote, on the blank lines left for the answer.
            _text.setCaretPosition(0);
        }

        // The listener is given this window, which supplies the server and folder for dropped
        // resources.
        new DropTarget(_text, new DTDropTargetListener(_core, _module, _text, this));
    }

    /** The answered text with "> " before each line, under a line naming its sender. */
    private String quote(MessageHeader header, String text) {
        StringBuffer sb = new StringBuffer();
        // Two empty lines first, so the answer is written above the quote.
        sb.append("\n\n");
        sb.append(_I18N.getString("wrote", new String[] { header.getSender().toString() }));
        sb.append('\n');
        if (text != null) {
            try {
                BufferedReader reader = new BufferedReader(new StringReader(text));
                // readLine drops "\n", "\r" and "\r\n" alike, so "a\r\nb" is quoted as "> a\n>
                // b\n".
                for (String line = reader.readLine(); line != null; line = reader.readLine())
                    sb.append("> ").append(line).append('\n');
            } catch (IOException xcp) {
                // a StringReader does not fail
            }
        }
        return sb.toString();
    }

    public void showWnd() {
        setVisible(true);
    }

    /** Lays the window out again, after attachments were added. */
    public void validateFrame() {
        _attachmentsPanel.setVisible(_attachmentsBar != null && _attachmentsBar.getMenuCount() > 0);
        getFrame().validate();
        getFrame().repaint();
    }

    /** The server of the thread, where dropped resources are imported. */
    public ObjectId getServerId() {
        ResourceInfo ri = _dtPanel.getResourceInfo();
        return ri == null ? null : ri.getCachedServerId();
    }

    /** The folder of the thread, where dropped resources are imported. */
    public ObjectId getProjectId() {
        ResourceInfo ri = _dtPanel.getResourceInfo();
        return ri == null ? null : ri.getCachedProjectId();
    }

    /** Attaches the resource to the message. */
    public void addResourceIdentity(ResourceIdentity identity) {
        if (identity == null || _attachmentsBar == null)
            return;
        ResourceLink link = identity._link;
        ResourceInfo info = identity._resourceInfo;
        // A resource given without a link is linked by its id in the thread's server and folder.
        if (link == null && info != null) {
            link = new ResourceLink(new ResourceReference(getServerId(), getProjectId(), info.getResourceId()),
                                    info.getResourceName(), info.getResourceDescription(),
                                    info.getResourceName(), info.getResourceMIMETypeRef(), new Vector());
        }
        if (link != null)
            _attachmentsBar.addResourceLink(info == null ? null : info.getResourceMIMETypeRef(), link);
    }

    /** Tools/Spelling: checks the message text. */
    public void hndlSpellCheck(MenuItemChosenEvt evt) throws Exception {
        SpchkReqEvt req = new SpchkReqEvt(_module);
        req._cWnd = this;
        req._spchkable = _text;
        _core.postModuleEvt(req);
    }

    /** Who posts: anonymous, the stored user, or the one the user enters now; null if cancelled. */
    private DTUserAuthenticator getAuthenticator() {
        // An anonymous post carries an empty password, name and e-mail address.
        if (_anonymous.isSelected())
            return new DTUserAuthenticator("anonymous", "", "", "");

        CMapSettings settings = (CMapSettings) _core.getAppSettings();
        UserInfo userInfo = UserInfo.getUserInfo(settings);
        Object obj = settings.get(UserIdPassword.USER_ID_PASSWORD_KEY);
        UserIdPassword uip = (obj instanceof UserIdPassword) ? (UserIdPassword) obj : null;
        // Stored credentials are used only with a non-empty user id and known user info; otherwise
        // the dialog asks.
        if (uip != null && uip.getUserId() != null && uip.getUserId().length() > 0 && userInfo != null)
            return new DTUserAuthenticator(uip.getUserId(), uip.getPassword(), userInfo.getName(), userInfo.getEmail());

        // The dialog offers anonymous posting only when the thread does not require registration;
        // missing properties count as not required.
        boolean allowAnonymous = _properties == null || !_properties.isRegistrationRequired();
        UserInfoDialog dlg = new UserInfoDialog(this, true, _module, settings, allowAnonymous, false);
        dlg.centerOnCoreWnd();
        dlg.setVisible(true);
        // Cancelling the dialog makes send stop without posting.
        if (dlg.getReturnStatus() != UserInfoDialog.RET_OK)
            return null;
        if (dlg.isAnonymous())
            return new DTUserAuthenticator("anonymous", "", "", "");
        return new DTUserAuthenticator(dlg.getUserId(), dlg.getPassword(), dlg.getUserFullName(), dlg.getEmailAddress());
    }

    private void send() {
        // A blank subject is refused before the user is asked who posts.
        final String subject = _subject.getText().trim();
        if (subject.length() == 0) {
            CoreOptionPane.showMessage(this, _I18N.getString("noSubject_title"), _I18N.getString("noSubject"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        final DTUserAuthenticator user = getAuthenticator();
        if (user == null)
            return;
        final String text = _text.getText();
        final String parentId = (_replyTo == null) ? null : _replyTo.getHeader().getMsgId();
        Hashtable attachments = (_attachmentsBar == null) ? null : _attachmentsBar.getAttachments();
        // An empty attachment table is sent as null.
        final Hashtable toSend = (attachments == null || attachments.isEmpty()) ? null : attachments;

        // Prevents a second post while this one runs; failed turns it back on, and success closes
        // the window.
        _sendButton.setEnabled(false);
        // Posting and fetching the headers run off the event thread; all Swing work goes back
        // through invokeLater.
        new Thread("ComposeMessageWnd.post") {
            public void run() {
                try {
                    DiscussionThread dt = _dtPanel.getDT();
                    dt.postMessage(subject, text, toSend, user, parentId);
                    // New headers are fetched before the window closes, so the thread panel
                    // already lists the new message.
                    _dtPanel.getNewMessages(null, true);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            close();
                        }
                    });
                } catch (DTXcp xcp) {
                    failed(HumanReadableErrorMessage.getHumanReadableMessage(xcp));
                } catch (RuntimeException xcp) {
                    xcp.printStackTrace();
                    // String.valueOf shows "null" when the exception has no message.
                    failed(String.valueOf(xcp.getMessage()));
                }
            }
        }.start();
    }

    private void failed(final String reason) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _sendButton.setEnabled(true);
                CoreOptionPane.showMessage(ComposeMessageWnd.this, _I18N.getString("postFailed_title"),
                                           _I18N.getString("postFailed", new String[] { reason }), JOptionPane.WARNING_MESSAGE);
            }
        });
    }

    private void close() {
        try {
            // A failure here is only printed.
            _core.destroyWnd(this);
        } catch (Exception xcp) {
            xcp.printStackTrace();
        }
    }
}
