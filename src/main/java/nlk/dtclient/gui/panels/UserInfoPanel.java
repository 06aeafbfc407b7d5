/*
 * Builds a Swing form for a user's full name, user id, password with confirmation, email and an
 * optional stay-anonymous checkbox, laid out on a GridBagLayout in label/field rows. Callers call
 * initializeValues to fill the fields from stored user info, credentials and preferences; those
 * inputs then serve as the baseline for the change checks. checkValues validates the entries
 * unless the user chose anonymity. getCredentials and getUserInfo read the edited values back out.
 * Ticking the checkbox disables the other inputs through setEnabled, and setEnabledAnonymous lets
 * callers turn the checkbox itself on or off.
 */
package nlk.dtclient.gui.panels;

import core.util.I18N;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.mail.internet.InternetAddress;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import nlk.dtclient.DTPreferences;
import nlk.dtclient.UserIdPassword;
import nlk.util.UserInfo;

public class UserInfoPanel extends JPanel
{
    /**
     * Stays null unless the constructor was given allowAnonymous, so every use of it, and of its
     * label, is guarded by a null check.
     */
    private JCheckBox _keepAnonymous;
    private JLabel _keepAnonymousLabel;
    private JLabel _userIdLabel;
    private JTextField _userId;
    private JLabel _fullNameLabel;
    private JTextField _fullName;
    private JLabel _passwordLabel;
    private JPasswordField _password;
    private JLabel _confirmPasswordLabel;
    private JPasswordField _confirmPassword;
    private boolean _allowAnonymous;
    /**
     * Panel-level enabled flag written by setEnabled and returned by isEnabled, independent of
     * each child component's own state.
     */
    private boolean _isEnabled = true;
    private JLabel _emailLabel;
    private JTextField _email;

    /**
     * Baseline values captured by initializeValues; haveCredentialsChanged, hasUserInfoChanged and
     * getUserInfo compare the fields against them, and null means nothing was supplied.
     */
    private UserInfo _userInfo;
    private DTPreferences _preferences;
    private UserIdPassword _credentials;

    /**
     * Shared by every instance and created lazily by the first constructor call, so all panels
     * read labels from the same bundle.
     */
    protected static I18N _I18N = null;

