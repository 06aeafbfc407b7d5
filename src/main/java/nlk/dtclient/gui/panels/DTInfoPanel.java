/*
 * Builds a form that collects a discussion thread's name, its creator's identity (full name, user
 * id, password with confirmation, e-mail) and an e-mail notification choice, prefilled from stored
 * settings. The constructor lays out every row in one GridBagLayout, reads the stored user info,
 * preferences and credentials from the settings map, and hands them to initializeValues. Callers
 * run checkData to validate, read the values through the getters, then call saveChanges to write
 * back whatever differs from what was loaded. The loaded _userInfo and _credentials serve as the
 * baseline for change detection. The keep-anonymous checkbox and the registration option of the
 * basic panel both decide, through setEnabled, whether the identity fields can be edited.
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

import nlk.dtclient.DTPreferences;
import nlk.dtclient.UserIdPassword;
import nlk.dtservice.data.dt.DTProperties;
import nlk.util.CMapSettings;
import nlk.util.UserInfo;
import nlk.util.resourceChoosers.EditLinkDialog;

//**************************************************
// User identification and authorization panel
//**************************************************
public class DTInfoPanel extends JPanel {

	/**
	 * Static and created by the first constructor call, so every later panel reuses the same
	 * resource bundle.
	 */
	protected static I18N _I18N;
	
	// For remembering basic info
	protected BasicDTInfoPanel _basicInfoPanel;
	
	protected JLabel _dtNameLabel;
	protected JTextField _dtName;
	protected JLabel _dtNameFieldExplanation;

	// For EMail notification
	protected EMailNotificationPanel _emailNotificationPanel;

    //**************************************************
    // User identification and authorization panel
    //**************************************************
	public DTInfoPanel(CMapSettings settings, Font font) {
		// Instance field initializers such as markRequired, allowAnonymous and _isEnabled run
		// right after super() returns and before the next statement, so they already hold true
		// when the layout code below reads them.
		super();
		
		if (_I18N == null) {
	    	_I18N = new I18N("nlk.dtclient.encodings.DTInfoPanel");
		}

		// Must be non-null: the end of the constructor reads stored data from it, and saveChanges
		// writes back into it.
		_settings = settings;
		
        setLayout(new GridBagLayout());
        
        _dtNameLabel = new JLabel();
        _dtNameLabel.setFont(font);
        _dtNameLabel.setText(_I18N.getString("title"));
        _dtNameLabel.setHorizontalAlignment(JLabel.RIGHT);
        
        _dtName = new JTextField();
        _dtName.setFont(font);
        _dtNameFieldExplanation = new JLabel();
        // Explanation labels use the caller's font shrunk by two points; a 12-point font gives
        // 10-point hints.
        _dtNameFieldExplanation.setFont(new Font(font.getName(), font.getStyle(), font.getSize()-2));
        _dtNameFieldExplanation.setText(_I18N.getString("nameExplanation"));
        _basicInfoPanel = new BasicDTInfoPanel(font);
		// Each time the registration option changes, the panel re-evaluates whether the
		// keep-anonymous checkbox may be used.
		_basicInfoPanel.addAskForRegistrationListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				askForRegistrationSelected();
			}
		});
		
		// Layout Components of panel
		GridBagConstraints gbc1 = new GridBagConstraints();
		// Every row follows one pattern: a label in column 0 anchored east, then a component whose
		// gridwidth is REMAINDER, which ends the row.
		gbc1.insets = new Insets(0,0,0,0);
		gbc1.anchor = GridBagConstraints.EAST;
		add(_dtNameLabel, gbc1);
		gbc1 = new GridBagConstraints();
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gbc1.insets = new Insets(0,14,0,0);
		gbc1.anchor = GridBagConstraints.WEST;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.weightx = 1;
		add(_dtName, gbc1);
		gbc1 = new GridBagConstraints();
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gbc1.insets = new Insets(2,14,0,0);
		gbc1.anchor = GridBagConstraints.WEST;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.weightx = 1;
		// gridx 1 places the hint under the field column and leaves column 0 of that row empty.
		gbc1.gridx = 1;
		add(_dtNameFieldExplanation, gbc1);
		gbc1 = new GridBagConstraints();
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gbc1.insets = new Insets(5,10,0,0);
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.weightx = 1;
		// Nonzero weighty lets the basic info panel take a share of any extra vertical space.
		gbc1.weighty = 1;
		gbc1.gridx = 1;
		gbc1.gridy = GridBagConstraints.RELATIVE;
		add(_basicInfoPanel, gbc1);



		//**************************************************
		// User ID Panel components 
		//**************************************************
        _userIdLabel = new JLabel();
        _userId = new JTextField();
        _fullNameLabel = new JLabel();
        _fullName = new JTextField();
        _passwordLabel = new JLabel();
        _password = new JPasswordField();
        _confirmPasswordLabel = new JLabel();
        _confirmPassword = new JPasswordField();

		//**************************************************
		// User ID Panel components 
		//**************************************************
		_fullNameLabel.setText(_I18N.getString("fullName"));
		_fullNameLabel.setFont(font);
		_fullNameLabel.setHorizontalAlignment(JLabel.RIGHT);
		gbc1 = new GridBagConstraints();
		gbc1.insets = new Insets(13,0,0,0); // top, left, bottom, right
		gbc1.anchor = GridBagConstraints.EAST;
		add(_fullNameLabel, gbc1);
		_fullName.setColumns(20);
		_fullName.setFont(font);
		gbc1 = new GridBagConstraints();
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.insets = new Insets(13,14,0,0); // top, left, bottom, right
		gbc1.anchor = GridBagConstraints.WEST;
		gbc1.weightx = 1;
		add(_fullName, gbc1);

        JLabel fullNameExplanation = new JLabel();
        fullNameExplanation.setFont(new Font(font.getName(), font.getStyle(), font.getSize()-2));
	    fullNameExplanation.setHorizontalAlignment(JLabel.LEFT);
        fullNameExplanation.setText(_I18N.getString("fullNameExplanation"));
	    gbc1 = new GridBagConstraints();
	    gbc1.gridwidth = GridBagConstraints.REMAINDER;
	    gbc1.fill = GridBagConstraints.HORIZONTAL;
	    gbc1.insets = new Insets(2,14,0,0); // top, left, bottom, right
	    gbc1.anchor = GridBagConstraints.WEST;
	    gbc1.weightx = 1;
	    gbc1.gridx = 1;
	    add(fullNameExplanation, gbc1);

		String labelText = _I18N.getString("userId");
		// markRequired is initialized true and never reassigned here, so required labels get a
		// leading asterisk: a bundle text X is shown as "*X".
		if (markRequired)
		    labelText = "*" + labelText;
		_userIdLabel.setText(labelText);
		_userIdLabel.setFont(font);
		_userIdLabel.setHorizontalAlignment(JLabel.RIGHT);
		// Linking the label to the field lets the label's mnemonic, if the bundle text defines
		// one, move focus to the user id field.
		_userIdLabel.setLabelFor(_userId);
		gbc1 = new GridBagConstraints();
		gbc1.insets = new Insets(7,0,0,0); // top, left, bottom, right
		gbc1.anchor = GridBagConstraints.EAST;
		add(_userIdLabel, gbc1);
		_userId.setColumns(10);
		_userId.setFont(font);
		gbc1 = new GridBagConstraints();
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		// The right inset of 69 pixels keeps the user id field narrower than the full name and
		// e-mail fields, which span the whole column.
		gbc1.insets = new Insets(7,14,0,69); // top, left, bottom, right
		gbc1.anchor = GridBagConstraints.WEST;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.weightx = 1;
		add(_userId, gbc1);

        JLabel userIdExplanation = new JLabel();
        userIdExplanation.setFont(new Font(font.getName(), font.getStyle(), font.getSize()-2));
	    userIdExplanation.setHorizontalAlignment(JLabel.LEFT);
        userIdExplanation.setText(_I18N.getString("userIdExplanation"));
	    gbc1 = new GridBagConstraints();
	    gbc1.gridwidth = GridBagConstraints.REMAINDER;
	    gbc1.fill = GridBagConstraints.HORIZONTAL;
	    gbc1.insets = new Insets(2,14,0,0); // top, left, bottom, right
	    gbc1.anchor = GridBagConstraints.WEST;
	    gbc1.weightx = 1;
	    gbc1.gridx = 1;
	    add(userIdExplanation, gbc1);
		
		labelText = _I18N.getString("password");
		if (markRequired)
		    labelText = "*" + labelText;
		_passwordLabel.setText(labelText);
		_passwordLabel.setFont(font);
		_passwordLabel.setHorizontalAlignment(JLabel.RIGHT);
		gbc1 = new GridBagConstraints();
		gbc1.insets = new Insets(7,0,0,0);
		gbc1.anchor = GridBagConstraints.EAST;
		add(_passwordLabel, gbc1);
		_password.setColumns(8);
		_password.setFont(font);
		// set max size
		_password.setMaximumSize(calculateMaximumSize(_password, 10));
		_password.setMinimumSize(calculateMaximumSize(_password, 10));
		gbc1 = new GridBagConstraints();
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gbc1.insets = new Insets(7,14,0,69);
		gbc1.anchor = GridBagConstraints.WEST;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.weightx = 1;
		add(_password, gbc1);

		labelText = _I18N.getString("confirmPassword");
		if (markRequired)
		    labelText = "*" + labelText;
		_confirmPasswordLabel.setText(labelText);
		_confirmPasswordLabel.setFont(font);
		_confirmPasswordLabel.setHorizontalAlignment(JLabel.RIGHT);
		gbc1 = new GridBagConstraints();
		gbc1.insets = new Insets(5,0,0,0);
		gbc1.anchor = GridBagConstraints.EAST;
		add(_confirmPasswordLabel, gbc1);
		_confirmPassword.setColumns(8);
		_confirmPassword.setFont(font);
		// set max size
		_confirmPassword.setMaximumSize(calculateMaximumSize(_confirmPassword, 10));
		_confirmPassword.setMinimumSize(calculateMaximumSize(_confirmPassword, 10));
		gbc1 = new GridBagConstraints();
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gbc1.insets = new Insets(5,14,0,69);
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.weightx = 1;
		add(_confirmPassword, gbc1);

		// allowAnonymous is initialized true and never reassigned in this class, so the checkbox
		// is always built; other methods still check _keepAnonymous for null in case it is not.
		if (allowAnonymous) {
		    _keepAnonymous = new JCheckBox();
		    _keepAnonymous.setFont(font);
		    _keepAnonymousLabel = new JLabel(_I18N.getString("keepAnonymous"));
		    _keepAnonymousLabel.setLabelFor(_keepAnonymous);
		    _keepAnonymousLabel.setFont(font);
		    _keepAnonymous.addActionListener(new ActionListener() {
			    public void actionPerformed(ActionEvent evt) {keepAnonymousActionPerformed(evt);}});
		    gbc1 = new GridBagConstraints();
		    gbc1.insets = new Insets(5,0,0,0);
		    gbc1.anchor = GridBagConstraints.EAST;
		    add(_keepAnonymous, gbc1);
		    gbc1 = new GridBagConstraints();
		    gbc1.gridwidth = GridBagConstraints.REMAINDER;
		    gbc1.fill = GridBagConstraints.HORIZONTAL;
		    gbc1.insets = new Insets(5,14,0,0);
		    gbc1.anchor = GridBagConstraints.WEST;
		    gbc1.weighty = 1;
		    gbc1.weightx = 1;
		    // The checkbox goes in column 0 and its text label in column 1, the reverse of the
		    // other rows, where the label sits on the left.
		    add(_keepAnonymousLabel, gbc1);
        }

		//**************************************************
		// e-mail panel 
		//**************************************************
	    _emailLabel = new JLabel();
	    _email = new JTextField();
	    labelText = _I18N.getString("email");
	    if (markRequired)
		labelText = "*" + labelText;
	    _emailLabel.setText(labelText);
	    _emailLabel.setFont(font);
	    _emailLabel.setHorizontalAlignment(JLabel.RIGHT);
	    gbc1 = new GridBagConstraints();
	    gbc1.insets = new Insets(13,0,0,0);
	    gbc1.anchor = GridBagConstraints.EAST;
	    add(_emailLabel, gbc1);
	    _email.setFont(font);
	    gbc1 = new GridBagConstraints();
	    gbc1.gridwidth = GridBagConstraints.REMAINDER;
	    gbc1.fill = GridBagConstraints.HORIZONTAL;
	    gbc1.insets = new Insets(13,14,0,0);
            gbc1.weightx = 1;
	    gbc1.anchor = GridBagConstraints.NORTHWEST;
	    add(_email, gbc1);


		//**************************************************
		// E-Mail Notification Panel 
		//**************************************************
		_daily = new JCheckBox();
		_perMessage = new JCheckBox();
		_daily.setFont(font);
		_daily.setText(_I18N.getString("notifyDaily"));
		// The daily and per-message listeners each clear the other box, so a user can tick at most
		// one.
		_daily.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				_dailyActionPerformed(evt);
			}
		});
		gbc1 = new GridBagConstraints();
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.insets = new Insets(5,10,0,0);
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.gridx = 1;
		add(_daily, gbc1);
		_perMessage.setFont(font);
		_perMessage.setText(_I18N.getString("notifyMessage"));
		_perMessage.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				_perMessageActionPerformed(evt);
			}
		});
		gbc1 = new GridBagConstraints();
		gbc1.gridwidth = GridBagConstraints.REMAINDER;
		// gridheight REMAINDER and weighty 1 make this last row absorb leftover vertical space,
		// which keeps the rows above packed toward the top.
		gbc1.gridheight = GridBagConstraints.REMAINDER;
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.insets = new Insets(2,10,0,0);
		gbc1.anchor = GridBagConstraints.NORTHWEST;
		gbc1.weightx = 1;
		gbc1.weighty = 1;
		gbc1.gridx = 1;
		add(_perMessage, gbc1);
		
			// Get stored settings data
		UserInfo userInfo = UserInfo.getUserInfo(_settings);
		DTPreferences preferences = 
			(DTPreferences)_settings.get("nlk.dtclient.preferences");
		UserIdPassword credentials = 
			(UserIdPassword)_settings.get("nlk.dtclient.UserIdPassword");
		
			// Initialize fields of panel based on stored settings data
		initializeValues(userInfo, preferences, credentials);
	
	}

	// accessing methods
	public void checkData() throws Exception {
		// Throws Exception with a bundle-style key as its message, checked in order. An empty
		// trimmed name gives nameMissing, an invalid name gives nameInvalid, an expiration
		// conflict gives msgOlderThanDT, then the identity checks of checkValues run.
		String name = _dtName.getText().trim();
		if (name.equals("")) throw new Exception("nameMissing");
		if (!EditLinkDialog.isResourceNameValid(name))
			throw new Exception("nameInvalid");
		// A thread expiration of 0 or less skips the check. With a thread expiration of 30 and a
		// message expiration of 40, messages would outlive the thread, so msgOlderThanDT is
		// thrown; with 40 and 30 it passes.
		if (_basicInfoPanel.getDTExpirationTime() > 0 &&
			_basicInfoPanel.getMessageExpirationTime() > _basicInfoPanel.getDTExpirationTime())
			throw new Exception("msgOlderThanDT");
		checkValues();
	}

	public void askForRegistrationSelected() {
		// When registration is requested, the anonymous option is disabled, which makes
		// isAnonymous false and forces the identity fields to be filled.
		setEnabledAnonymous(!_basicInfoPanel.askForRegistration());
	}
	
	public String getDiscussionThreadName() {
		return _dtName.getText().trim();
	}
	
	public int getDTExpiration() {
		return _basicInfoPanel.getDTExpirationTime();
	}
	
	public int getMessageExpiration() {
		return _basicInfoPanel.getMessageExpirationTime();
	}
	
	public boolean askForUserRegistration() {
		return _basicInfoPanel.askForRegistration();
	}
	
	public boolean isUserAnonymous() {
		return userWantsToBeAnonymous();
	}
	
	public String getFullName() {
		return getUserFullName();
	}
	
	public String getEmail() {
		return getEmailAddress();
	}
	
	public void saveChanges() {
		// Remember new user info if it changed
		if (hasUserInfoChanged())
			UserInfo.setUserInfo(getUserInfo(), _settings);
		
		// Remember new credentials if they changed
		if (haveCredentialsChanged())
			_settings.put("nlk.dtclient.UserIdPassword", getCredentials());

	}

	//**************************************************
	// User ID Panel accessing methods 
	//**************************************************
	private void keepAnonymousActionPerformed(ActionEvent evt) {
		// The event is unused, so initializeValues can call this with null. A ticked checkbox
		// disables the identity and notification fields.
		if (_keepAnonymous != null)
			setEnabled(!_keepAnonymous.isSelected());
	}
	
	public void setEnabledAnonymous(boolean enabled) {
		if (_keepAnonymous != null) {
		    _keepAnonymous.setEnabled(enabled);
		    _keepAnonymousLabel.setEnabled(enabled);
        
            // With enabled false the identity fields are always enabled. With enabled true they
            // are enabled only when keep-anonymous is unticked.
            setEnabled(!enabled || !_keepAnonymous.isSelected());
        }
	}
	
	/**
	 * Stores the given objects as the baseline for haveCredentialsChanged, hasUserInfoChanged and
	 * getUserInfo, then fills the fields. Any argument may be null.
	 */
	public void initializeValues(UserInfo userInfo, 
		DTPreferences preferences, UserIdPassword credentials) {
		
		// Remember stored data just retrieved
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
		}
		else {
			fullName = "";
			email = "";
		}

		if (_credentials != null) {
			userId = _credentials.getUserId();
			password = _credentials.getPassword();
		}

		// The user id falls back in turn to the stored credentials, the account in the user info,
		// the JVM's user.name property, and finally an empty string.
		if (userId == null) {
			if (_userInfo != null)
				userId = _userInfo.getAccount();
			if(userId == null) {
				userId = System.getProperty("user.name");
				if (userId == null)
					userId = "";
			}
		}
		
		// The password falls back the same way: stored credentials, then the user info password,
		// then empty.
		if (password == null) {
			if (_userInfo != null)
				password = _userInfo.getPassword();
			if (password == null)
				password = "";
		}

		_userId.setText(userId);
		_fullName.setText(fullName);
		_password.setText(password);
		// The confirmation field gets the same password, so a loaded password passes the match
		// check in checkValues without being retyped.
		_confirmPassword.setText(password);
		_email.setText(email);
		
		// This only applies when preferences exist. The stored always-anonymous choice is
		// restored, and the field enabling is synced to it, because setSelected alone fires no
		// action event.
		if (_preferences != null && _keepAnonymous != null) {
			_keepAnonymous.setSelected(_preferences.isAlwaysAnonymous());
			keepAnonymousActionPerformed(null);
		}
	}

	/**
	 * A selected but disabled checkbox does not count, so once registration is requested, an
	 * earlier anonymous choice is ignored.
	 */
	private boolean isAnonymous() {
		return _keepAnonymous != null &&
			_keepAnonymous.isEnabled() && _keepAnonymous.isSelected();
	}

	/**
	 * Arrays of different length are unequal at once; otherwise characters are compared until the
	 * first mismatch. Example: "abc" against "abd" stops at index 2 and returns false. Two empty
	 * arrays are equal.
	 */
	private boolean checkEqual(char[] pass, char[] confirmPass)	{
		boolean equal = true;

		if (pass.length == confirmPass.length) {
			int c=0;
			while (equal && (c<pass.length)) {
				if (pass[c] != confirmPass[c])
					equal = false;
				else
					c++;
			}
        }
		else equal = false;
        return equal;
	}

	public void checkValues() throws Exception {
		String userId = _userId.getText().trim();
		char[] password = _password.getPassword();
        char[] cPassword = _confirmPassword.getPassword();
		
		// An anonymous user skips every identity check.
		if (!isAnonymous()) {
		    if (userId.equals("")) throw new Exception("noUserId");

		    // Check it's a valid internet address
		    try {
			// The user id must form a valid internet address, with the full name used as the
			// personal part. Any exception from building or parsing it, including an encoding
			// failure of the name, is reported as badUserId.
			InternetAddress.parse(new InternetAddress(userId, _fullName.getText()).toString());
		    }
		    catch(Exception xcp) {
			throw new Exception("badUserId");
		    }
			// Checks run in order, so an empty password reports noPassword before any mismatch is
			// checked.
			if (password.length == 0) throw new Exception("noPassword");
	
	        if(!checkEqual(password, cPassword)) throw new Exception ("noConfirmPassword");

		    // Only emptiness of the e-mail field is checked here; its format is not parsed.
		    if (_email.getText().trim().equals("")) throw new Exception("noEmail");
		}
	}
	
	/**
	 * Overrides the component's setEnabled without calling super. The panel's own state, the
	 * thread name field and the basic info panel are left as they are, and isEnabled reports only
	 * the stored flag.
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
		_daily.setEnabled(enable);
		_perMessage.setEnabled(enable);
		
		if (_emailLabel != null)
		    _emailLabel.setEnabled(enable);
		if (_email != null)
		    _email.setEnabled(enable);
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
	 *	Calculates the maximum number of pixels (using the given text 
	 *		field's GUI preferences) to display nChars number of characters
	 *		in that field.
	 */
	private Dimension calculateMaximumSize(JTextField field, int nChars)
	{
		// The width uses the font's largest advance, the widest glyph, times nChars; the height is
		// one line of text.
		FontMetrics metrics = field.getFontMetrics(field.getFont());
		Dimension size = new Dimension(0,0);
		size.height = metrics.getHeight();
		size.width = metrics.getMaxAdvance()*nChars;

		return size;
	}
		
	/**
	 * Calls that pass a JPasswordField resolve to this overload, since it is the more specific
	 * one. Width is the echo character's width times nChars; an echo char 7 pixels wide with
	 * nChars 10 gives 70 pixels.
	 */
	private Dimension calculateMaximumSize(JPasswordField field, int nChars)
	{
		FontMetrics metrics = field.getFontMetrics(field.getFont());
		char c = field.getEchoChar();
		Dimension size = new Dimension(0,0);

		size.height = metrics.getHeight();
		size.width = metrics.charWidth(c)*nChars;

		return size;
	}

	/**
	 * True when there are no stored credentials, when either stored part is null (a warning is
	 * also printed), or when the untrimmed field texts differ from the stored user id or password.
	 */
	public boolean haveCredentialsChanged() {
		boolean changed = false;
		
		// Is it the first time the user data is being entered?
		if (_credentials == null)
			changed = true;

		// Any change at all?
		else {
			// watch for null account or password
		    if(_credentials.getUserId() == null) {
			changed = true;
			System.out.println("dtclient.gui.UserInfoPanel::haveCredentialsChange: Warning: Didn't expect _credentials.getUserId() to return null.");
		    }
		    else if (_credentials.getPassword() == null) {
			changed = true;
			System.out.println("dtclient.gui.UserInfoPanel::haveCredentialsChange: Warning: Didn't expect _credentials.getPassword() to return null.");
		    }

			// Is this a different user?
		    else if(!_credentials.getUserId().equals(_userId.getText()) ||
			!_credentials.getPassword().equals(new String(_password.getPassword())))
				changed = true;
		}

		return changed;
	}

	/**
	 * True when nothing was stored, or when the full name or e-mail text differs from the stored
	 * values. User id and password changes are left to haveCredentialsChanged.
	 */
	public boolean hasUserInfoChanged() {
		boolean changed = false;
		
		if (_userInfo == null) changed = true;
		// Is this different user info from what is already stored?
		else if (!_userInfo.getName().equals(_fullName.getText()) ||
				!_userInfo.getEmail().equals(_email.getText())) {
			changed = true;
		}
		return changed;
	}
	
	public UserIdPassword getCredentials() {
		String userId = _userId.getText();
		String password = new String(_password.getPassword());
		
		UserIdPassword credentials = new UserIdPassword();
		credentials.setUserId(userId);
		credentials.setPassword(password);
		
		return credentials;
	}
	
	/**
	 * Never returns null, because a null baseline counts as changed. For existing stored info,
	 * only the name and e-mail are replaced, while the organization, account and password are kept
	 * from the stored copy. When nothing changed, the stored object itself is returned.
	 */
	public UserInfo getUserInfo() {
		UserInfo userInfo = null;
		
		if (hasUserInfoChanged()) {
			String fullName = _fullName.getText();
			String email = _email.getText();

			// If there is no stored user info yet, use the entered e-mail address,
			// take the account from the user id entered in this panel and
			// also store the entered password.

			if (_userInfo == null) {
				// First-time info gets an empty organization, and takes its account and password
				// from the fields of this panel.
				userInfo = new UserInfo(fullName,
				"", email, _userId.getText(), new String(_password.getPassword()));
			}
			else userInfo = new UserInfo(fullName,
				_userInfo.getOrganization(), email, _userInfo.getAccount(), _userInfo.getPassword());
		}
		else userInfo = _userInfo;
		
		return userInfo;
	}
	
    private void _perMessageActionPerformed(ActionEvent evt)
    {
    	_daily.setSelected(false);
    }
    
    private void _dailyActionPerformed(ActionEvent evt)
    {
    	_perMessage.setSelected(false);
    }
    
    // 0 = no notification, 1 = per message, 2 = daily
    public int getEmailNotification()
    {
    	// Daily is checked first, so it wins should both boxes ever be ticked at once.
    	int notification = DTProperties.NO_EMAIL_NOTIFICATION;
    	if (_daily.isSelected())
    		notification = DTProperties.PER_DAY_EMAIL_NOTIFICATION;
    	else if (_perMessage.isSelected())
    		notification = DTProperties.PER_MESSAGE_EMAIL_NOTIFICATION;
    	return notification;
    }
    
    public void setEMailNotification(int notification)
    {
    	// setSelected fires no action event, so both boxes are set explicitly here rather than
    	// relying on the mutual-exclusion listeners. An unrecognized value clears both boxes.
    	switch (notification)
    	{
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
    	}
    }
    
	//Variables for User ID Panel
	private boolean allowAnonymous = true;
	/**
	 * Holds the enabled state reported by the overridden isEnabled, since setEnabled does not pass
	 * it on to the superclass.
	 */
	private boolean _isEnabled = true;
	
	private boolean markRequired = true;
	private JLabel _emailLabel;
	private JTextField _email;
	
	/**
	 * The baseline set by initializeValues. saveChanges does not replace these, so repeated saves
	 * still compare against the values first loaded.
	 */
	private UserInfo _userInfo;
	private DTPreferences _preferences;
	private UserIdPassword _credentials;

	private javax.swing.JCheckBox _keepAnonymous;
    private javax.swing.JLabel _keepAnonymousLabel;
    
	// For new/edit th. info panel
	private javax.swing.JLabel _userIdLabel;
	private javax.swing.JTextField _userId;
	private javax.swing.JLabel _fullNameLabel;
	private javax.swing.JTextField _fullName;
	private javax.swing.JLabel _passwordLabel;
	private javax.swing.JPasswordField _password;
	private javax.swing.JLabel _confirmPasswordLabel;
	private javax.swing.JPasswordField _confirmPassword;
	
	// For Email notification panel
	protected JCheckBox _daily;
	/**
	 * The two notification checkboxes are kept mutually exclusive by their action listeners and by
	 * setEMailNotification.
	 */
	protected JCheckBox _perMessage;
	
	// For keeping settings
	protected CMapSettings _settings;
        
}
