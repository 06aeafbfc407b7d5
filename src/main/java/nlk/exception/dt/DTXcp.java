package nlk.exception.dt;

import edu.cyverix.exception.GenericXcp;

import nlk.dtclient.HumanReadableErrorMessage;

/**
 * Discussion-thread error. The code indexes the error names of HumanReadableErrorMessage, whose
 * bundle holds the text for each; the information names what failed (a thread id, a message).
 */
public class DTXcp extends GenericXcp
{
	/**
	 * These values index the error names of HumanReadableErrorMessage; changing or reordering them
	 * shows the wrong text.
	 */
	public static final int SERVER_NOT_FOUND = 0;
	public static final int NO_DT_SERVICE_ON_SERVER = 1;
	public static final int DT_NOT_FOUND = 2;
	public static final int DT_EXISTS = 3;
	public static final int NOT_A_DT = 4;
	public static final int COMMUNICATION_FAILURE = 5;
	public static final int INTERNAL_SERVER_ERROR = 6;
	public static final int DT_REQUIRES_REGISTRATION = 7;
	public static final int FORBIDDEN_ACCESS_TO_DT = 8;
	public static final int NO_POST_PERMISSION = 9;
	public static final int AUTHENTICATION_FAILED = 10;
	public static final int MESSAGE_NOT_FOUND = 11;
	public static final int NO_PATH_FOR_FOLDER_ID = 12;
	public static final int DT_EXPIRED = 13;
	public static final int MESSAGE_EXPIRED = 14;
	public static final int NO_CREATE_PERMISSION = 15;
	public static final int NO_READ_PERMISSION = 16;
	public static final int NO_ADMIN_PERMISSION = 17;

	public DTXcp(int code)
	{
		// The cast selects the String constructor; a bare null would be ambiguous between the
		// (int, String) and (int, Throwable) superclass constructors.
		super(code, (String) null);
	}

	public DTXcp(int code, String information)
	{
		super(code, information);
	}

	/**
	 * The localized text for the code, followed by the information when there is some.
	 */
	public String getErrMsg()
	{
		String msg = null;
		try {
			// A failed lookup falls back to the superclass message instead of propagating.
			msg = HumanReadableErrorMessage.getHumanReadableMessage(this);
		}
		catch (RuntimeException e) {
			msg = null;
		}
		if (msg == null)
			return super.getErrMsg();
		// Example: text "Not found" with information "42" gives "Not found: 42"; null or empty
		// information adds nothing.
		if (getInformation() != null && getInformation().length() > 0)
			msg = msg + ": " + getInformation();
		return msg;
	}

	static final long serialVersionUID = 1L;
}
