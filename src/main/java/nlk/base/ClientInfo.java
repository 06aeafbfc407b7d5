package nlk.base;

import java.io.Serializable;
import java.util.Vector;

/**
 * Who asks the server for something: the user's name, e-mail address and organisation, the
 * account and password used, the other accounts (Vectors of account and password), the
 * client's id and its version. It travels with requests and is written into audit records and
 * ClientMetaInfo as a flat tagged text (toXML), which the String constructor reads back.
 */
public class ClientInfo implements Serializable
{
	public ClientInfo(String userName, String userEmail, String userOrganization, String userAccount,
			String userPassword, Vector accounts, ObjectId clientId, String clientVersion)
	{
		_userName = userName;
		_userEmail = userEmail;
		_userOrganization = userOrganization;
		_userAccount = userAccount;
		_userPassword = userPassword;
		_accounts = accounts;
		_clientId = clientId;
		_clientVersion = clientVersion;
	}

	public ClientInfo(String userName, String userEmail, String userOrganization, String userAccount,
			String userPassword, Vector accounts, ObjectId clientId, int clientVersion)
	{
		// The number is kept as its decimal text, so 3 becomes "3".
		this(userName, userEmail, userOrganization, userAccount, userPassword, accounts, clientId,
				Integer.toString(clientVersion));
	}

	/**
	 * Reads the text toXML writes (with or without the enclosing client.info tags); a missing
	 * tag leaves its field null.
	 */
	public ClientInfo(String xmlForm)
	{
		// Null text leaves every field null.
		if (xmlForm == null)
			return;
		_userName = unescape(getValueOfKey(USER_NAME_KEY, xmlForm));
		_userEmail = unescape(getValueOfKey(USER_EMAIL_KEY, xmlForm));
		_userOrganization = unescape(getValueOfKey(USER_ORGANIZATION_KEY, xmlForm));
		_userAccount = unescape(getValueOfKey(USER_ACCOUNT_KEY, xmlForm));
		_userPassword = unescape(getValueOfKey(USER_PASSWORD_KEY, xmlForm));
		String id = getValueOfKey(CLIENT_ID_KEY, xmlForm);
		if (id != null)
			_clientId = new ObjectId(unescape(id));
		_clientVersion = unescape(getValueOfKey(CLIENT_VERSION_KEY, xmlForm));
		// With no accounts tag, _accounts stays null rather than empty. This matches toXML, which
		// writes no tag for null accounts.
		String accounts = getValueOfKey(ACCOUNTS_KEY, xmlForm);
		if (accounts != null) {
			_accounts = new Vector();
			int from = 0;
			String start = startTag(ACCOUNT_KEY);
			String end = endTag(ACCOUNT_KEY);
			int i;
			// Each account is cut out first so that the name and password lookups below only see
			// its own tags. From then moves past the end tag, so the next search starts at the
			// next account. Each pair is [name, password].
			while ((i = accounts.indexOf(start, from)) >= 0) {
				int j = accounts.indexOf(end, i);
				String one = accounts.substring(i, j + end.length());
				Vector pair = new Vector(2);
				pair.addElement(unescape(getValueOfKey(NAME_KEY, one)));
				pair.addElement(unescape(getValueOfKey(PASSWORD_KEY, one)));
				_accounts.addElement(pair);
				from = j + end.length();
			}
		}
	}

	public static String startTag(String key)
	{
		return "<" + key + ">";
	}

	public static String endTag(String key)
	{
		return "</" + key + ">";
	}

	/**
	 * The text between the first start tag of key and the next end tag of key, or null.
	 */
	public static String getValueOfKey(String key, String flatString)
	{
		String start = startTag(key);
		int i = flatString.indexOf(start);
		if (i < 0)
			return null;
		int j = flatString.indexOf(endTag(key), i);
		if (j < 0)
			return null;
		return flatString.substring(i + start.length(), j);
	}

	/** Everything, passwords included. */
	public String toXML()
	{
		return toXML(true, true, true);
	}

