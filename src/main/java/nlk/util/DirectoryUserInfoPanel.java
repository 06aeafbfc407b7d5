/*
 * Builds a form for a cloud user's name, surname, organization, email and password, and turns what
 * the user typed back into checked values. The constructor lays out labels in column 0, fields in
 * columns 1 and 2, and small help labels in the grid rows just under their fields. Each getter
 * trims its field and throws an Exception whose message comes from the shared I18N bundle when a
 * required value is empty or invalid. The static isEmailValid and checkPasswordValid carry the
 * format rules, so they can also be used without a panel. showPasswordExplain switches the
 * password rows between required wording and optional "new password" wording.
 */
package nlk.util;

import core.util.I18N;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Shows essential properties of a cloud user.
 */

public class DirectoryUserInfoPanel extends JPanel {
    /**
     * Passes null for all three listeners, so the email field is added directly with no buttons.
     */
    public DirectoryUserInfoPanel(String fname, String sname, String org,
	    String email, String password) {
	// Delegates to the seven-argument constructor with no change-email or switch-account buttons.
	this(fname, sname, org, email, password, null, null);
    }

    /**
     * Adds no sign-out button; the change-email and switch-account buttons appear only for
     * non-null listeners.
     */
    public DirectoryUserInfoPanel(String fname, String sname, String org,
	    String email, String password, ActionListener changeEmailListener,
	    ActionListener switchAcctListener) {
	this(fname, sname, org, email, password, changeEmailListener,
		switchAcctListener, null);
    }

