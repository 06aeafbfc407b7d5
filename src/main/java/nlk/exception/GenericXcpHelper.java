/*
 * Turns a GenericXcp and its chain of causes into a readable, localized message. getErrorMsg sends
 * a ResioXcp that has a specific code to ResioXcpHelper. Otherwise it adds a client or server
 * label taken from the "error.origin" entry, then the exception's own text, then recurses into the
 * cause. getUserFriendlyErrorMsg maps timeouts, connection failures and bad URLs to bundle
 * strings. The I18N bundle is loaded lazily by checkI18N.
 */
package nlk.exception;

import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import nlk.exception.resio.ResioXcp;
import nlk.exception.resio.ResioXcpHelper;

public class GenericXcpHelper {

	public static String getErrorMsg(GenericXcp gXcp) {
		// This has to run first, because getUserFriendlyErrorMsg reads _i18N without checking for
		// null.
		checkI18N();
		String sourceOfError, msg;
		/* process ResioXcps */
		if (gXcp instanceof ResioXcp) {
			ResioXcp resioXcp = (ResioXcp) gXcp;

			// A code of -1 or GENERAL_ERROR carries no specific text, so the cause is described
			// instead, or the exception itself when it has no cause.
			if ((resioXcp.getCode() != -1)
					&& (resioXcp.getCode() != ResioXcp.GENERAL_ERROR)) {
				return ResioXcpHelper.getErrorMsg(resioXcp);
			} else if (resioXcp.getCause() != null) {
				if (resioXcp.getCause() instanceof GenericXcp)
					return getErrorMsg((GenericXcp) resioXcp.getCause());
				else
					return getUserFriendlyErrorMsg(resioXcp.getCause());
			} else {
				return getUserFriendlyErrorMsg(resioXcp);
			}
		}
		/* process the rest */
		msg = "";
		sourceOfError = (String) gXcp.get("error.origin");
		if (sourceOfError != null) {
			// msg is still empty here, so the result begins with the label followed by ": ".
			if (sourceOfError.equals("client.error"))
				msg = _i18N.getString("clientError") + ": " + msg;
			if (sourceOfError.equals("server.error"))
				msg = _i18N.getString("serverError") + ": " + msg;
		}
		if (gXcp.getMessage() != null) {
			msg += getUserFriendlyErrorMsg(gXcp);
			msg += "\n";
		}
		// For example, a server error wrapping a ConnectException gives the server label, the
		// error's own text and a newline, then the connection-failed string followed by the
		// cause's message.
		if (gXcp.getCause() != null) {
			if (gXcp.getCause() instanceof GenericXcp)
				msg = msg + getErrorMsg((GenericXcp) gXcp.getCause());
			else
				msg = msg + getUserFriendlyErrorMsg(gXcp.getCause());
		}
		return msg;
	}

	private static String getUserFriendlyErrorMsg(Throwable t) {
		String msg = "";
		/* get a user friendly connection-related message */
		if (t instanceof SocketTimeoutException)
			msg += _i18N.getString("connectionTimedOut");
		if (t instanceof ConnectException)
			msg += _i18N.getString("connectionFailed");

		/* add to the user friendly connection-related message - specific text */
		if (t instanceof MalformedURLException)
			msg += _i18N.getString("invalidURL");
		else {
			/* use the throwable's own message, or its class name if it has none */
			if (t.getMessage() != null)
				msg += t.getMessage();
			else
				msg += t.getClass().getName();
		}
		return msg;
	}

	private static void checkI18N() {
		if (_i18N == null)
			_i18N = new I18N("nlk.exception.encodings.GenericXcpHelper");
	}

	private static I18N _i18N;
}
