/*
 * Carries a numeric soup error code, plus optional data tied to that code, and turns the code into
 * a localized message. Callers build it with one of the 33 public code constants, and getErrMsg
 * later maps the code to a bundle key spelled like that constant, loading the bundle on first use.
 * Only the (int, Object) constructor creates the data table, storing the object under the code's
 * decimal string. getData reads it back by rebuilding that key from getCode. Every other
 * constructor leaves the table null, so getData then returns null.
 */
package nlk.exception.soup;

import core.util.I18N;

import edu.cyverix.exception.GenericXcp;

import nlk.base.ExtHashtable;

public class SoupXcp extends GenericXcp
{
	//-----------------------------------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------------------------------

	public SoupXcp(int errorCode)
	{
		// The message is left empty; readable text for the code comes from getErrMsg instead.
		super(errorCode, "");
	}

	public SoupXcp(int errorCode, Object data)
	{
		super(errorCode, "");
		// The table is created only here, so it holds a single entry, and the other constructors
		// leave it null.
		_data = new ExtHashtable();
		// The key is the code as a decimal string, so code 19 is stored under "19"; getData
		// rebuilds the key from getCode, so the two must agree for the data to be found.
		_data.put(Integer.toString(errorCode), data);
	}

	/**
	 * Message-only form: no data table is created, so getData returns null.
	 */
	public SoupXcp(String errorMessage)
	{
		super(errorMessage);
	}

	/**
	 * Keeps the code and the cause but creates no data table.
	 */
	public SoupXcp(int errorCode, Throwable t)
	{
		super(errorCode, t);
	}

	public SoupXcp(Throwable t)
	{
		super(t);
	}

	//-----------------------------------------------------------------------------------------
	// Overridden instance methods
	//-----------------------------------------------------------------------------------------