    /**
     * @param changeEmailListener
     *                when non-null supplies an action listener for a "Change
     *                Email Address" button
     * @param switchAcctListener
     *                when non-null supplies an action listener for a "Switch
     *                Accounts" button
     */
    public DirectoryUserInfoPanel(String fname, String sname, String org,
	    String email, String password, ActionListener changeEmailListener,
	    ActionListener switchAcctListener, ActionListener signOutListener) {
	// Row numbers are spaced by tens (0, 10, 20, 40, 50, 60) so that help labels can sit in the
	// row just below each field (1, 11, 21, 41). GridBagLayout collapses unused row indexes, so
	// the gaps add no space.
	GridBagLayout gbl = new GridBagLayout();
	GridBagConstraints gbc = new GridBagConstraints();
	setLayout(gbl);

	// Create labels
	_nameLbl = new JLabel(REQUIRED_STR + _i18N.getString("name"));
	_orgLbl = new JLabel(_i18N.getString("organization"));
	_emailLbl = new JLabel(REQUIRED_STR + _i18N.getString("email"));
	String passwordStr = _i18N.getString("password");
	_passwordLbl = new JLabel(REQUIRED_STR + passwordStr);
	_confirmPassLbl = new JLabel(REQUIRED_STR
		+ _i18N.getString("confirmPassword"));
	_requiredLbl = new JLabel(REQUIRED_STR
		+ _i18N.getString("requiredField"));
	_nameInfoLbl = new JLabel(_i18N.getString("firstNameInfo"));
	_surnameInfoLbl = new JLabel(_i18N.getString("lastNameInfo"));
	_orgInfoLbl = new JLabel(_i18N.getString("organizationInfo"));
	_emailInfoLbl = new JLabel(_i18N.getString("emailInfoCloud"));
	_passwordExplainLbl = new JLabel(_i18N.getString("passwordExplainLbl"));
	// Help and explanation labels use a 9-point plain font so they read as notes under the fields.
	_nameInfoLbl.setFont(new Font("Dialog", Font.PLAIN, 9));
	_surnameInfoLbl.setFont(new Font("Dialog", Font.PLAIN, 9));
	_orgInfoLbl.setFont(new Font("Dialog", Font.PLAIN, 9));
	_passwordExplainLbl.setFont(new Font("Dialog", Font.PLAIN, 9));
	_emailInfoLbl.setFont(new Font("Dialog", Font.PLAIN, 9));

	// Stays hidden until showPasswordExplain(true) is called.
	_passwordExplainLbl.setVisible(false);

	// Create fields
	_nameFld = new JTextField(10);
	_surnameFld = new JTextField(10);
	_orgFld = new JTextField(20);
	_emailFld = new JTextField(20);
	_passwordFld = new JPasswordField(20);
	_confirmPassFld = new JPasswordField(20);

	// Fill fields
	_nameFld.setText(fname);
	_surnameFld.setText(sname);
	_orgFld.setText(org);
	_emailFld.setText(email);
	_passwordFld.setText(password);

	// Add fields
	gbc.anchor = GridBagConstraints.EAST;
	gbc.weightx = 0;
	gbc.weighty = 0;
	gbc.fill = GridBagConstraints.NONE;
	gbl.setConstraints(_nameLbl, gbc);
	add(_nameLbl);
	// The top inset is set only after the name label is added, so the first row sits flush and
	// every later label row gets 10 pixels above it.
	gbc.insets = new Insets(10, 0, 0, 0);
	gbc.gridy = 10;
	gbl.setConstraints(_orgLbl, gbc);
	add(_orgLbl);
	gbc.gridy = 20;
	gbl.setConstraints(_emailLbl, gbc);
	add(_emailLbl);
	gbc.gridy = 40;
	add(_passwordLbl, gbc);
	gbc.gridy = 50;
	add(_confirmPassLbl, gbc);

	gbc.anchor = GridBagConstraints.WEST;

	// Fields get a 10-pixel left gap from the label column; the name row keeps a zero top inset to
	// match its label.
	gbc.insets = new Insets(0, 10, 0, 0);
	gbc.gridx = 1;
	gbc.gridy = 0;
	gbl.setConstraints(_nameFld, gbc);
	add(_nameFld);
	// The name field keeps weightx 0 and no fill, so only the surname field and the spanning
	// fields below it stretch when the panel widens.
	gbc.weightx = 1.0;
	gbc.fill = GridBagConstraints.HORIZONTAL;
	gbc.gridx = 2;
	add(_surnameFld, gbc);
	// From here on, fields span columns 1 and 2, so organization, email and the password fields
	// line up under both name fields.
	gbc.gridwidth = 2;
	gbc.gridx = 1;
	gbc.insets = new Insets(10, 10, 0, 0);
	gbc.gridy = 10;
	gbl.setConstraints(_orgFld, gbc);
	add(_orgFld);
	gbc.gridy = 20;
	// With no listeners the email field goes straight into the grid. Otherwise it is wrapped in a
	// sub-panel where it stretches and the buttons follow it at their natural size, each 5 pixels
	// apart.
	if (changeEmailListener == null && switchAcctListener == null
		&& signOutListener == null) {
	    gbl.setConstraints(_emailFld, gbc);
	    add(_emailFld);
	} else {
	    JPanel emailPanel = new JPanel(new GridBagLayout());
	    GridBagConstraints gbc2 = new GridBagConstraints();
	    gbc2.anchor = GridBagConstraints.WEST;
	    gbc2.gridx = 0;
	    gbc2.gridy = 0;
	    gbc2.insets = new Insets(0, 0, 0, 0);
	    gbc2.weightx = 1;
	    gbc2.fill = GridBagConstraints.HORIZONTAL;
	    emailPanel.add(_emailFld, gbc2);
	    gbc2.fill = GridBagConstraints.NONE;
	    gbc2.weightx = 0;
	    gbc2.gridx++;
	    gbc2.insets = new Insets(0, 5, 0, 0);
	    if (changeEmailListener != null) {
		_changeEmailBtn = new JButton(_i18N
			.getString("changeEmailBtn"));
		_changeEmailBtn.addActionListener(changeEmailListener);
		emailPanel.add(_changeEmailBtn, gbc2);
		// The email becomes read-only only when a change-email button exists, so that the button
		// is the way to change it.
		_emailFld.setEditable(false);
		gbc2.gridx++;
	    }
	    if (switchAcctListener != null) {
		JButton switchAcctBtn = new JButton(_i18N
			.getString("switchAcctBtn"));
		switchAcctBtn.addActionListener(switchAcctListener);
		emailPanel.add(switchAcctBtn, gbc2);
		gbc2.gridx++;
	    }
	    if (signOutListener != null) {
		JButton signOutBtn = new JButton(_i18N.getString("signOutBtn"));
		signOutBtn.addActionListener(signOutListener);
		emailPanel.add(signOutBtn, gbc2);
	    }

	    add(emailPanel, gbc);
	}
	gbc.gridy = 40;
	add(_passwordFld, gbc);
	gbc.gridy = 41;
	Insets oldInsets = gbc.insets;
	// A 2-pixel top gap keeps the explanation close under the password field. The 10-pixel gap is
	// restored for the confirm row.
	gbc.insets = new Insets(2, 10, 0, 0);
	add(_passwordExplainLbl, gbc);
	gbc.insets = new Insets(10, 10, 0, 0);
	gbc.gridy = 50;
	add(_confirmPassFld, gbc);

	// Add help labels
	gbc.fill = GridBagConstraints.NONE;
	gbc.gridy = 1;
	gbc.weightx = 0.0;
	gbc.insets = new Insets(1, 10, 0, 0);
	add(_nameInfoLbl, gbc);
	gbc.gridx = 2;
	add(_surnameInfoLbl, gbc);
	gbc.gridx = 1;
	gbc.gridy = 11;
	add(_orgInfoLbl, gbc);
	gbc.gridy = 21;
	add(_emailInfoLbl, gbc);

	gbc.gridy = 60;
	gbc.gridx = 0;
	gbc.insets = new Insets(10, 0, 0, 0);
	add(_requiredLbl, gbc);
    }

