package nlk.resio;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nlk.base.AccountManagerInfo;
import nlk.base.AccountsPasswords;
import nlk.base.EmailStatus;
import nlk.base.ExtHashtable;
import nlk.base.ExtVector;
import nlk.base.ObjectId;
import nlk.base.Project;
import nlk.base.ProjectAclInfo;
import nlk.base.ProjectAuthenticator;
import nlk.base.ResourceInfo;
import nlk.exception.resio.ResioXcp;
import nlk.util.CmapMailer;

/**
*
* Sends account, password, and permission information of a folder
* via e-mail to the matching account managers.
*
*/
public class PasswordRequestor {
    
    /**
    *
    * Informs the matching e-mail addresses of their account,
    * password, and other acl information for the requested folder.
    * @param folderId Folder whose account and password information must be sent
    * @param acctMgrInfo AccountManagerInfo of the e-mail agent
    * @return Hash of EmailStatus objects for each e-mail id
    * @throws ResioXcp RPC exception
    *
    */
    public static Hashtable requestPasswordsViaEmail(ObjectId folderId, AccountManagerInfo acctMgrInfo) throws ResioXcp {
    	final String funcname = "ResourceService::requestPasswordsViaEmail (2): ";
    	debugPrintln(funcname);

    	// Keyed on recipient e-mail. Statuses are created before any mail is sent, so they do not
    	// report delivery.
    	Hashtable emailStatuses = new Hashtable();	// result hashtable
    	Hashtable emailInfos = new Hashtable();		// table of EmailInfo objects awaiting transmission via the sender thread
    	
    	// find all the account infos that match the in parameters
    	Hashtable matchingAcctInfos = findMatchingAccountInfos(acctMgrInfo, folderId);
    	// No matching account manager yields an empty table and no mail.
    	if ( matchingAcctInfos.isEmpty() == true ) { // nothing found
    		debugPrintln(funcname + "No matches found; returning an empty EmailStatus");
    		return emailStatuses;
    	}
    	debugPrintln(funcname + "Found " + matchingAcctInfos.size() + " matching accounts.");
		
    	// prepare all the email messages and email status values
    	Enumeration emailIds = matchingAcctInfos.keys();
    	while ( emailIds.hasMoreElements() == true ) {
    		// get the recipient id
    		String emailId = (String)emailIds.nextElement();
    		// get the corresponding Vector of matching AccountInfo objects
    		Vector accountInfos = (Vector)matchingAcctInfos.get(emailId);
    		if ( accountInfos.size() == 0 ) {
    			debugPrintln(funcname + "For emailId " + emailId + " we have an empty Vector of AccountInfo objects.");
    		} else {
    			debugPrintln(funcname + "For emailId " + emailId + " we have the following Vector of AccountInfo objects.");
    			int size = accountInfos.size();
    			for ( int i = 0; i < size; i++ ) {
    				AccountInfo ai = (AccountInfo)accountInfos.elementAt(i);
    				debugPrintln(funcname + "AccountInfo (" + i + ") == " + ai.toString());
    			}
    		}

    		// create the EmailInfo object for the email destined for emailId
    		EmailInfo emailInfo = prepareEmailWithPasswordsTo(acctMgrInfo, folderId, emailId, accountInfos);
    		// make note of the EmailStatus for this email that gets returned to the client
    		emailStatuses.put(emailInfo._emailId, new EmailStatus(emailInfo._emailId));
    		// make note of the EmailInfo object so we can hand it off to the sender thread
    		emailInfos.put(emailId, emailInfo);
    	}
    	
    	// send the emails via a worker thread
    	if ( emailInfos.isEmpty() == false ) {
    		// Sending is asynchronous: this method returns before any mail goes out. Send failures
    		// are only logged by the thread.
    		new Thread(new SendEmailMessagesThread(emailInfos)).start();
    	}

		return emailStatuses;
    }
    
    
    
    //==================================================================
    //
    //
    //		private nested classes
    //
    //
    //==================================================================
    
    /**
     * Sends a collection of e-mail messages to their respective destination
     * e-mail accounts.
     */
    private static class SendEmailMessagesThread implements Runnable {
    	
    	// a Hashtable of EmailInfo objects, keyed on the e-mail address of the
    	// intended recipient
    	private Hashtable _emailInfos;
    	
    	//
    	// Public CTOR.
    	//
    	public SendEmailMessagesThread(Hashtable emailInfos) {
	    	if ( emailInfos == null ) {
	    		throw new NullPointerException("emailInfos");
	    	}
	    	_emailInfos = emailInfos;
    	}

