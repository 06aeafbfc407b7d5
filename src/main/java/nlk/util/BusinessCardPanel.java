package nlk.util;

import core.util.I18N;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Shows and edits the user's "business card": name, organization and email, plus the account
 * and password the user's own places are created with.
 * <p>
 * The getters return trimmed text. getAccount and getPassword check what was typed and throw an
 * Exception whose message is the localized text to show the user. With accountRequired (the
 * welcome dialog) an empty account or password is refused too; otherwise they may stay empty.
 */
public class BusinessCardPanel
    extends JPanel
{
    /**
     * With this constructor the account and password may stay empty.
     */
    public BusinessCardPanel(String name, String org, String email, String account, String password)
    {
        this(name, org, email, account, password, false);
    }

    public BusinessCardPanel(String name, String org, String email, String account, String password,
                             boolean accountRequired)
    {
        _accountRequired = accountRequired;

        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        setLayout(gbl);

        // Only with accountRequired do the account, password and confirmation labels carry the
        // mark. The name is always marked.
        String accountMark = accountRequired ? REQUIRED_STR : "";

        JLabel nameLbl = new JLabel(REQUIRED_STR + _i18N.getString("name"));
        JLabel orgLbl = new JLabel(_i18N.getString("organization"));
        JLabel emailLbl = new JLabel(_i18N.getString("email"));
        JLabel accountLbl = new JLabel(accountMark + _i18N.getString("account"));
        JLabel passwordLbl = new JLabel(accountMark + _i18N.getString("password"));
        JLabel confirmPassLbl = new JLabel(accountMark + _i18N.getString("confirmPassword"));
        JLabel requiredLbl = new JLabel(REQUIRED_STR + _i18N.getString("requiredField"));
        JLabel accountInfoLbl = new JLabel(_i18N.getString("accountInfo"));
        accountInfoLbl.setFont(new Font("Dialog", Font.PLAIN, 9));

        _nameFld = new JTextField(20);
        _orgFld = new JTextField(20);
        _emailFld = new JTextField(20);
        _accountFld = new JTextField(20);
        _passwordFld = new JPasswordField(20);
        _confirmPassFld = new JPasswordField(20);

        // Runs after every field exists. Any setName call made earlier by JPanel is ignored.
        // setPassword fills the confirmation too.
        setName(name);
        setOrganization(org);
        setEmail(email);
        setAccount(account);
        setPassword(password);

        // Labels and fields are paired by index, so both arrays must keep the same length and
        // order.
        JLabel[] labels = { nameLbl, orgLbl, emailLbl, accountLbl, passwordLbl, confirmPassLbl };
        JTextField[] fields = { _nameFld, _orgFld, _emailFld, _accountFld, _passwordFld, _confirmPassFld };

        for ( int i = 0; i < labels.length; i++ ) {
            // The account row is followed by a line of help text, so rows are two apart.
            gbc.gridy = 2 * i;
            gbc.gridx = 0;
            gbc.anchor = GridBagConstraints.EAST;
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0.0;
            // The first row has no top gap, so the panel starts flush.
            gbc.insets = new Insets(i == 0 ? 0 : 10, 0, 0, 0);
            add(labels[i], gbc);

            gbc.gridx = 1;
            gbc.anchor = GridBagConstraints.WEST;
            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            gbc.insets = new Insets(i == 0 ? 0 : 10, 10, 0, 0);
            add(fields[i], gbc);
        }

        // Row 7 is just below the account row (i = 3, gridy 6), which keeps the help text under
        // the account field.
        gbc.gridx = 1;
        gbc.gridy = 7;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(1, 10, 0, 0);
        add(accountInfoLbl, gbc);

        gbc.gridx = 0;
        // Row 12 lies below the last field row (i = 5, gridy 10). Unused rows between them take no
        // height.
        gbc.gridy = 12;
        // Spans both the label and the field columns.
        gbc.gridwidth = 2;
        gbc.insets = new Insets(10, 0, 0, 0);
        add(requiredLbl, gbc);
    }

    /**
     * Sets the user's name shown in the panel. (The panel's name is the user's name.)
     */
    @Override
    public void setName(String name)
    {
        // JPanel's own constructor may call this before the fields exist.
        if ( _nameFld != null ) {
            _nameFld.setText(name);
        }
    }

    /**
     * The user's name, trimmed.
     */
    @Override
    public String getName()
    {
        // While the fields do not exist yet, this falls back to the component's own name.
        return (_nameFld == null) ? super.getName() : _nameFld.getText().trim();
    }

    public void setOrganization(String org)
    {
        _orgFld.setText(org);
    }

    public String getOrganization()
    {
        return _orgFld.getText().trim();
    }

    public void setEmail(String email)
    {
        _emailFld.setText(email);
    }

    public String getEmail()
    {
        return _emailFld.getText().trim();
    }

    public void setAccount(String account)
    {
        _accountFld.setText(account);
    }

    /**
     * The account, trimmed. Throws when it breaks the account rules (see isAccountValid), or is
     * empty while an account is required.
     */
    public String getAccount()
        throws Exception
    {
        String account = _accountFld.getText().trim();

        // An empty account goes back as "" without reaching isAccountValid, which would reject it.
        if ( account.length() == 0 ) {
            if ( _accountRequired ) {
                throw new Exception(_i18N.getString("accountEmptyText"));
            }
            return account;
        }
        if ( ! isAccountValid(account) ) {
            throw new Exception(_i18N.getString("accountInvalidText"));
        }
        return account;
    }

    /**
     * Fills both password fields, so the confirmation matches a value set in code.
     */
    public void setPassword(String password)
    {
        _passwordFld.setText(password);
        _confirmPassFld.setText(password);
    }

    /**
     * The password. Checks run in order: empty (only while an account is required), the password
     * rules (see isPasswordValid), then a match with the confirmation field.
     */
    public String getPassword()
        throws Exception
    {
        // The password is not trimmed, so leading or trailing spaces are kept and then fail
        // isPasswordValid.
        String password = new String(_passwordFld.getPassword());

        // An empty password that is not required still meets the match check, so a non-empty
        // confirmation gives a mismatch.
        if ( password.length() == 0 ) {
            if ( _accountRequired ) {
                throw new Exception(_i18N.getString("passwordEmptyText"));
            }
        }
        else if ( ! isPasswordValid(password) ) {
            throw new Exception(_i18N.getString("passwordInvalidText"));
        }

        // This runs after the validity check, so an invalid password reports invalid even when the
        // confirmation differs.
        if ( ! password.equals(new String(_confirmPassFld.getPassword())) ) {
            throw new Exception(_i18N.getString("passwordMismatchText"));
        }
        return password;
    }

    /**
     * An account is 1 to MAX_LENGTH characters, each a letter, a digit or one of ". _ - @".
     */
    public static boolean isAccountValid(String account)
    {
        // Length counts UTF-16 chars. For example, 100 chars pass and 101 fail.
        if ( account == null || account.length() == 0 || account.length() > MAX_LENGTH ) {
            return false;
        }

        for ( int i = 0; i < account.length(); i++ ) {
            char c = account.charAt(i);

            if ( ! Character.isLetterOrDigit(c) && ACCOUNT_SYMBOLS.indexOf(c) < 0 ) {
                return false;
            }
        }
        return true;
    }

    /**
     * A password is 1 to MAX_LENGTH characters, none of them white space.
     */
    public static boolean isPasswordValid(String password)
    {
        // Counted in chars, as for accounts, so a 101-char password fails.
        if ( password == null || password.length() == 0 || password.length() > MAX_LENGTH ) {
            return false;
        }

        for ( int i = 0; i < password.length(); i++ ) {
            // Any white space, including tabs and a space in the middle, makes the password fail.
            if ( Character.isWhitespace(password.charAt(i)) ) {
                return false;
            }
        }
        return true;
    }

    public static final String REQUIRED_STR = "*";

    public static final int MAX_LENGTH = 100;

    private static final String ACCOUNT_SYMBOLS = "._-@";

    private static I18N _i18N = new I18N("nlk.util.encodings.BusinessCardPanel");

    private boolean _accountRequired;

    private JTextField _nameFld;
    private JTextField _orgFld;
    private JTextField _emailFld;
    private JTextField _accountFld;
    private JPasswordField _passwordFld;
    private JPasswordField _confirmPassFld;
}