    /**
     * A null label restores the default localized email help text.
     */
    public void setEmailInfoLabel(String label) {
	if (label == null) {
	    _emailInfoLbl.setText(_i18N.getString("emailInfoCloud"));
	} else {
	    _emailInfoLbl.setText(label);
	}
    }

    /**
     * When true, the password rows lose the required asterisk and read as an optional new
     * password. When false, the constructor's wording and its hidden default explanation text come
     * back.
     */
    public void showPasswordExplain(boolean displaying) {
	_passwordExplainLbl.setVisible(displaying);
	if (displaying) {
	    _passwordLbl.setText(_i18N.getString("newPasswordOptional"));
	    _confirmPassLbl.setText(_i18N.getString("confirmNewPassword"));
	    _passwordExplainLbl.setText(_i18N
		    .getString("passwordExplainOptional"));
	} else {
	    _passwordLbl.setText(REQUIRED_STR + _i18N.getString("password"));
	    _confirmPassLbl.setText(REQUIRED_STR
		    + _i18N.getString("confirmPassword"));
	    _passwordExplainLbl.setText(_i18N.getString("passwordExplainLbl"));
	}
    }

    public void setFirstName(String name) {
	_nameFld.setText(name);
    }

    /**
     * Text is trimmed first, so input made only of spaces counts as empty and throws the localized
     * first-name message.
     */
    public String getFirstName() throws Exception {
	String name = _nameFld.getText().trim();
	if (name.length() == 0) {
	    throw new Exception(_i18N.getString("firstNameEmptyText"));
	}
	return name;
    }

    public void setLastName(String name) {
	_surnameFld.setText(name);
    }

    public String getLastName() throws Exception {
	String name = _surnameFld.getText().trim();
	if (name.length() == 0) {
	    throw new Exception(_i18N.getString("lastNameEmptyText"));
	}
	return name;
    }

    public void setOrganization(String org) {
	_orgFld.setText(org);
    }