    	//
    	// Do the deed.
    	//
    	public void run() {
        	String funcname = "SendEmailMessagesThread::run: ";
        	
        	// One failed send is logged and the loop goes on with the next recipient.
        	Enumeration emailInfos = _emailInfos.elements();
        	while ( emailInfos.hasMoreElements() == true ) {
        		EmailInfo emailInfo = (EmailInfo)emailInfos.nextElement();
        		String emailId = emailInfo._emailId;
        		String from = emailInfo._sender;
        		String subject = emailInfo._subject;
        		String message = emailInfo._message;
        		// The sender is not passed to the mailer; it appears in the log lines only.
        		if ( CmapMailer.sendUserPasswordsAndPermissionsEmail(emailId, subject, message) == false ) {
        			System.out.println(funcname + "Failed to send the e-mail from " + from + " to " + emailId);
        		} else {
        			System.out.println(funcname + "Successfuly sent the e-mail from " + from + " to " + emailId);
        		}
        	}

    	}
    
    }	// end of class SendEmailMessagesThread
    
    
    //
    // Returns true if any field (e-mail id, account id, or real name)
    // in ami1 matches the corresponding field of ami2.  The comparison
    // of the three fields are case insensitive.
    //
    //	ami1:		AccountManagerInfo being compared
    //	ami2:		Second AccountManagerInfo, to be compared with ami1.
    //
    private static boolean acctMgrInfosMatch(AccountManagerInfo ami1, AccountManagerInfo ami2) {
    	// A single matching field is enough, e.g. same name but different account and e-mail.
    	// Fields of ami1 must be non-null or equalsIgnoreCase on them throws.
    	if ( 	 ami1._account.equalsIgnoreCase(ami2._account)
    			 || ami1._name.equalsIgnoreCase(ami2._name)
    			 || ami1._email.equalsIgnoreCase(ami2._email) ) {
    		return true;
    	}
    	return false;
    }
    
    //
    // Returns a Hashtable of Vectors of AccountInfo objects whose account
    // manager info matches clientAcctMgrInfo. The Hashtable is keyed
    // on the e-mail id of the matching account manager.
    //
    private static Hashtable findMatchingAccountInfos(AccountManagerInfo clientAcctMgrInfo, ObjectId folderId) throws ResioXcp {
        final String funcname = "ResourceService::findMatchingAccountInfos: ";
        
        Project project = ProjectManager.getProject(folderId);
        ProjectAclInfo projectAclInfo = project.getProjectAclInfo();
        ExtHashtable acctMgrInfoTable = projectAclInfo.getAccountManagerInfoTable();
        ProjectAuthenticator projectAuthenticator = project.getProjectAuthenticator();
        AccountsPasswords accountsPasswords = projectAuthenticator.getAccountsPasswords();
        
        Hashtable matches = new Hashtable();	// the result hashtable
        Enumeration acctMgrInfoStrs = acctMgrInfoTable.keys();
        while ( acctMgrInfoStrs.hasMoreElements() == true ) {
        	String acctMgrInfoStr = (String)acctMgrInfoStrs.nextElement();
        	// Table keys are string forms of AccountManagerInfo, parsed back here for comparison.
        	AccountManagerInfo acctMgrInfo = new AccountManagerInfo(acctMgrInfoStr);
        	if ( acctMgrInfosMatch(clientAcctMgrInfo, acctMgrInfo) == true ) {
        		// add them to the result vector
        		Vector infos = (Vector)matches.get(acctMgrInfo._email);
        		if ( infos == null ) {
        			infos = new Vector();
        		}
            	ExtVector userIds = (ExtVector)acctMgrInfoTable.get(acctMgrInfoStr);
            	if ( userIds == null ) {
            		continue;
            	}
            	int size = userIds.size();
            	for ( int i = 0; i < size; i++ ) {
            		String userId = (String)userIds.elementAt(i);
            		Vector permissions = projectAclInfo.getPermissionsForEntry(userId);
            		String password = accountsPasswords.getPassword(userId);
            		// Users without a stored password or ACL entry are left out of the mail.
            		if ( password != null && permissions != null ) {
            			try {
                			infos.addElement(new AccountInfo(userId, password, permissions));
            			} catch (Exception xcp1) {
            				xcp1.printStackTrace();
            			}
            		}
            		// The entry is stored once the manager has at least one user id, even if every
            		// user was skipped. The Vector can therefore be empty.
            		matches.put(acctMgrInfo._email, infos);
            	}
        	}	
        }
        return matches;
    }
    