	public String getErrMsg()
	{
		// The bundle is loaded on the first message request and reused by later calls on the same
		// exception.
		if (_i18n == null)
			_i18n = new I18N("nlk.exception.soup.encodings.SoupXcp");

		// Each case passes a literal key string, so renaming a constant does not change which
		// bundle entry is read; the string must match the bundle itself.
		switch (getCode())
		{
			case CANNOT_UNREGISTER_NON_REGISTERED_USERS:
				return (_i18n.getString("CANNOT_UNREGISTER_NON_REGISTERED_USERS"));

			case PERMANENT_MEMBERS_MAY_NOT_WITHDRAW_CMAPS_FROM_SOUP:
				return (_i18n.getString("PERMANENT_MEMBERS_MAY_NOT_WITHDRAW_CMAPS_FROM_SOUP"));

			case NON_REGISTERED_USERS_CANNOT_PUBLISH_CLAIMS:
				return (_i18n.getString("NON_REGISTERED_USERS_CANNOT_PUBLISH_CLAIMS"));

			case CANNOT_UNPUBLISH_NON_PUBLISHED_CLAIMS:
				return (_i18n.getString("CANNOT_UNPUBLISH_NON_PUBLISHED_CLAIMS"));

			case USERS_MAY_NOT_UNPUBLISH_CLAIMS:
				return (_i18n.getString("USERS_MAY_NOT_UNPUBLISH_CLAIMS"));

			case VISITING_CONTRIBUTORS_NOT_ALLOWED_TO_JOIN_SOUP:
				return (_i18n.getString("VISITING_CONTRIBUTORS_NOT_ALLOWED_TO_JOIN_SOUP"));

			case USERS_NOT_ALLOWED_TO_PUBLISH_CLAIMS_ANONYMOUSLY:
				return (_i18n.getString("USERS_NOT_ALLOWED_TO_PUBLISH_CLAIMS_ANONYMOUSLY"));

			case USER_NOT_REGISTERED:
				return (_i18n.getString("USER_NOT_REGISTERED"));

			case USERID_ALREADY_REGISTERED:
				return (_i18n.getString("USERID_ALREADY_REGISTERED"));

			case CMAP_RES_ID_INVALID:
				return (_i18n.getString("CMAP_RES_ID_INVALID"));

			case CLAIM_NOT_FOUND:
				return (_i18n.getString("CLAIM_NOT_FOUND"));

			case CLAIM_ALREADY_HAS_DT:
				return (_i18n.getString("CLAIM_ALREADY_HAS_DT"));

			case SOUP_EXPIRED:
				return (_i18n.getString("SOUP_EXPIRED"));

			case SOUP_OWNER_MAY_NOT_BE_REMOVED:
				return (_i18n.getString("SOUP_OWNER_MAY_NOT_BE_REMOVED"));

			case ANONYMOUS_USER_MAY_NOT_BE_REMOVED:
				return (_i18n.getString("ANONYMOUS_USER_MAY_NOT_BE_REMOVED"));

			case SOUP_SERVICE_NOT_RUNNING:
				return (_i18n.getString("SOUP_SERVICE_NOT_RUNNING"));

			case SERVICE_REQUEST_RECEIVED_NOT_SOUP_REQUEST:
				return (_i18n.getString("SERVICE_REQUEST_RECEIVED_NOT_SOUP_REQUEST"));

			case INVALID_REQUEST_MADE_TO_SOUP_SERVICE:
				return (_i18n.getString("INVALID_REQUEST_MADE_TO_SOUP_SERVICE"));

			case SOUP_NOT_FOUND:
				return (_i18n.getString("SOUP_NOT_FOUND"));

			case INVALID_SOUP_CACHE_CAPACITY:
				return (_i18n.getString("INVALID_SOUP_CACHE_CAPACITY"));

			case RESOURCE_RETRIEVED_NOT_SOUP_RESOURCE:
				return (_i18n.getString("RESOURCE_RETRIEVED_NOT_SOUP_RESOURCE"));

			case FAILED_TO_RETRIEVE_SOUP:
				return (_i18n.getString("FAILED_TO_RETRIEVE_SOUP"));

			case FAILED_TO_SAVE_SOUP:
				return (_i18n.getString("FAILED_TO_SAVE_SOUP"));

			case FAILED_TO_RENAME_SOUP:
				return (_i18n.getString("FAILED_TO_RENAME_SOUP"));

			case FAILED_TO_MODIFY_SOUP_DESCRIPTION:
				return (_i18n.getString("FAILED_TO_MODIFY_SOUP_DESCRIPTION"));

			case CLAIM_ALREADY_PUBLISHED:
				return (_i18n.getString("CLAIM_ALREADY_PUBLISHED"));

			case PUBLISHED_CLAIM_MAY_NOT_BE_DELETED:
				return (_i18n.getString("PUBLISHED_CLAIM_MAY_NOT_BE_DELETED"));

			case FAILED_TO_SEND_REQUEST_TO_SOUP_SERVICE:
				return (_i18n.getString("FAILED_TO_SEND_REQUEST_TO_SOUP_SERVICE"));

			case NO_RESPONSE_RECEIVED_FROM_SOUP_SERVICE:
				return (_i18n.getString("NO_RESPONSE_RECEIVED_FROM_SOUP_SERVICE"));

			case NO_REPLY_RECEIVED:
				return (_i18n.getString("NO_REPLY_RECEIVED"));

			case FAILED_TO_CREATE_DISCUSSION_THREAD:
				return (_i18n.getString("FAILED_TO_CREATE_DISCUSSION_THREAD"));

			case NULL_SOUP_CLIENT_INFO:
				return (_i18n.getString("NULL_SOUP_CLIENT_INFO"));

			case COULD_NOT_ACCESS_SOUP:
				return (_i18n.getString("COULD_NOT_ACCESS_SOUP"));

			default:
				// Any code outside 1 to 33, for example 40, yields the DEFAULT text followed by ":
				// 40", so unknown codes still show their number.
				return (_i18n.getString("DEFAULT") + ": " + getCode());
		}
	}

