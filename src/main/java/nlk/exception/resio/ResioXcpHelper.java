package nlk.exception.resio;

import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

/**
 * Turns a ResioXcp into the text shown to the user: the localized text for its code, with the
 * exception's information filled in, followed by the cause's own text where there is one.
 * A code the bundle does not know gives the exception's message (or its cause's).
 */
public class ResioXcpHelper
{
	private ResioXcpHelper()
	{
	}

	public static String getErrorMsg(ResioXcp xcp)
	{
		// A null argument fails here, with the argument's name, rather than inside one of the
		// getters below.
		if (xcp == null)
			throw new NullPointerException("xcp");

		String info = xcp.getInformation();
		if (info == null)
			info = "";
		// a refused permission is named in the bundle's words for it (code.<code>.permission)
		String words = (xcp.getPermission() != null) ? localized("permission." + xcp.getPermission(), null) : null;
		// Arguments of the bundle text: {0} the information ("" when null), {1} the permission's
		// words or the raw permission, {2} the folder id, {3} the server id; a null id becomes the
		// text "null".
		Object[] args = new Object[] { info, String.valueOf(words != null ? words : xcp.getPermission()),
				String.valueOf(xcp.getFolderId()), String.valueOf(xcp.getServerId()) };
		// The permission form of a code's text is tried only when the permission has words;
		// otherwise the plain code text is used.
		String text = (words != null) ? localized("code." + xcp.getCode() + ".permission", args) : null;
		if (text == null)
			text = localized("code." + xcp.getCode(), args);

		String causeText = null;
		Throwable cause = xcp.getCause();
		if (cause != null) {
			// A ResioXcp cause is rendered the same way, so each cause in a chain adds its own
			// line.
			if (cause instanceof ResioXcp)
				causeText = getErrorMsg((ResioXcp) cause);
			else if (cause instanceof GenericXcp && ((GenericXcp) cause).getErrMsg() != null)
				causeText = ((GenericXcp) cause).getErrMsg();
			else if (cause.getMessage() != null)
				causeText = cause.getMessage();
			else
				causeText = cause.getClass().getName();
		}

		if (text == null) {
			// no text for this code: the exception's own words
			if (xcp.getMessage() != null && xcp.getMessage().length() > 0)
				text = xcp.getMessage();
			else if (causeText != null)
				return causeText;
			else
				text = localized("unknownError", new Object[] { String.valueOf(xcp.getCode()) });
			if (text == null)
				text = "error " + xcp.getCode();
		}
		// The cause's text is added only when it differs, so text that came from the cause is not
		// shown twice.
		if (causeText != null && !text.equals(causeText))
			text = text + "\n" + causeText;
		return text;
	}

	/**
	 * The bundle's text for key with args filled in, or null when the bundle has no such key.
	 */
	private static String localized(String key, Object[] args)
	{
		// The bundle is loaded on first use and kept.
		if (_i18N == null)
			_i18N = new I18N("nlk.exception.resio.encodings.ResioXcpHelper");
		try {
			if (!_i18N.containsKey(key))
				return null;
			return _i18N.getString(key, args);
		}
		catch (RuntimeException e) {
			return null;
		}
	}

	private static I18N _i18N;
}
