package nlk.util;

import java.io.Serializable;

/**
 * The current user's details: name, organization, email, and the account and password used
 * for the user's own places. One instance is kept in the user's profile (see
 * {@link #getUserInfo(CMapSettings)} and {@link #setUserInfo(UserInfo, CMapSettings)}).
 * <p>
 * Callers compare the values with equals, so the getters never return null: a missing value
 * is kept as an empty string.
 */
public class UserInfo
        implements Serializable
{
    private static final long serialVersionUID = 1L;

    /** The profile key under which the user's details are stored. */
    public static final String USER_INFO_KEY = "user.info";

    public UserInfo(String name, String organization, String email)
    {
        this(name, organization, email, "", "");
    }

    public UserInfo(String name, String organization, String email, String account, String password)
    {
        // Every field goes through emptyIfNull, so equals never meets a null.
        _name = emptyIfNull(name);
        _organization = emptyIfNull(organization);
        _email = emptyIfNull(email);
        _account = emptyIfNull(account);
        _password = emptyIfNull(password);
    }

    /**
     * Returns the user's details stored in the profile, or null when none have been stored yet
     * (or the settings are null).
     */
    public static UserInfo getUserInfo(CMapSettings cmapSettings)
    {
        if ( cmapSettings == null ) {
            return null;
        }

        // Anything other than a UserInfo stored under the key reads as no details.
        Object value = cmapSettings.get(USER_INFO_KEY);

        if ( value instanceof UserInfo ) {
            return (UserInfo) value;
        }
        return null;
    }

    /**
     * Stores the user's details in the profile, replacing the ones kept before. A null
     * userInfo removes them.
     */
    public static void setUserInfo(UserInfo userInfo, CMapSettings cmapSettings)
    {
        if ( userInfo == null ) {
            cmapSettings.remove(USER_INFO_KEY);
        }
        else {
            // Replaces whatever was stored under the key before.
            cmapSettings.put(USER_INFO_KEY, userInfo);
        }
    }

    /**
     * A sanity check of an email address: something before a single '@', and a '.' somewhere
     * after it.
     */
    public static boolean isEmailAddressValid(String email)
    {
        if ( email == null ) {
            return false;
        }

        int atIdx = email.indexOf('@');

        // Refuses a missing '@' (-1), one at the start, and more than one.
        if ( atIdx <= 0 || atIdx != email.lastIndexOf('@') ) {
            return false;
        }

        int dotIdx = email.lastIndexOf('.');

        return dotIdx > atIdx + 1 && dotIdx < email.length() - 1;
    }

    public String getName()
    {
        return _name;
    }

    public String getOrganization()
    {
        return _organization;
    }

    public String getEmail()
    {
        return _email;
    }

    public String getAccount()
    {
        return _account;
    }

    public void setAccount(String account)
    {
        // Keeps the getters non-null after a change.
        _account = emptyIfNull(account);
    }

    public String getPassword()
    {
        return _password;
    }

    @Override
    public boolean equals(Object obj)
    {
        if ( ! (obj instanceof UserInfo) ) {
            return false;
        }

        UserInfo other = (UserInfo) obj;

        return _name.equals(other._name) &&
               _organization.equals(other._organization) &&
               _email.equals(other._email) &&
               _account.equals(other._account) &&
               _password.equals(other._password);
    }

    @Override
    public int hashCode()
    {
        // Uses only fields that equals compares, so equal objects always hash alike. The newlines
        // keep "ab" + "c" apart from "a" + "bc".
        return (_name + "\n" + _email + "\n" + _account).hashCode();
    }

    @Override
    public String toString()
    {
        // The organization is added only when it is not empty. The account and password never
        // appear.
        return _name + " <" + _email + ">" + (_organization.length() > 0 ? ", " + _organization : "");
    }

    private static String emptyIfNull(String str)
    {
        return str == null ? "" : str;
    }

    private String _name;
    private String _organization;
    private String _email;
    private String _account;
    private String _password;
}