    /**
     * markRequired prefixes "*" to the user id, password, confirm-password and email labels, but
     * not to the full-name label.
     */
    public UserInfoPanel(boolean allowAnonymous, boolean markRequired,
                         Font font) {
        super();
        if (_I18N == null) {
            _I18N = new I18N("nlk.dtclient.encodings.UserInfoPanel");
        }
        _userIdLabel = new JLabel();
        _userId = new JTextField();
        _fullNameLabel = new JLabel();
        _fullName = new JTextField();
        _passwordLabel = new JLabel();
        _password = new JPasswordField();
        _confirmPasswordLabel = new JLabel();
        _confirmPassword = new JPasswordField();

        // Each row is a right-aligned label with default constraints followed by a field whose
        // gridwidth REMAINDER ends the row, so the components must be added in this top-to-bottom
        // order.
        setBorder(new EmptyBorder(new java.awt.Insets(0,13,0,32)));
        setLayout(new GridBagLayout());

        _fullNameLabel.setText(_I18N.getString("fullName"));
        _fullNameLabel.setFont(font);
        _fullNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(0, 0, 0, 0);
        gbc.anchor = GridBagConstraints.EAST;
        add(_fullNameLabel, gbc);

        _fullName.setColumns(20);
        _fullName.setFont(font);
        gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 8, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        add(_fullName, gbc);

        JLabel fullNameExplanation = new JLabel();
        // Explanation lines use the caller's font two points smaller, for example 12 becomes 10.
        fullNameExplanation.setFont(new Font(font.getName(), font.getStyle(),
                                             font.getSize() - 2));
        fullNameExplanation.setHorizontalAlignment(SwingConstants.LEFT);
        fullNameExplanation.setText(_I18N.getString("fullNameExplanation"));
        gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(2, 8, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        // gridx 1 puts the explanation in the field column under the field, leaving the label
        // column empty on that row.
        gbc.gridx = 1;
        add(fullNameExplanation, gbc);

        String labelText = _I18N.getString("userId");
        if (markRequired) {
            labelText = "*" + labelText;
        }
        _userIdLabel.setText(labelText);
        _userIdLabel.setFont(font);
        _userIdLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        _userIdLabel.setLabelFor(_userId);
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 0, 0, 0);
        gbc.anchor = GridBagConstraints.EAST;
        add(_userIdLabel, gbc);

        _userId.setColumns(10);
        _userId.setFont(font);
        gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(8, 8, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(_userId, gbc);

        JLabel userIdExplanation = new JLabel();
        userIdExplanation.setFont(new Font(font.getName(), font.getStyle(),
                                           font.getSize() - 2));
        userIdExplanation.setHorizontalAlignment(SwingConstants.LEFT);
        userIdExplanation.setText(_I18N.getString("userIdExplanation"));
        gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(2, 8, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.weightx = 1;
        gbc.gridx = 1;
        add(userIdExplanation, gbc);

        labelText = _I18N.getString("password");
        if (markRequired) {
            labelText = "*" + labelText;
        }
        _passwordLabel.setText(labelText);
        _passwordLabel.setFont(font);
        _passwordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 0, 0, 0);
        gbc.anchor = GridBagConstraints.EAST;
        add(_passwordLabel, gbc);

        _password.setColumns(8);
        _password.setFont(font);
        // Both limits come from the echo character's width times 10, so the field's size is tied
        // to ten masked characters rather than to its 8 columns.
        _password.setMaximumSize(calculateMaximumSize(_password,10));
        _password.setMinimumSize(calculateMaximumSize(_password,10));
        gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(8, 8, 0, 0);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(_password, gbc);

        labelText = _I18N.getString("confirmPassword");
        if (markRequired) {
            labelText = "*" + labelText;
        }
        _confirmPasswordLabel.setText(labelText);
        _confirmPasswordLabel.setFont(font);
        _confirmPasswordLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(8, 0, 0, 0);
        gbc.anchor = GridBagConstraints.EAST;
        add(_confirmPasswordLabel, gbc);
        _confirmPassword.setColumns(8);
        _confirmPassword.setFont(font);
        _confirmPassword.setMaximumSize(calculateMaximumSize(_confirmPassword,
                                                             10));
        _confirmPassword.setMinimumSize(calculateMaximumSize(_confirmPassword,
                                                             10));
        gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = new Insets(8, 8, 0, 0);
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        add(_confirmPassword, gbc);


        if (allowAnonymous) {
            _keepAnonymous = new JCheckBox();
            _keepAnonymous.setFont(font);
            _keepAnonymousLabel = new JLabel(_I18N.getString("keepAnonymous"));
            _keepAnonymousLabel.setLabelFor(_keepAnonymous);
            _keepAnonymousLabel.setFont(font);
            // Toggling the checkbox enables or disables the identity fields at once; the checkbox
            // stays usable so the user can untick it.
            _keepAnonymous.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    keepAnonymousActionPerformed(evt);
                }
            });
            gbc = new GridBagConstraints();
            gbc.insets = new Insets(8, 0, 0, 0);
            gbc.anchor = GridBagConstraints.EAST;
            add(_keepAnonymous, gbc);
            gbc = new GridBagConstraints();
            gbc.gridwidth = GridBagConstraints.REMAINDER;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.insets = new Insets(8, 8, 0, 0);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            // weighty 1 lets this row take the spare vertical space when the panel is taller than
            // its contents.
            gbc.weighty = 1;
            gbc.weightx = 1;
            add(_keepAnonymousLabel, gbc);
        }

        _emailLabel = new JLabel();
        _email = new JTextField();

        labelText = _I18N.getString("email");
        if (markRequired) {
            labelText = "*" + labelText;
        }
        _emailLabel.setText(labelText);
        _emailLabel.setFont(font);
        _emailLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        gbc = new GridBagConstraints();
        gbc.insets = new Insets(13, 0, 0, 0);
        gbc.anchor = GridBagConstraints.EAST;
        add(_emailLabel, gbc);
        _email.setFont(font);
        gbc = new GridBagConstraints();
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        // gridheight REMAINDER makes email the last row of the grid.
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(13, 8, 0, 0);
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        add(_email, gbc);
    }

    /**
     * The event is never read, which lets initializeValues call this with null to apply the
     * checkbox state after setting it programmatically.
     */
    private void keepAnonymousActionPerformed(ActionEvent evt) {
        if (_keepAnonymous != null) {
            setEnabled(!_keepAnonymous.isSelected());
        }
    }

    /**
     * The panel's fields are disabled only when the checkbox is both enabled and ticked. For
     * example, enabled=false with the box ticked calls setEnabled(true), and isAnonymous then
     * reports false because the checkbox is disabled.
     */
    public void setEnabledAnonymous(boolean enabled) {
        if (_keepAnonymous != null ) {
            _keepAnonymous.setEnabled(enabled);
            setEnabled(! (enabled && _keepAnonymous.isSelected()));
        }
    }

    /**
     * The given objects are kept as the baseline for later change checks. Without user info, full
     * name and email start empty.
     */
    public void initializeValues(UserInfo userInfo,
                                 DTPreferences preferences,
                                 UserIdPassword credentials) {
        _userInfo = userInfo;
        _preferences = preferences;
        _credentials = credentials;
        String email = null;
        String password = null;
        String fullName = null;
        String userId = null;

        if (_userInfo != null) {
            fullName = _userInfo.getName();
            email = _userInfo.getEmail();
        } else {
            fullName = "";
            email = "";
        }

        if (_credentials != null) {
            userId = _credentials.getUserId();
            password = _credentials.getPassword();
        }

        // If either the userId or the password are null, we will give
        // them the appropriate value below.
        if (userId == null) {
            if (_userInfo != null) {
                userId = _userInfo.getAccount();
            }
            if (userId == null) {
                userId = System.getProperty("user.name");
                if (userId == null) {
                    userId = "";
                }
            }
        }
        if (password == null) {
            if (_userInfo != null) {
                password = _userInfo.getPassword();
            }
            if (password == null) {
                password = "";
            }
        }

        _userId.setText(userId);
        _fullName.setText(fullName);
        _password.setText(password);
        // Both password fields get the same text, so an untouched form passes the confirmation
        // check.
        _confirmPassword.setText(password);
        _email.setText(email);

        // This happens only when preferences were given and the checkbox exists; the stored
        // always-anonymous choice ticks the box, and the follow-up call disables the fields to
        // match.
        if (_preferences != null && _keepAnonymous != null) {
            _keepAnonymous.setSelected(_preferences.isAlwaysAnonymous());
            keepAnonymousActionPerformed(null);
        }
    }

    /**
     * Anonymous only when the checkbox exists, is enabled and is ticked. A disabled ticked box
     * counts as not anonymous, so checkValues then validates every field.
     */
    private boolean isAnonymous() {
        return (_keepAnonymous != null &&
                _keepAnonymous.isEnabled() &&
                _keepAnonymous.isSelected());
    }

    /**
     * Compares element by element and stops at the first mismatch; arrays of different lengths are
     * unequal without looping, and two empty arrays are equal.
     */
    private boolean checkEqual(char[] pass, char[] confirmPass) {
        boolean equal = true;
        if (pass.length == confirmPass.length) {
            int c = 0;
            while (equal && (c < pass.length)) {
                if (pass[c] != confirmPass[c]) {
                    equal = false;
                } else {
                    c++;
                }
            }
        } else {
            equal = false;
        }

        return equal;
    }

    /**
     * Checks run in order and the first failure throws an Exception whose message is a short
     * identifier (noUserId, badUserId, noPassword, noConfirmPassword, noEmail). In anonymous mode
     * nothing is checked and the method returns normally.
     */
    public void checkValues() throws Exception {

        String userId = _userId.getText().trim();
        char []password = _password.getPassword();
        char []cPassword = _confirmPassword.getPassword();

        if (!isAnonymous()) {

            if (userId.equals("")) {
                throw new Exception("noUserId");
            } else {
                // Use InternetAddress again to make sure address is OK.
                try {
                    // The trimmed user id becomes the address and the full name the personal name.
                    // The combined form is turned back into text and parsed again, and any
                    // exception from building or parsing is reported as badUserId.
                    InternetAddress.parse
                        (new InternetAddress(userId,
                                             _fullName.getText()).toString());
                } catch (Exception xcp) {
                    throw new Exception("badUserId");
                }
            }

            // An empty password is rejected before the confirmation is compared, so a blank pair
            // yields noPassword rather than passing as equal.
            if (password.length == 0) {
                throw new Exception("noPassword");
            } else {
                if (!checkEqual(password, cPassword)) {
                    throw new Exception("noConfirmPassword");
                }
            }

            // Email is checked only for being non-blank after trimming; its format is not parsed.
            if (_email.getText().trim().equals("")) {
                throw new Exception("noEmail");
            }

        }
    }

    /**
     * Updates only the input fields and their labels, plus the flag isEnabled reports. The
     * checkbox is not changed here, which keeps it usable while the fields are disabled.
     */
    public void setEnabled(boolean enable) {
        _isEnabled = enable;
        _userId.setEnabled(enable);
        _userIdLabel.setEnabled(enable);
        _fullName.setEnabled(enable);
        _fullNameLabel.setEnabled(enable);
        _password.setEnabled(enable);
        _passwordLabel.setEnabled(enable);
        _confirmPassword.setEnabled(enable);
        _confirmPasswordLabel.setEnabled(enable);
        if (_emailLabel != null) { _emailLabel.setEnabled(enable); }
        if (_email != null) { _email.setEnabled(enable); }
    }

    public boolean isEnabled() {
        return _isEnabled;
    }

    public boolean userWantsToBeAnonymous() {
        return isAnonymous();
    }

    public String getUserId() {
        return _userId.getText();
    }

    public String getUserFullName() {
        return _fullName.getText();
    }

    public String getPassword() {
        return new String(_password.getPassword());
    }

    public String getEmailAddress() {
        return _email.getText();
    }

    /**
     * Height is the font's line height and width is the widest glyph advance times nChars. For
     * example, an advance of 12 with nChars 10 gives width 120.
     */
    private Dimension calculateMaximumSize(JTextField field, int nChars) {
        FontMetrics metrics = field.getFontMetrics(field.getFont());
        Dimension size = new Dimension(0,0);
        size.height = metrics.getHeight();
        size.width = metrics.getMaxAdvance() * nChars;
        return size;
    }

    /**
     * Uses the echo character's width, since a password field shows only that character. For
     * example, an echo width of 7 with 10 characters gives width 70.
     */
    private Dimension calculateMaximumSize(JPasswordField field, int nChars) {
        FontMetrics metrics = field.getFontMetrics(field.getFont());
        char c = field.getEchoChar();
        Dimension size = new Dimension(0,0);
        size.height = metrics.getHeight();
        size.width = metrics.charWidth(c) * nChars;
        return size;
    }

    /**
     * True when no credentials were supplied, or when the stored user id or password is null,
     * which also prints a warning to standard output. Otherwise it compares the untrimmed user id
     * text and the password with the stored pair.
     */
    public boolean haveCredentialsChanged() {
        boolean changed = false;
        if (_credentials == null) {
            changed = true;
        } else {
            if (_credentials.getUserId() == null) {
                changed = true;
                System.out.println("dtclient.gui.UserInfoPanel::"                                    +"haveCredentialsChange: Warning: "                                    +"Didn't expect _credentials.getUserId()"                                    +" to return null.");
            } else {
                if (_credentials.getPassword() == null) {
                    changed = true;
                    System.out.println("dtclient.gui.UserInfoPanel::"                                        +"haveCredentialsChange: Warning: "                                        +"Didn't expect _credentials.getPassword()"                                        +" to return null.");
                } else {
                    if (!_credentials.getUserId().equals(_userId.getText())
                        || (!_credentials.getPassword().equals
                            (new String(_password.getPassword())))) {
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * True when no user info was supplied; otherwise only the full name and email are compared, so
     * editing just the user id or password reports no change here.
     */
    public boolean hasUserInfoChanged() {
        boolean changed = false;
        if (_userInfo == null) {
            changed = true;
        } else {
            if (!_userInfo.getName().equals(_fullName.getText()) ||
                !_userInfo.getEmail().equals(_email.getText())) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Builds a new object from the current field text on every call. The user id is not trimmed,
     * unlike in checkValues.
     */
    public UserIdPassword getCredentials() {
        String userId = _userId.getText();
        String password = new String(_password.getPassword());
        UserIdPassword credentials = new UserIdPassword();
        credentials.setUserId(userId);
        credentials.setPassword(password);
        return credentials;
    }

    /**
     * Returns the stored instance unchanged when name and email match it. Without stored info it
     * builds one with an empty organization and the typed user id and password. With stored info
     * it keeps that info's organization, account and password and takes only name and email from
     * the fields, so edited ids or passwords are read through getCredentials.
     */
    public UserInfo getUserInfo() {
        UserInfo userInfo = null;
        if (hasUserInfoChanged()) {
            String fullName = _fullName.getText();
            String email = _email.getText();
            if (_userInfo == null) {
                userInfo = new UserInfo(fullName,
                                        "",
                                        email,
                                        _userId.getText(),
                                        new String(_password.getPassword()));
            } else {
                userInfo
                    = new UserInfo(fullName,
                                   _userInfo.getOrganization(),
                                   email,
                                   _userInfo.getAccount(),
                                   _userInfo.getPassword());
            }
        } else {
            userInfo = _userInfo;
        }
        return userInfo;
    }
}