    /**
     * Organization is optional, so an empty string is returned without an error.
     */
    public String getOrganization() {
	return _orgFld.getText().trim();
    }

    public void setEmail(String email) {
	_emailFld.setText(email);
    }

    /**
     * Empty input throws before the format check, so the user sees the more specific message.
     */
    public String getEmail() throws Exception {
	String email = _emailFld.getText().trim();
	if (email.length() == 0) {
	    throw new Exception(_i18N.getString("emailEmptyText"));
	}
	if (!isEmailValid(email)) {
	    throw new Exception(_i18N.getString("emailInvalidText"));
	}
	return email;
    }

    /**
     * Sets the confirm field too, so a later getPassword does not fail on a mismatch.
     */
    public void setPassword(String password) {
	_passwordFld.setText(password);
	_confirmPassFld.setText(password);
    }

    public String getPassword() throws Exception {
	return getPassword(false);
    }

    /**
     * Checks run in order: empty, then format, then match against the trimmed confirm field. With
     * ignoreEmpty true an empty field returns null, and the confirm field is not checked. For
     * example, "secret1" with confirm "secret1 " passes, because both sides are trimmed.
     */
    public String getPassword(boolean ignoreEmpty) throws Exception {
	String password = _passwordFld.getText().trim();
	if (password.length() == 0) {
	    if (ignoreEmpty) {
		return null;
	    }
	    throw new Exception(_i18N.getString("passwordEmptyText"));
	}
	checkPasswordValid(password);
	if (!password.equals(_confirmPassFld.getText().trim())) {
	    throw new Exception(_i18N.getString("passwordMismatchText"));
	}
	return password;
    }

    public static boolean isEmailValid(String email) {
	int atIdx = email.indexOf('@');
	// sanity check
	if ((atIdx <= 0) || (email.lastIndexOf('.') <= atIdx)) {
	    return false;
	} else {
	    return true;
	}
    }

    /**
     * Spaces inside the trimmed text are rejected first. Then the trimmed length must be 6 to 100.
     * For example, "abc de" fails on the space and "abcde" fails on the length of 5.
     */
    public static void checkPasswordValid(String password) throws Exception {
	if (password.trim().indexOf(' ') >= 0) {
	    throw new Exception(_i18N.getString("passwordInvalidText"));
	}
	int len = password.trim().length();
	if ((len >= 6) && (len <= 100)) {
	    return;
	} else {
	    throw new Exception(_i18N.getString("cloudPasswordLengthText"));
	}
    }

    /**
     * Prefixed to the labels of required fields and to the legend label at the bottom.
     */
    public static final String REQUIRED_STR = "*";

    private static I18N _i18N;

    static {
	// Loaded once for the class and shared by every panel. All label text and error messages come
	// from this bundle.
	_i18N = new I18N("nlk.util.encodings.BusinessCardPanel");
    }

    /** Shows the user's name. */
    public JTextField _nameFld;

    /** Shows the user's organization. */
    public JTextField _orgFld;

    /** Shows the user's email address. */
    public JTextField _emailFld;

    /** Shows the user's password. */
    public JTextField _passwordFld;

    /** Shows the user's confirmPassword. */
    public JTextField _confirmPassFld;

    /**
     * Assigned exactly once, in the full constructor.
     */
    public final JTextField _surnameFld;

    public JLabel _nameLbl;

    public JLabel _orgLbl;

    public JLabel _confirmPassLbl;

    public JLabel _orgInfoLbl;

    public JLabel _nameInfoLbl;

    public JLabel _surnameInfoLbl;

    public JLabel _requiredLbl;

    public JLabel _passwordLbl;

    public JLabel _emailLbl;

    public JLabel _emailInfoLbl;

    /**
     * Remains null unless a change-email listener was supplied.
     */
    public JButton _changeEmailBtn;

    private JLabel _passwordExplainLbl;
}
