package nlk.exception.resio;

import edu.cyverix.exception.GenericXcp;

import nlk.base.ObjectId;

/**
 * Error of the resource input/output layer (servers, folders, resources, parts, locks, ACLs).
 * The kind of failure travels as an integer code; the information string names what failed
 * (a resource id, a part name, a service function...). ResioXcpHelper turns code and information
 * into the text shown to the user.
 */
public class ResioXcp extends GenericXcp
{
	/** A general failure whose message says it all (or whose cause does). */
	public static final int GENERAL_ERROR = 100;
	/** Could not create a folder. */
	public static final int CREATE_FOLDER_FAILED = 10;
	/** The lock on a resource is held by someone else. */
	public static final int RESOURCE_ALREADY_LOCKED = 30;
	/** The file of a resource does not exist. */
	public static final int RESOURCE_FILE_NOT_FOUND = 32;
	/** Writing a resource failed. */
	public static final int WRITE_RESOURCE_FAILED = 36;
	/** A resource with that name already exists in the folder. */
	public static final int DUPLICATE_RESOURCE = 37;
	/** Reading a resource failed. */
	public static final int READ_RESOURCE_FAILED = 38;
	/** A resource or folder id is not known. */
	public static final int RESOURCE_ID_NOT_FOUND = 39;
	/** Renaming a folder failed. */
	public static final int RENAME_FAILED = 40;
	/** Opening a resource failed. */
	public static final int OPEN_RESOURCE_FAILED = 41;
	/** A service was asked for a function it does not offer. */
	public static final int FUNCTION_NOT_IMPLEMENTED = 49;
	/** The server is busy; try again. */
	public static final int SERVER_BUSY = 50;
	/** The resource is being saved by someone else. */
	public static final int RESOURCE_BEING_SAVED = 51;
	/** The scratch directory is not usable. */
	public static final int SCRATCH_DIRECTORY_ERROR = 52;
	/** Committing a write failed. */
	public static final int COMMIT_FAILED = 53;
	/** The resource has no part of that name. */
	public static final int PART_NOT_FOUND = 54;
	/** The user lacks the permission. */
	public static final int ACCESS_DENIED = 55;
	/** The user directory failed. */
	public static final int DIRECTORY_ERROR = 56;
	/** The user could not be authenticated. */
	public static final int AUTHENTICATION_FAILED = 57;
	/** The user directory has no such principal. */
	public static final int PRINCIPAL_NOT_FOUND = 59;
	/** The user directory is not available. */
	public static final int DIRECTORY_NOT_AVAILABLE = 60;
	/** The server could not be found. */
	public static final int SERVER_NOT_FOUND = 61;
	/** Communication with the server failed. */
	public static final int COMMUNICATION_FAILURE = 62;
	/** The ACL information could not be read. */
	public static final int ACL_INFO_ERROR = 64;
	/** No credentials were given. */
	public static final int MISSING_CREDENTIALS = 101;
	/** The folder is not a home folder / project folder. */
	public static final int NOT_A_FOLDER = 113;
	/** A map could not be encoded. */
	public static final int ENCODING_FAILED = 115;
	/** The credential already belongs to another account. */
	public static final int CREDENTIAL_IN_USE = 117;
	/** The e-mail address is already registered. */
	public static final int EMAIL_IN_USE = 119;

	public ResioXcp()
	{
		super();
	}

	public ResioXcp(String errMsg)
	{
		super(errMsg);
	}

	/**
	 * Wraps a cause without a code of its own (code -1), so the text shown is the cause's.
	 */
	public ResioXcp(Throwable cause)
	{
		super(cause);
	}

	public ResioXcp(int code, String information)
	{
		super(code, information);
	}

	public ResioXcp(int code, Throwable cause)
	{
		super(code, cause);
	}

	/**
	 * A code, the cause and a message saying what was being done.
	 */
	public ResioXcp(int code, Throwable cause, String information)
	{
		// The superclass takes only code and cause here, so the information is kept in
		// _information, which getInformation prefers and getMessage falls back to.
		super(code, cause);
		_information = information;
	}

	/**
	 * A refused permission: which server, which folder and what permission was asked for.
	 */
	public ResioXcp(int code, ObjectId serverId, ObjectId folderId, String permission)
	{
		// Example: permission "write", folder F and server S give the information "write F S"; a
		// null id shows as "null". The parts stay readable through the getters.
		super(code, permission + " " + folderId + " " + serverId);
		_serverId = serverId;
		_folderId = folderId;
		_permission = permission;
	}

	public String getInformation()
	{
		// Information given with a cause wins over whatever the superclass holds.
		return _information != null ? _information : super.getInformation();
	}

	public String getMessage()
	{
		String msg = super.getMessage();
		// With no superclass message, the information given with a cause is used; the result can
		// still be null.
		if (msg == null)
			msg = _information;
		return msg;
	}

	public ObjectId getServerId()
	{
		return _serverId;
	}

	public ObjectId getFolderId()
	{
		return _folderId;
	}

	public String getPermission()
	{
		return _permission;
	}

	/**
	 * The text for the user, worked out from the code.
	 */
	public String getErrMsg()
	{
		return ResioXcpHelper.getErrorMsg(this);
	}

	/** Same as getErrMsg(). */
	public String getErrorMsg()
	{
		return getErrMsg();
	}

	/**
	 * The throwable itself when it already is a ResioXcp, otherwise a ResioXcp wrapping it: a
	 * GenericXcp keeps its code and information, anything else becomes a general error.
	 */
	public static ResioXcp convertToResio(Throwable t)
	{
		// The same instance is returned, so its code, ids and information are kept.
		if (t instanceof ResioXcp)
			return (ResioXcp) t;
		if (t instanceof GenericXcp) {
			GenericXcp g = (GenericXcp) t;
			// Only a real code is carried over; a GenericXcp with NO_CODE becomes GENERAL_ERROR
			// below, like any other throwable.
			if (g.getCode() != NO_CODE)
				return new ResioXcp(g.getCode(), t, g.getInformation());
		}
		// The throwable's own message becomes the information; it may be null.
		return new ResioXcp(GENERAL_ERROR, t, t.getMessage());
	}

	/**
	 * Set only by the code/cause/information constructor; null otherwise.
	 */
	private String _information;
	/**
	 * These three are set only by the permission constructor; in every other case they stay null.
	 */
	private ObjectId _serverId;
	private ObjectId _folderId;
	private String _permission;

	static final long serialVersionUID = 1L;
}
