package nlk.dtservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.FetchProfile;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.FolderNotFoundException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.NoSuchProviderException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.search.MessageIDTerm;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;
import nlk.dtservice.data.dt.DTProperties;
import nlk.dtservice.data.dt.DiscussionThreadInfo;
import nlk.dtservice.data.message.DTMessage;
import nlk.dtservice.data.message.MessageHeader;
import nlk.dtservice.data.message.MessageHeaderList;
import nlk.dtservice.data.message.ObjectDataSource;
import nlk.dtservice.data.user.DTUser;
import nlk.dtservice.data.user.DTUserInfo;
import nlk.dtservice.data.user.DTUserList;
import nlk.dtservice.imapServer.IMAPConnectionListener;
import nlk.dtservice.utils.Utils;
import nlk.exception.dt.DTXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.util.MIMETypeFileInfoMapper;

/**
 * Glue logic between the Discussion Thread and resio classes. Creates the
 * IMAP mailboxes for discussion threads and is the layer that talks to the
 * IMAP store.
 */

public class DiscussionThreadDAOImpl implements DiscussionThreadDAO {

	private static final String DATE = "Date";

	private static final String FROM = "From";

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String ARRIVE_TIME = "Arrive-Time";

	private static final String FILE_EXTENSION = MIMETypeFileInfoMapper.getFileExtension(Utils.DT_MIMETYPE);
	// helper fields
	private static final String ANONYMOUS = "anonymous";
	private static final String INFO_MSG_FLAG = "DT-INFO-MSG";
	private static final String COMMA = ",";
	private static final String SUBJECT = "Subject";
	private static final String MESSAGE_ID = "Message-ID";
	private static final String REPLY_ID = "In-Reply-To";
	private static final String EMPTY_STRING = "";

	protected PrivServer _privServer;
	protected Session _session;
	protected Store _store;
	protected int		_port;