    //
    // Returns an EmailInfo for an e-mail containing the indicated
    // accounts and passwords.
    // folderId must be a valid folder in the project system.
    //
    private static EmailInfo prepareEmailWithPasswordsTo(AccountManagerInfo requestor, ObjectId folderId, String emailId, Vector matchingAcctInfos) {
        final String funcname = "ResourceService::prepareEmailWithPasswordsTo: ";

        debugPrintln(funcname);
        
    	StringBuffer sbuf = new StringBuffer();
    	Vector resourceInfoPath = null;
    	try {
    		// A lookup failure leaves the path null and the mail names an unknown folder instead
    		// of aborting.
    		resourceInfoPath = ProjectManager.getResourceInfoPathToResource(folderId);
    	} catch (Exception xcp) {
    		xcp.printStackTrace();
    	}
    	
    	// special case: we now describe the path to the folder for which the
    	// e-mail contains account info
    	String path = null;
    	if ( resourceInfoPath == null ) {
    		path = "an unknown (possibly deleted) folder";
    	} else if ( resourceInfoPath.size() == 0 ) {
    		path = "the root folder";
    	} else {
    		path = "folder ";
    		int size = resourceInfoPath.size();
    		for ( int i = 0; i < size; i++ ) {
    			ResourceInfo ri = (ResourceInfo)resourceInfoPath.elementAt(i);
    			// For a path of folders A then B the text reads "folder /A/B".
    			path += "/" + ri.getResourceName();
    		}
    	}
    	sbuf.append(	"The following account, password, and permission information "
    					+ "for "
    					+ path
    					+ " on CmapServer " + _privServer.getServerName() + " "
    					+ "was requested to be sent to you by the following user:\n"
    					+ "Name: " + requestor._name + "\n"
    					+ "Account: " + requestor._account + "\n"
    					+ "E-mail Id: " + requestor._email );
    	sbuf.append("\n\n");
    	
    	// for each element in matchingAcctInfos
    	int numAccountInfos = matchingAcctInfos.size();
    	debugPrintln(funcname + "matchingAcctInfos.size() == " + numAccountInfos);
    	for ( int i = 0; i < numAccountInfos; i++ ) {
    		AccountInfo ai = (AccountInfo)matchingAcctInfos.elementAt(i);
    		debugPrintln(funcname + "AccountInfo (" + i + ") == " + ai.toString());
    		sbuf.append("account: " + ai._account + "\n"
    				+ "password: " + ai._password + "\n"
    				+ "permissions: ");
    		// list the permissions
    		int nelements = ai._permissions.size();
        	for ( int j = 0; j < nelements; j++ ) {
        		if ( j > 0 ) {
        			sbuf.append(", ");
        		}
        		sbuf.append((String)ai._permissions.elementAt(j));
        	}
    		
    		sbuf.append("\n");
    	}
    	
    	debugPrintln("Send the following e-mail to " + emailId);
    	debugPrintln(sbuf.toString());
    	
    	PrivServer server = _privServer;
		// If this setting is missing, the EmailInfo constructor throws. That aborts the whole
		// request before any mail is queued.
		String from = (String)(PrivServer.getAppSettings().get("mail.cmapserver.email.address"));
    	System.out.println(funcname + "Sending an e-mail from " + from + " to " + emailId + ", because he requested some password information.");
    	return new EmailInfo(emailId, from, "The information you requested ...", sbuf.toString());
    	
    }
    
    
    
    
    //
    //
    // A value class for an e-mail addressed to a single recipient.
    //
    //
    private static class EmailInfo {
    	
    	public String _emailId;
    	public String _sender;
    	public String _subject;
    	public String _message;
    	
    	/**
    	 * Every field is required; a null argument throws NullPointerException.
    	 */
    	public EmailInfo(String emailId, String sender, String subject, String message) {
    		if ( emailId == null ) {
    			throw new NullPointerException("emailId");
    		}
        	if ( sender == null ) {
        		throw new NullPointerException("sender");
        	}
        	if ( subject == null ) {
        		throw new NullPointerException("subject");
        	}
        	if ( message == null ) {
        		throw new NullPointerException("message");
        	}
        	_emailId = emailId;
        	_sender = sender;
        	_subject = subject;
        	_message = message;
    	}
    }
    
    //
    // A simple structure holding an account, its password and its permissions.
    //
    private static class AccountInfo implements java.io.Serializable {
    	
    	String _account;
    	String _password;
    	Vector _permissions;
    	
    	public AccountInfo(String account, String password, Vector permissions) {
    		debugPrintln("AccountInfo <init>: account == " + account + " password == " + password + " permissions == " + permissions);
        	if ( account == null ) {
        		throw new NullPointerException("account");
        	}
        	if ( password == null ) {
        		throw new NullPointerException("password");
        	}
        	if ( permissions == null ) {
        		throw new NullPointerException("permissions");
        	}
    		_account = account;
    		_password = password;
    		_permissions = permissions;
    	}
    	
		// generate a convenient string representation for debugging purposes
		public String toString() {
			return "account:" + _account + " password:" + _password + " permissions:" + _permissions;
		}

    }
    
    //==================================================================
    //
    //
    //		utility methods
    //
    //
    //==================================================================
    
    // print progress messages if debug == true.
    private static void debugPrintln(String str) {
    	if ( _debug == true ) {
    		System.out.println(str);
    	}
    	return;
    }
    
    /**
     * Evaluated when the class is initialised, so PrivServer must be available by the first use of
     * this class.
     */
    private static PrivServer _privServer = PrivServer.getPrivServer();
    private static boolean _debug = false;
    
}
