/*
 * Holds the settings that go with an ACL exception: a default account, an optional user message
 * and a public flag that says whether to prompt the user. A caller sets these up, and code that
 * handles the exception reads them back.
 */
package nlk.util;

import nlk.base.ObjectId;

public class
		ACLXcpHelper
{


	
	// Helper key names

public static final String
		ACL_XCP_HELPER_KEY										= "acl.xcp.helper";




//===============================================================================================
//	CONSTRUCTORS
//===============================================================================================

public
		ACLXcpHelper (boolean promptUser)
{
	_promptUser = promptUser;
}


/**
 * A helper built with a message always has prompting turned on.
 */
public
		ACLXcpHelper (String message)
{
	_message = message;
	_promptUser = true;
}


//===============================================================================================
//	PUBLIC METHODS
//===============================================================================================

public void
		setDefaultAccount (String account)
{
	_account = account;
}


public String
		getDefaultAccount ()
{
	return (_account);
}


public String
		getUserMessage (ObjectId serverId, ObjectId folderId, String requiredPerm)
{
	// The server, folder and permission arguments are ignored, and the stored message, which may
	// be null, comes back unchanged.
	return (_message);	// ...just return message
}


//===============================================================================================
//	MEMBERS
//===============================================================================================

private String _account = null;
private String _message = null;

/**
 * Public, so callers can change the prompt choice after construction.
 */
public boolean _promptUser = true;




}	// class ACLXcpHelper