	/**
	 * @param withPassword write the password of the account used
	 * @param withAccounts write the other accounts (with their passwords)
	 * @param withClientId write the client's id and version
	 */
	public String toXML(boolean withPassword, boolean withAccounts, boolean withClientId)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(startTag(MY_KEY));
		append(sb, USER_NAME_KEY, _userName);
		append(sb, USER_EMAIL_KEY, _userEmail);
		append(sb, USER_ORGANIZATION_KEY, _userOrganization);
		append(sb, USER_ACCOUNT_KEY, _userAccount);
		if (withPassword)
			append(sb, USER_PASSWORD_KEY, _userPassword);
		if (withAccounts && _accounts != null) {
			sb.append(startTag(ACCOUNTS_KEY));
			for (int i = 0; i < _accounts.size(); i++) {
				Object o = _accounts.elementAt(i);
				// Entries that are not a Vector with at least two elements are dropped, so reading
				// the text back can give fewer accounts than were written.
				if (!(o instanceof Vector) || ((Vector) o).size() < 2)
					continue;
				Vector pair = (Vector) o;
				sb.append(startTag(ACCOUNT_KEY));
				// String.valueOf writes a null name or password as the text "null", which reads
				// back as that four-letter string.
				append(sb, NAME_KEY, String.valueOf(pair.elementAt(0)));
				append(sb, PASSWORD_KEY, String.valueOf(pair.elementAt(1)));
				sb.append(endTag(ACCOUNT_KEY));
			}
			sb.append(endTag(ACCOUNTS_KEY));
		}
		if (withClientId) {
			if (_clientId != null)
				append(sb, CLIENT_ID_KEY, _clientId.toString());
			// The version is written even when there is no client id.
			append(sb, CLIENT_VERSION_KEY, _clientVersion);
		}
		sb.append(endTag(MY_KEY));
		return sb.toString();
	}

	private static void append(StringBuffer sb, String key, String value)
	{
		// A null field writes no tag at all, so the String constructor gives null back for it.
		if (value == null)
			return;
		sb.append(startTag(key)).append(escape(value)).append(endTag(key));
	}

	/**
	 * Only the three markup characters are escaped. That is enough for getValueOfKey, which looks
	 * only for tags.
	 */
	private static String escape(String s)
	{
		StringBuffer b = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<')
				b.append("&lt;");
			else if (c == '>')
				b.append("&gt;");
			else if (c == '&')
				b.append("&amp;");
			else
				b.append(c);
		}
		return b.toString();
	}

	private static String unescape(String s)
	{
		if (s == null)
			return null;
		// The replacement for "&amp;" must run last. For example, the text "&lt;" is written as
		// "&amp;lt;" and comes back as "&lt;", not "<".
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	public String getUserName()
	{
		return _userName;
	}

	public String getUserEmail()
	{
		return _userEmail;
	}

	public String getUserOrganization()
	{
		return _userOrganization;
	}

	public String getUserAccount()
	{
		return _userAccount;
	}

	public String getUserPassword()
	{
		return _userPassword;
	}

	public Vector getAccounts()
	{
		return _accounts;
	}

	public ObjectId getClientId()
	{
		return _clientId;
	}

	public String getClientVersion()
	{
		return _clientVersion;
	}

	/** Without passwords, for logs. */
	public String toString()
	{
		return toXML(false, false, true);
	}

	public static final String MY_KEY = "client.info";
	public static final String USER_NAME_KEY = "user.name";
	public static final String USER_EMAIL_KEY = "user.email";
	public static final String USER_ORGANIZATION_KEY = "user.organization";
	public static final String USER_ACCOUNT_KEY = "user.account";
	public static final String USER_PASSWORD_KEY = "user.password";
	public static final String ACCOUNTS_KEY = "accounts";
	public static final String ACCOUNT_KEY = "account";
	public static final String NAME_KEY = "name";
	public static final String PASSWORD_KEY = "password";
	public static final String CLIENT_ID_KEY = "client.id";
	public static final String CLIENT_VERSION_KEY = "client.version";

	public String _userName;
	public String _userEmail;
	public String _userOrganization;
	public String _userAccount;
	public String _userPassword;
	public Vector _accounts;
	public ObjectId _clientId;
	public String _clientVersion;

	private static final long serialVersionUID = 1L;
}