	public DiscussionThreadDAOImpl(PrivServer privServer) throws DTXcp {
		_privServer = privServer;
		// IMAP port from the server settings
		String portStr = _privServer.getSetting("server.imap.port");
		// The default is used when the setting is missing or not a number; parseInt on null also
		// throws and lands in the catch.
		_port = 5143;
		
		try {
			_port = Integer.parseInt(portStr);
		} catch (Exception xcp) {
			// keep the default port
		}
		
		
		Properties properties = new Properties();
		properties.put("mail.store.protocol", "imap");
		properties.put("mail.host", "127.0.0.1");
		properties.put("mail.imap.host", "127.0.0.1"+":"+Integer.toString(_port));
		properties.put("mail.imap.user", "cmap");
		properties.put("mail.from", "cmap@dtserver.example");
		_session = Session.getInstance(properties);
		try {

			// The listener is started before the store is probed. The connect and close only check
			// that the store is reachable, and any failure aborts construction with
			// INTERNAL_SERVER_ERROR.
			new IMAPConnectionListener(_port).start();
			_store = _session.getStore();
			_store.connect("127.0.0.1",_port, "cmap", "");
			_store.close();
		} catch (Exception xcp) {
			xcp.printStackTrace();
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, xcp.getMessage());
		}

	}

	/**
	 * Creates an IMAP mailbox for a DT resource, connecting to the store
	 * if necessary, and stores a DT info message in it for later use.
	 * 
	 * @param folderId
	 * folder that will contain the DT resource
	 * @param dtResourceInfo
	 * resource info of the DT
	 * @param properties
	 * containing the necessary information
	 * @return true if the mailbox was created, false if it could not be stored
	 * @throws DTXcp
	 * specifying the server error code and its error message
	 */
	@Override
	public boolean create(ObjectId folderId, ResourceInfo dtResourceInfo,  DTProperties properties) throws DTXcp {
		boolean created = false;
		Folder folder = null;
		try {
			folder = getFolder(folderId,dtResourceInfo);
			
			if ( folder.exists() )
				throw new DTXcp(
					DTXcp.DT_EXISTS,
					dtResourceInfo.getResourceId().toString());
			else {
				folder.create(Folder.HOLDS_MESSAGES);
				// Mailbox creation and the info message go together. If appending fails, the
				// mailbox is deleted again and created stays false.
				try {
					DiscussionThreadInfo info =
						new DiscussionThreadInfo(properties);
					folder.open(Folder.READ_WRITE);
					// create info message for later use
					Message[] messages =
						new Message[] {
							makeInfoMessage(
								info,
								new DTUserList())};
					folder.appendMessages(messages);
					
					created = true;
					folder.close(false);
					System.out.println("\tDT: create() Closing Store");
					// Each operation closes the shared store when done; the next getFolder call
					// reconnects.
					folder.getStore().close();
					// Any existing registry entry for the resource is removed before it is added
					// to the folder, so it is registered only once.
					ProjectManager.deleteResourceEntry(dtResourceInfo.getResourceId());
					ProjectManager.addResourceInfoToFolder(folderId,dtResourceInfo);
				} catch (MessagingException xcp) {
					System.out.println("IMAP-Helper:[ERROR ADDING DT-INFO]"+" DELETING DT MAILBOX");
					if (folder != null) {
						// remove mailbox
						if (folder.isOpen()) {
							folder.close(false);
						}
						folder.delete(true);
					}
				} 
			}
		} catch(ResioXcp resioXcp){
			// On a resio failure the mailbox file on disk is removed, so a half-created DT does
			// not remain. Resolving the path can itself throw DTXcp.
			String mailbox = getFilePathForDT(folderId,dtResourceInfo);
			if(mailbox != null){
				try{
					File dtFile = new File(mailbox);
					if(dtFile.exists() && dtFile.isFile()){
						dtFile.delete();
					} else if(!dtFile.isFile()){
						System.out.println("Mailbox cannot be deleted because of is not a File.");
					} 
				}catch(SecurityException secXcp){
					System.out.println("Mailbox cannot be deleted bacause of a SecurityException.");
				}
			}
			// Only resio code 6 is reported as NO_PATH_FOR_FOLDER_ID; every other code becomes
			// INTERNAL_SERVER_ERROR.
			switch(resioXcp.getCode()){
				case 6:
					throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
				default :
					throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR);
			}
		} catch (NoSuchProviderException noProviderXcp ) {
			noProviderXcp.printStackTrace();
			System.err.println("IMAP Service provider is not installed, please revise your jar files");
		} catch(MessagingException xcp){
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR);
		}
		return created;
	}
	
	
	protected String getFilePathForDT(DiscussionThread dt)	throws DTXcp {
		return getFilePathForDT(dt.getResourceInfo().getResourceId(),dt.getResourceInfo());
	}
	
	protected String getFilePathForDT(ObjectId folderId,ResourceInfo dtResourceInfo) throws DTXcp{
		String pathForFolder;
		try {
			// The vector is walked from its last element to its first. For ["proj","root"] and
			// name "t", the path is root/proj/t plus FILE_EXTENSION, made absolute. An empty
			// vector gives a path starting with the separator.
			Vector pathSequence = _privServer.getFolderPathToResource(folderId,dtResourceInfo.getResourceId());
			int size = pathSequence.size();
			StringBuffer s = new StringBuffer();
			int i = size-1;
			for(; i >= 0; i--){
				s.append((String)pathSequence.elementAt(i));
				if(i > 0) s.append(File.separator);
			}
			s.append(File.separator);
			s.append(dtResourceInfo.getResourceName());
			s.append(FILE_EXTENSION);
			pathForFolder = new File(s.toString()).getAbsolutePath();
		} catch(ResioXcp xcp) {
			throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
		}
		if(pathForFolder == null ){
			log(dtResourceInfo,"NO PATH FOR FOLDER ID.");
			throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
		}
		System.out.println("\t DT: returning path = "+pathForFolder);
		return pathForFolder;
	}

	protected Folder getFolder(DiscussionThread dt)
													throws MessagingException, DTXcp {
		// The store is shared and closed after each operation, so it is reconnected on demand.
		// This overload logs in as cmapdt, the others as cmap.
		if (!_store.isConnected()) {
			_store.connect("127.0.0.1",_port, "cmapdt", "");
		}
		return _store.getFolder(getFilePathForDT(dt));
	}
	
	protected Folder getFolder(ObjectId folderId,ResourceInfo dtResourceInfo)
																					 throws MessagingException, DTXcp {
		if (!_store.isConnected()) {
			_store.connect("127.0.0.1",_port, "cmap", "");
		}
		String pathForFolder;
		try {
			Vector pathSequence = _privServer.getFolderPathToResource(folderId,dtResourceInfo.getResourceId());
			int size = pathSequence.size();
			StringBuffer s = new StringBuffer();
			int i = size-1;
			for(; i >= 0; i--){
				s.append((String)pathSequence.elementAt(i));
				if(i > 0) s.append(File.separator);
			}
			s.append(File.separator);
			s.append(dtResourceInfo.getResourceName());
			s.append(FILE_EXTENSION);
			pathForFolder = new File(s.toString()).getAbsolutePath();
		} catch(ResioXcp xcp) {
			throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
		}
		if(pathForFolder == null) {
			log(dtResourceInfo,"NO PATH FOR FOLDER ID.");
			throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
		}
		System.out.println("\t DT: Create path = "+pathForFolder);
		return _store.getFolder(pathForFolder);
	}
	protected Folder getFolderForDelete(ObjectId folderId,ResourceInfo dtResourceInfo)
	throws MessagingException, DTXcp {
		if (!_store.isConnected()) {
			// The no-argument connect takes host and user from the session properties set in the
			// constructor.
			_store.connect();
		}
		String pathForFolder = getFilePathForDT(folderId,dtResourceInfo);
		if(pathForFolder == null) {
			log(dtResourceInfo,"NO PATH FOR FOLDER ID.");
			throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
		}
		System.out.println("\t DT: Delete path = "+pathForFolder);
		return _store.getFolder(pathForFolder);
	}

	/**
	 * Retrieves a MessageHeader from a given MimeMessage
	 * @param msg message to read the header from
	 * @return the header, or null for deleted, expunged or info messages
	 */
	protected MessageHeader getHeader(MimeMessage msg) throws MessagingException {
		MessageHeader header = null;
		if (	!msg.isExpunged() &&
				!msg.isSet(Flags.Flag.DELETED) &&
				!isInfoMessage(msg)) {
			String[] arriveTimeHeader = msg.getHeader(ARRIVE_TIME);
			// A missing or unparsable Arrive-Time becomes Long.MAX_VALUE rather than 0, which
			// keeps the message above any expiry cutoff.
			long mArriveTime = 0L;
			if (arriveTimeHeader != null) {
				try {
					mArriveTime =
						Long.parseLong(arriveTimeHeader[0]);
				} 
				catch(NumberFormatException formatXcp) {
					mArriveTime = Long.MAX_VALUE;
				}
			} else {
				mArriveTime = Long.MAX_VALUE;
			}

			String mSubject = msg.getSubject();
			// All From headers are joined with commas and parsed non-strictly. Only the first
			// address is used, and ANONYMOUS fills in when none parse.
			InternetAddress[] addresses =
				InternetAddress.parse(
					msg.getHeader(FROM, COMMA),
					false );
			DTUser mFrom = null;
			if ( addresses != null && addresses.length > 0 ) {
				InternetAddress address = addresses[0];
				mFrom = new DTUser(address.getAddress(),address.getPersonal());
			} else {
				mFrom = new DTUser(ANONYMOUS, ANONYMOUS);
			}

			String mId = msg.getMessageID();

			String[] reply = msg.getHeader(REPLY_ID);
			String mReplyId = null;

			if ( reply != null && reply.length > 0 ) {
				mReplyId = reply[0];
			}

			Date mDate = msg.getSentDate();
			header = new MessageHeader(mFrom,mId,mSubject,mReplyId,mDate,mArriveTime,hasAttachments(msg));
			mFrom = null;
			mReplyId = null;
		}
		return header;
	}

	/**
	 * Retrieves the MimeMessage that holds the DT info
	 * @param folder mailbox to search
	 * @return the newest info message, or null if there is none
	 * @throws MessagingException
	 */
	protected MimeMessage getInfoMessage(Folder folder)
		throws MessagingException {
		MimeMessage infoMsg = null;
		Message[] allMessages =
			folder.getMessages(1, folder.getMessageCount());
		if (allMessages != null) {
			int nMsgs = allMessages.length;
			// Scanning from the end makes the newest info message win, and the loop stops at the
			// first match. Older info messages may still be present until they are expunged.
			for (int j = nMsgs - 1; infoMsg == null && j >= 0; j--) {
				MimeMessage msg = (MimeMessage) allMessages[j];
				if (	!msg.isExpunged() &&
						!msg.isSet(Flags.Flag.DELETED) &&
						isInfoMessage(msg)) {
					infoMsg = msg;
				}
			}
		}
		return infoMsg;
	}

	protected boolean hasAttachments(MimeMessage msg)
		throws MessagingException {
		// Any multipart message counts as having attachments.
		return msg.isMimeType("multipart/*");
	}

	protected boolean isInfoMessage(MimeMessage msg)
		throws MessagingException {
	boolean isInfoMsg = false;
		String[] header = msg.getHeader(INFO_MSG_FLAG);
		// Only the first value of the header counts, and it must equal "true" exactly.
		if (  header != null &&
		header[0].equals(Boolean.TRUE.toString())) {
		isInfoMsg = true;
		}
	return isInfoMsg;
	}

	@Override
	public Serializable loadAttachments (
		DiscussionThread dt, 
		String msgId
	) throws DTXcp {
		Serializable attachments = null;
		Folder folder = null;
		try {
			MessageIDTerm msgID = new MessageIDTerm(msgId);
			folder = getFolder(dt);
			folder.open(Folder.READ_ONLY);
			Message[] messages = folder.search(msgID);
			// The folder is closed here because the throw skips the close below.
			if (messages == null || messages.length == 0) {
				folder.close(false);
				throw new DTXcp(DTXcp.MESSAGE_NOT_FOUND);
			} else {
				// Only the first match is used. Deleted, expunged or info messages yield null.
				MimeMessage m = (MimeMessage) messages[0]; //Messagges should be unique
				if (	!m.isExpunged() &&
						!m.isSet(Flags.Flag.DELETED) &&
						!isInfoMessage(m)) {
					Object content = m.getContent();
					if ( content instanceof Multipart ) {
						Multipart contentMultipart = (Multipart) content;
						int partCount = contentMultipart.getCount();
						// Only the first InputStream part is deserialized; the loop stops once one
						// is read.
						for (int i = 0; attachments == null && i < partCount; i++) {
							BodyPart part = contentMultipart.getBodyPart(i);
							Object partContent = part.getContent();
							if (partContent instanceof InputStream) {
								ObjectInputStream obj_in =
									new ObjectInputStream((InputStream)partContent);
								attachments = (Serializable) obj_in.readObject();
							}
						}
					}
				}
			}
			folder.close(false);
		} catch (ClassNotFoundException classNotFoundXcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,classNotFoundXcp.getMessage());
		} catch (IOException ioXcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,ioXcp.getMessage());
		} catch (FolderNotFoundException folderNotFoundXcp) {
			throw new DTXcp(DTXcp.DT_NOT_FOUND);
		} catch ( NoSuchProviderException noProviderXcp ) {
			noProviderXcp.printStackTrace();
			System.err.println("IMAP Service provider is not installed, please revise your jar files");
		} catch(MessagingException msgXcp){
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,msgXcp.getMessage());
		}
		return attachments;
	}

	/**
	 * Reads from mailbox Information for a DT
	 * Information is saved in message flagged with INFO_MSG_FLAG flag
	 * @param dt Discussion Thread to get info for
	 * @return DiscussionThreadInfo object for given DT
	 * @see DiscussionThread
	 * @see DiscussionThreadInfo
	 */
	@Override
	public DiscussionThreadInfo loadInfo(DiscussionThread dt)
																													throws DTXcp {
		DiscussionThreadInfo info = null;
		Folder folder = null;
		try {
			folder = getFolder(dt);
			folder.open(Folder.READ_ONLY);
			MimeMessage infoMsg = getInfoMessage(folder);
			if (infoMsg != null) {
				Object content = infoMsg.getContent();
				if (content instanceof String) {
					String txt = (String) content;
					int endOfLine = txt.indexOf('\n');
					// The info line must be non-empty and end with a newline. Text without one
					// yields null info.
					if (endOfLine > 0) {
						info =
							new DiscussionThreadInfo(
								txt.substring(0, endOfLine));
					}
				}
			}
			folder.close(false);
			System.out.println("\tDT: loadInfo() Closing Store");
			folder.getStore().close();
		} catch (IOException ioXcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,ioXcp.getMessage());
		} catch (FolderNotFoundException folderNotFoundXcp) {
			throw new DTXcp(DTXcp.DT_NOT_FOUND);
		} catch ( NoSuchProviderException noProviderXcp ) {
			noProviderXcp.printStackTrace();
			System.err.println("IMAP Service provider is not installed, please revise your jar files");
		} catch(MessagingException msgXcp){
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,msgXcp.getMessage());
		}
		return info;
	}

	/**
	 * Loads given DTMessage from mailbox
	 * @param dt discussion thread
	 * @param header Message description to load
	 * @param getAttachments whether attachments are read as well
	 * @return DTMessage which is corresponding to given MessageHeader, or null
	 * if it is deleted or not a plain or multipart message
	 * @see MessageHeader
	 * @see DTMessage
	 */
	@Override
	public DTMessage loadMessage(
		DiscussionThread dt, 
		MessageHeader header,
		boolean getAttachments
	) throws DTXcp {
		DTMessage msg = null;
		Folder folder = null;
		try {
			MessageIDTerm msgID = new MessageIDTerm(header.getMsgId());
			folder = getFolder(dt);
			folder.open(Folder.READ_ONLY);
			Message[] messages = folder.search(msgID);
			if(messages == null || messages.length == 0){
				folder.close(false);
				throw new DTXcp(DTXcp.MESSAGE_NOT_FOUND);
			} else {
				MimeMessage m = (MimeMessage) messages[0]; //Messagges should be unique
				if (!m.isExpunged() && !m.isSet(Flags.Flag.DELETED) && !isInfoMessage(m)) {
					Object content = m.getContent();
					if (content instanceof String) {
						msg = new DTMessage(header, (String)content);
					} else if (content instanceof Multipart) {
						Multipart contentMultipart = (Multipart) content;
						int partCount = contentMultipart.getCount();
						String msgTxt = null;
						Serializable attachments = null;
						for (int i = 0; i < partCount; i++) {
							BodyPart part = contentMultipart.getBodyPart(i);
							Object partContent = part.getContent();
							// The first text part is the body. Later text parts are ignored, and
							// the first stream part is read only when attachments are requested.
							if ( msgTxt == null && partContent instanceof String ) {
								msgTxt = (String) partContent;
							} else if (
								getAttachments &&
								attachments == null &&
								partContent instanceof InputStream ) {
								ObjectInputStream obj_in =
									new ObjectInputStream((InputStream)partContent);
								attachments = (Serializable) obj_in.readObject();
							}
						}
						if ( attachments == null ) {
							msg = new DTMessage(header,msgTxt);
						} else {
							msg = new DTMessage(header,msgTxt,attachments);
						}
					}
				}
			}
			folder.close(false);
			System.out.println("\tDT: loadMessage() Closing Store ");
			folder.getStore().close();
		} catch (ClassNotFoundException classNotFoundXcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,classNotFoundXcp.getMessage());
		}catch (IOException ioXcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,ioXcp.getMessage());
		} catch (FolderNotFoundException folderNotFoundXcp) {
			throw new DTXcp(DTXcp.DT_NOT_FOUND);
		} catch ( NoSuchProviderException noProviderXcp ) {
			noProviderXcp.printStackTrace();
			System.err.println("IMAP Service provider is not installed, please revise your jar files");
		} catch(MessagingException msgXcp){
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,msgXcp.getMessage());
		}
		return msg;
	}

	/**
	 * Retrieves list of headers related to DT
	 * @param dt DiscussionThread object to get list of headers for
	 * @param expirationTime days after which messages are flagged as deleted, 0 or less for never
	 * @return MessageHeaderList object with headers
	 * @see MessageHeader
	 * @see MessageHeaderList
	 * @see DTMessage
	 */
	@Override
	public MessageHeaderList loadMessageHeaderList(DiscussionThread dt, int expirationTime) throws
																																 	 DTXcp {
		MessageHeaderList msgHeaders = null;
		Folder folder = null;
		try {
			folder = getFolder(dt);
			// Opened read-write because the expiry pass flags old messages as deleted.
			folder.open(Folder.READ_WRITE);
			// retrieve all folder messages
			Message[] messages =
				folder.getMessages(1, folder.getMessageCount());
			if (messages != null) {
				FetchProfile fp = new FetchProfile();
				fp.add(ARRIVE_TIME);
				fp.add(CONTENT_TYPE);
				fp.add(FetchProfile.Item.ENVELOPE);
				fp.add(MESSAGE_ID);
				fp.add(REPLY_ID);
				folder.fetch(messages, fp);
				int nMsg = messages.length;
				msgHeaders = new MessageHeaderList(nMsg * 2, 0);
				boolean needsSorting = false;
				long expDate = 0;
				
				if(expirationTime > 0) {
					// expirationTime is in days
					expDate = System.currentTimeMillis()-expirationTime*86400000L;
				}
				for (int i = 0; i < nMsg; i++) {
					MimeMessage msg = (MimeMessage) messages[i];
					if (	!msg.isExpunged() &&
							!msg.isSet(Flags.Flag.DELETED) &&
							!isInfoMessage(msg)) {
						//Get a MessageHeader object from MimeMessage
						MessageHeader header = getHeader(msg);
						// With no expiry expDate stays 0 and nothing is dropped. A header whose
						// arrive time came out as Long.MAX_VALUE is never below the cutoff, so it
						// never expires.
						if(expDate > 0 && header.getArriveTime() < expDate){
							// Flagging alone does not remove the message; the close(true) below
							// expunges it, so expired messages are gone for good after this call.
							msg.setFlag(Flags.Flag.DELETED,true);
						} else {
							// Sorting runs only if some addElement call returned true.
							if ( msgHeaders.addElement(header)) {
								needsSorting = true;
							}
						}
					}
				}
				if ( needsSorting ) msgHeaders.sort();
			}
			// Expunge on close, so messages flagged deleted during the expiry pass are removed
			// permanently.
			folder.close(true);
			System.out.println("\tDT: loadMessageHeaderList() Closing Store");
			folder.getStore().close();
		} catch (FolderNotFoundException folderNotFoundXcp) {
			throw new DTXcp(DTXcp.DT_NOT_FOUND);
		} catch ( NoSuchProviderException noProviderXcp ) {
			noProviderXcp.printStackTrace();
			System.err.println("IMAP Service provider is not installed, please revise your jar files");
		}catch(MessagingException msgXcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,msgXcp.getMessage());
		}
		return msgHeaders;
	}

	/**
	 * Retrieves user list for DT
	 * @param dt DiscussionThread to get userlist for
	 * @return DTUserList object associated with Discussion Thread
	 * @see DiscussionThread
	 * @see DTUserList
	 */
	@Override
	public DTUserList loadUserList(DiscussionThread dt) throws DTXcp {
		DTUserList userList = null;
		Folder folder = null;
		try {
			MimeMessage infoMsg = null;
			folder = getFolder(dt);
			folder.open(Folder.READ_ONLY);
			Message[] allMessages =
				folder.getMessages(1, folder.getMessageCount());
			if (allMessages != null) {
				int nMsgs = allMessages.length;
				for (int j = nMsgs - 1; infoMsg == null && j >= 0; j--) {
					MimeMessage msg = (MimeMessage) allMessages[j];
					if (	!msg.isExpunged() &&
							!msg.isSet(Flags.Flag.DELETED) &&
							isInfoMessage(msg)) {
						infoMsg = msg;
					}
				}
			}
			Object content = infoMsg != null ? infoMsg.getContent() : null;
			if (content instanceof String) {
				String txt = (String) content;
				int endOfLine = txt.indexOf('\n');
				if (endOfLine > 0) {
					// user lines follow the first (info) line
					endOfLine++;
					try {
						BufferedReader reader =
							new BufferedReader(
								new StringReader(
									txt.substring(endOfLine)));
						userList = new DTUserList();
						String userLine = reader.readLine();
						while (userLine != null) {
							userList.addDTUserInfo(
								new DTUserInfo(userLine));
							userLine = reader.readLine();
						}
						reader.close();
					} catch (Exception xcp) {
					}
				}
			}
			folder.close(false);
			System.out.println("\tDT: loadUserList() Closing Store");
			folder.getStore().close();
		} catch (IOException ioXcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,ioXcp.getMessage());
		} catch (FolderNotFoundException folderNotFoundXcp) {
			throw new DTXcp(DTXcp.DT_NOT_FOUND);
		} catch ( NoSuchProviderException noProviderXcp ) {
			noProviderXcp.printStackTrace();
			System.err.println("IMAP Service provider is not installed, please revise your jar files");
		} catch(MessagingException msgXcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,msgXcp.getMessage());
		}
		return userList;
	}

	private void log(ResourceInfo dtResourceInfo, String msg) {
		// Prints only when Utils.DEBUG is set.
		if (Utils.DEBUG) {
			if (dtResourceInfo != null) {
				System.out.println(
					"DT:" + "\"" +
						dtResourceInfo.getResourceName() +
						"\"" + "-> " +
						msg);
			} else {
				System.out.println("DT: " + msg);
			}
		}
	}

	/**
	 * Generate util message for saving in IMAP mailbox information related to a DT
	 * @param info DT Info object to save
	 * @param userList userlist related to DT
	 * @return IMAP MessageObject
	 * @throws MessagingException
	 * @see DiscussionThreadInfo
	 * @see DTUserList
	 * @see MimeMessage
	 */
	protected MimeMessage makeInfoMessage(
		DiscussionThreadInfo info, 
		DTUserList userList
	) throws MessagingException {
		MimeMessage infoMsg = new MimeMessage(_session);
		infoMsg.addHeader(INFO_MSG_FLAG, Boolean.TRUE.toString());
		infoMsg.setSubject(  "DT-INFO: DO NOT MODIFY THIS MESSAGE!");
		// Info and users share one text body. The first line is the info and each later line is
		// one user; loadInfo and loadUserList rely on this, so info.toString() must not contain a
		// newline.
		infoMsg.setText( info.toString() + "\n" + userList.toString());
		return infoMsg;
	}

	/**
	 * Save Info of DT into IMAP mailbox
	 * @param dt Disucssion Thread handle
	 * @param info Info obj to save into mailbox related to DT
	 * @param userList userList to save into mailbox related to DT
	 * @throws DTXcp containing a numeric errorCode and error message indicating the problem
	 * @see DTXcp
	 * @see DiscussionThread
	 * @see DiscussionThreadInfo
	 * @see DTUserList
	 */
	@Override
	public void save(
		DiscussionThread dt, 
		DiscussionThreadInfo info, 
		DTUserList userList
	) throws DTXcp {
		Folder folder = null;
		try {
			// The info message is built before the folder is opened, so a failure here leaves
			// nothing open.
			Message[] msgs = new Message[] { makeInfoMessage(info, userList)};
			folder = getFolder(dt);
			folder.open(Folder.READ_WRITE);
			MimeMessage oldDTInfoMsg = getInfoMessage(folder);
			// The old info message is only flagged here; it is expunged by close(true) once the
			// new one has been appended, so a failed append never leaves the mailbox without info.
			if(oldDTInfoMsg != null) oldDTInfoMsg.setFlag(Flags.Flag.DELETED, true);
			try {
				folder.appendMessages(msgs);
			} catch (MessagingException xcp) {
				// Undo the flag and close without expunging, so the old info message survives a
				// failed append.
				if (oldDTInfoMsg != null) {
					oldDTInfoMsg.setFlag(Flags.Flag.DELETED, false);
				}
				folder.close(false);
				throw xcp;
			}
			folder.close(true);
			System.out.println("\tDT: save() Closing Store");
			folder.getStore().close();
		} catch (FolderNotFoundException folderNotFoundXcp) {
			throw new DTXcp(DTXcp.DT_NOT_FOUND);
		} catch ( NoSuchProviderException noProviderXcp ) {
			noProviderXcp.printStackTrace();
			System.err.println("IMAP Service provider is not installed, please revise your jar files");
		} catch(MessagingException msgXcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,msgXcp.getMessage());
		}
	}

	/**
	 * Stores new DT Message into IMAP mailbox
	 * @param dt Discussion Thread handle
	 * @param subject Subject for given Comment
	 * @param message Message to save
	 * @param attachments attached information
	 * @param user user who wants to save message
	 * @param parentId either id of parent message if this assumes as an reply message
	 * or null if new topic
	 * @return MessageHeader object with saved information, or null if the
	 * mailbox does not exist
	 * @throws DTXcp
	 * @see DiscussionThread
	 * @see DTMessage
	 * @see DTXcp
	 * @see MessageHeader
	 */

	@Override
	public MessageHeader saveMessage(
		DiscussionThread dt, 
		String subject, 
		String message, 
		Serializable attachments,
		DTUser user, 
		String parentId
	) throws DTXcp {
		MessageHeader header = null;
		try {
			MimeMessage msg = new MimeMessage(_session);
			InternetAddress address = new InternetAddress(user.getUserId(), user.getFullName());
			msg.setFrom(address);
			msg.setSubject(subject);
			long time = System.currentTimeMillis();
			msg.addHeader(ARRIVE_TIME, Long.toString(time));
			Date sentDate = new Date();
			msg.setSentDate(sentDate);
			// In-Reply-To carries the parent's Message-ID; a null parentId makes a new topic.
			if ( parentId != null ) msg.setHeader(REPLY_ID, parentId);
			if (attachments != null) {
				MimeMultipart multipart = new MimeMultipart();
				MimeBodyPart text = new MimeBodyPart();
				text.setText(message);
				multipart.addBodyPart(text);
				if (attachments != null) {
					MimeBodyPart attach = new MimeBodyPart();
					ObjectDataSource ds = new ObjectDataSource(
						attachments,
						"x-java/x-java.lang.Object");
					attach.setDataHandler(new DataHandler(ds));
					multipart.addBodyPart(attach);
				}
				msg.setContent(multipart);
			} else {
				msg.setText(message);
			}
			// saveChanges sets the Message-ID header, so it must run before getMessageID() is read
			// for the returned header.
			msg.saveChanges();
			Folder folder = getFolder(dt);
			// If the mailbox is missing, nothing is appended and null is returned.
			if ( folder.exists() ) {
				folder.open(Folder.READ_WRITE);
				Message[] msgs = new Message[] { msg };
				folder.appendMessages(msgs);
				header =
					new MessageHeader(
						user,
						msg.getMessageID(),
						subject,
						parentId,
						msg.getSentDate(),
						time,
						attachments != null);
				folder.close(false);
				System.out.println("\tDT: saveMessage() Closing Store");
				folder.getStore().close();
			}
			return header;
		} catch(Exception xcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,xcp.getMessage());
		}
	}
	
	
	/**
	 * Deletes the DT mailbox and its resource entries.
	 * @param projectId
	 * @param dtResourceInfo
	 * @return true if success or exception if fail
	 * @throws DTXcp
	 */
	@Override
	public boolean delete(
		ObjectId projectId,
		ResourceInfo dtResourceInfo
	) throws DTXcp {
		try{
			if (!_store.isConnected()) {
				_store.connect("127.0.0.1",_port, "cmap", "");
			}
			Folder dtFolder = _store.getFolder(getFilePathForDT(dtResourceInfo.getResourceId(),dtResourceInfo));
			// A folder must be closed before it is deleted. Registry entries are removed only
			// after the mailbox delete succeeds.
			if(dtFolder.isOpen()) dtFolder.close(true);
			dtFolder.delete(true);
			ProjectManager.deleteResourceEntry(dtResourceInfo.getResourceId());
			ProjectManager.deleteResourceInfoFromFolder(
				dtResourceInfo.getCachedProjectId(), 
				dtResourceInfo.getResourceId()
			);
			return true;
		} catch (FolderNotFoundException folderNotFoundXcp) {
			throw new DTXcp(DTXcp.DT_NOT_FOUND);
		} catch(MessagingException msgXcp) {
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR,msgXcp.getMessage());
		} catch(ResioXcp resioXcp){
			switch(resioXcp.getCode()){
				case 6:
					throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
				default :
					throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR);
			}
		} 
	}

	@Override
	public void closeStore() {
		try {
			System.out.println("\tCLOSING THE STORE!!!");
			// Closes the shared store; later operations reconnect through getFolder.
			_store.close();
		} catch (MessagingException e) {
			e.printStackTrace();
		}
		
	}
	
}