	/**
	 * Optionally returns data associated with the exception.  Gets the data associated with the error code
	 * in #_data.  Despite using an ExtHashtable, this method may only return one piece of data.
	 * @return specific data associated with the exception, or {@code null} if there is no data associated with
	 * this exception.
	 */
	public Object getData()
	{
		// A null table means the exception was not built with the data constructor.
		if (_data == null)
			return (null);

		// The key is rebuilt from the current code in the same decimal form the data constructor
		// used; an absent key gives null.
		return(_data.get(Integer.toString(getCode())));
	}

	//-----------------------------------------------------------------------------------------
	// Instance variables
	//-----------------------------------------------------------------------------------------
	
	private I18N _i18n = null;
	/**
	 * Created only by the (int, Object) constructor and otherwise null.
	 */
	private ExtHashtable _data;

	//-----------------------------------------------------------------------------------------
	// Class (static) variables
	//-----------------------------------------------------------------------------------------
	
	public static final int CANNOT_UNREGISTER_NON_REGISTERED_USERS = 1;
	public static final int PERMANENT_MEMBERS_MAY_NOT_WITHDRAW_CMAPS_FROM_SOUP = 2;
	public static final int NON_REGISTERED_USERS_CANNOT_PUBLISH_CLAIMS = 3;
	public static final int CANNOT_UNPUBLISH_NON_PUBLISHED_CLAIMS = 4;
	public static final int USERS_MAY_NOT_UNPUBLISH_CLAIMS = 5;
	public static final int VISITING_CONTRIBUTORS_NOT_ALLOWED_TO_JOIN_SOUP = 6;
	public static final int USERS_NOT_ALLOWED_TO_PUBLISH_CLAIMS_ANONYMOUSLY = 7;
	public static final int USER_NOT_REGISTERED = 8;
	public static final int USERID_ALREADY_REGISTERED = 9;
	public static final int CMAP_RES_ID_INVALID = 10;
	public static final int CLAIM_NOT_FOUND = 11;
	public static final int CLAIM_ALREADY_HAS_DT = 12;
	public static final int SOUP_EXPIRED = 13;
	public static final int SOUP_OWNER_MAY_NOT_BE_REMOVED = 14;
	public static final int ANONYMOUS_USER_MAY_NOT_BE_REMOVED = 15;
	public static final int SOUP_SERVICE_NOT_RUNNING = 16;
	public static final int SERVICE_REQUEST_RECEIVED_NOT_SOUP_REQUEST = 17;
	public static final int INVALID_REQUEST_MADE_TO_SOUP_SERVICE = 18;
	public static final int SOUP_NOT_FOUND = 19;
	public static final int INVALID_SOUP_CACHE_CAPACITY = 20;
	public static final int RESOURCE_RETRIEVED_NOT_SOUP_RESOURCE = 21;
	public static final int FAILED_TO_RETRIEVE_SOUP = 22;
	public static final int FAILED_TO_SAVE_SOUP = 23;
	public static final int FAILED_TO_RENAME_SOUP = 24;
	public static final int FAILED_TO_MODIFY_SOUP_DESCRIPTION = 25;
	public static final int CLAIM_ALREADY_PUBLISHED = 26;
	public static final int PUBLISHED_CLAIM_MAY_NOT_BE_DELETED = 27;
	public static final int FAILED_TO_SEND_REQUEST_TO_SOUP_SERVICE = 28;
	public static final int NO_RESPONSE_RECEIVED_FROM_SOUP_SERVICE = 29;
	public static final int NO_REPLY_RECEIVED = 30;
	public static final int FAILED_TO_CREATE_DISCUSSION_THREAD = 31;
	public static final int NULL_SOUP_CLIENT_INFO = 32;
	/**
	 * Codes run without gaps from 1 to 33; any new code also needs a case in getErrMsg, or it
	 * falls through to the DEFAULT message with its number appended.
	 */
	public static final int COULD_NOT_ACCESS_SOUP = 33;
}
