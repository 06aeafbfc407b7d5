/*
 * Stores each discussion thread as a mailbox file on disk, created and opened through the mailbox
 * factory at a path built from the folder path sequence the PrivServer reports for the resource.
 * Inside a mailbox, one message flagged by a custom header holds the thread info on its first line
 * and one user per following line. Every other live message is a post carrying Arrive-Time,
 * In-Reply-To and an optional serialized Java attachment. Each public method fetches its mailbox
 * through getMailbox, skips expunged, deleted and info messages, and maps mail, I/O and resio
 * failures to DTXcp codes; replacing the info message and pruning expired posts both mark messages
 * deleted and then expunge the mailbox.
 */
package nlk.dtservice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.Flags;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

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
import nlk.dtservice.mailbox.GenericMailboxFactory;
import nlk.dtservice.mailbox.Mailbox;
import nlk.dtservice.utils.Utils;
import nlk.exception.dt.DTXcp;
import nlk.exception.resio.ResioXcp;
import nlk.resio.PrivServer;
import nlk.resio.ProjectManager;
import nlk.util.MIMETypeFileInfoMapper;

public class DiscussionThreadDAOLocalImpl implements DiscussionThreadDAO
{
	/**
	 * Header whose value "true" marks the message holding thread info and the user list;
	 * isInfoMessage tests only the first value of it.
	 */
	private static final String INFO_MSG_FLAG=
		"DT-INFO-MSG";

	/**
	 * Header naming the Message-ID of the parent post; saveMessage sets it when a parent id is
	 * given and getHeader reads its first value back.
	 */
	private static final String REPLY_ID=
		"In-Reply-To";
	private static final String FROM=
		"From";
	/**
	 * Non-standard header holding the save time in milliseconds as decimal text;
	 * loadMessageHeaderList compares it with the expiration cutoff.
	 */
	private static final String ARRIVE_TIME=
		"Arrive-Time";

	/**
	 * Used as both address and personal name when a message has no From address that can be
	 * parsed.
	 */
	private static final String ANONYMOUS=
		"anonymous";
		
	/**
	 * Separator getFromAddress uses to join several From headers into one string before parsing.
	 */
	private static final String COMMA=
		",";
		
	/**
	 * Extension appended to every mailbox file name, looked up once at class load from the DT MIME
	 * type.
	 */
	private static final String FILE_EXTENSION= 
		MIMETypeFileInfoMapper.getFileExtension(Utils.DT_MIMETYPE);
		
	private PrivServer privServer;

	private Session _session;


	/**
	 * Creates mailbox files and opens them by absolute path; one instance per DAO.
	 */
	private GenericMailboxFactory _factory;

	public DiscussionThreadDAOLocalImpl(PrivServer p)
	{
		privServer= p;
		_factory=new GenericMailboxFactory();
	}

	/**
	 * Creates the mailbox file, appends an info message built from the properties with an empty
	 * user list, then re-registers the resource under folderId. Returns false when the factory
	 * reports no file was made, or when appending the info message fails, in which case the new
	 * file is removed again.
	 */
	@Override
	public boolean create(ObjectId folderId,
		ResourceInfo dtResourceInfo,
		DTProperties properties)throws DTXcp
	{
		boolean created=false;
		try {

			// The existence check runs before the factory call, so an existing thread fails with
			// DT_EXISTS instead of being reused.
			String fileName=getFilePathForCreateDT(folderId, dtResourceInfo);
			if(new File(fileName).exists())
				throw new DTXcp(DTXcp.DT_EXISTS);

			boolean mcreate = _factory.create(fileName);

			if(mcreate)
			{
				try
				{
					DiscussionThreadInfo info=
						new DiscussionThreadInfo(properties);
					Mailbox mailbox= getMailbox(folderId, dtResourceInfo);
					MimeMessage msg=makeInfoMessage(info, new DTUserList());
					mailbox.append( msg );
					// created is set before the registry calls; if they throw ResioXcp the method
					// leaves by exception, so true is returned only when both succeed.
					created=true;
					// Drops the resource's registry entry before adding it to folderId.
					ProjectManager.deleteResourceEntry(dtResourceInfo.getResourceId());
					ProjectManager.addResourceInfoToFolder(folderId, dtResourceInfo);
				}
				catch (MessagingException xcp)
				{
					System.out.println(
						"IMAP-Helper:[ERROR ADDING DT-INFO] DELETING DT MAILBOX");

					File f =new File(fileName);
					if(f.exists())f.delete();
				}
				catch ( ResioXcp resioXcp)
				{
					// The mailbox file is removed only if it exists as a regular file; a
					// SecurityException is logged and the resio error is still mapped below.
					String mailboxFileName=getFilePathForDT(folderId, dtResourceInfo);

					if(mailboxFileName!=null)
					{
						try
						{
							File dtFile = new File(mailboxFileName);
							if(dtFile.exists()&&dtFile.isFile())
							{
								dtFile.delete();
							}
							else
							{
								if(!dtFile.isFile())
								{
									System.out.println("Mailbox cannot be deleted bacause of is not a File.");
								}
							}
						}
						catch(SecurityException secXcp)
						{
							System.out.println("Mailbox cannot be deleted bacause of a SecurityException.");
						}

					}

					// Resio code 6 becomes NO_PATH_FOR_FOLDER_ID; any other resio code becomes
					// INTERNAL_SERVER_ERROR.
					switch(resioXcp.getCode())
					{
						case 6:
							throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
						default: throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR);


					}
				}

			}
		}
		catch (IOException xcp) { throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR); }
	return created;
	}

	/**
	 * Path of an existing thread's mailbox; the thread's own resource id is passed in the folder
	 * id position.
	 */
	protected String getFilePathForDT(
		DiscussionThread dt)
		throws DTXcp
	{
		return getFilePathForDT(dt.getResourceInfo().getResourceId(), dt.getResourceInfo());
	}

	/**
	 * Walks the sequence from PrivServer from its last element down to index 1, joining with the
	 * platform separator, then appends a separator, the resource name and FILE_EXTENSION. The
	 * element at index 0 is not used: for a sequence [x, y, z] and name n the parts joined are z,
	 * y and n plus the extension.
	 */
	protected String getFilePathForDT(
	ObjectId folderId,
	ResourceInfo dtResourceInfo) throws DTXcp
	{
		String ret = null;
		try
		{

			Vector pathSequence = privServer.getFolderPathToResource(folderId, dtResourceInfo.getResourceId());

			int size= pathSequence.size();

			StringBuffer s = new StringBuffer();
			for(int i = size - 1; i > 0; i--)
			{
				s.append((String)pathSequence.elementAt(i));
				if(i>0)s.append(File.separator);
			}

			s.append(File.separator); // append last separator
			s.append(dtResourceInfo.getResourceName());
			s.append(FILE_EXTENSION);
			
			

			// getAbsolutePath resolves a relative result against the JVM working directory.
			ret = new File(s.toString()).getAbsolutePath();
		}
		catch(ResioXcp xcp)
		{
			throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
		}
		if (ret != null)
		{
			System.out.println("\t DT: returning path = "+ret);
		}
		else
		{
			log(dtResourceInfo, "NO PATH FOR FOLDER ID.");
			throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
		}

	return ret;
	}


	/**
	 * Same construction as getFilePathForDT, but the loop runs down to index 0, so every element
	 * is joined: for [x, y, z] and name n the result is z/y/x/n plus FILE_EXTENSION, made
	 * absolute. Used by create and by getMailbox(folderId, ...).
	 */
	protected String getFilePathForCreateDT(
		ObjectId folderId,
		ResourceInfo dtResourceInfo) throws DTXcp
	{
		String ret = null;
		try
		{
			Vector pathSequence = privServer.getFolderPathToResource(folderId, dtResourceInfo.getResourceId());

			int size= pathSequence.size();




			StringBuffer s= new StringBuffer();


			for(int i=size-1;i>=0;i--)
			{
				s.append((String)pathSequence.elementAt(i));
				if(i>0)s.append(File.separator);
			}
			s.append(File.separator); // append last separator

			s.append(dtResourceInfo.getResourceName());
			s.append(FILE_EXTENSION);		


			ret=new File(s.toString()).getAbsolutePath();
		}
		catch(ResioXcp xcp)
		{
			throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
		}
	
		if (ret != null)
		{
			System.out.println("\t DT: returning path = "+ret);
		}
		else
		{
			log(dtResourceInfo, "NO PATH FOR FOLDER ID.");
			throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
		}

		return ret;
	}


	protected InternetAddress getFromAddress(MimeMessage msg)
	{
		InternetAddress address=null;
		try
		{
			// Several From header values are joined with a comma; only the first parsed address is
			// kept.
			String strAddress=msg.getHeader(FROM, COMMA);
			if (strAddress!=null)
			{
				strAddress=strAddress.trim();
				if (!strAddress.equals(""))
				{
					try
					{
						// false asks JavaMail for non-strict parsing; an empty result leaves
						// address null.
						InternetAddress[] addresses=InternetAddress.parse(strAddress, false);
						if (addresses!=null && addresses.length>0)
							address=addresses[0];
					}
					catch (MessagingException e)
					{
						// On a parse error the hand-written parseAddress gets a second try; an
						// unsupported charset in its decoding yields null.
						System.out.println("DiscussionThreadDAOLocalImpl::getFromAddress ERROR Parsing Address from Message: "+strAddress);
						try
						{
							System.out.println("DiscussionThreadDAOLocalImpl::getFromAddress trying to parse it again");
							address=parseAddress(strAddress);
							System.out.println("DiscussionThreadDAOLocalImpl::getFromAddress Parsed Correctly");
						}
						catch (UnsupportedEncodingException e1)
						{
							address=null;
						}
						
					}
				}
			}
		}
		catch (MessagingException e)
		{
			System.out.println("DiscussionThreadDAOLocalImpl::getFromAddress ERROR Retrieving Address from Message");
		}
		return address;
	}

	/**
	 * Scans one address by hand: text inside quotes or square brackets and any loose characters
	 * form the personal name, text inside angle brackets forms the address, and a backslash inside
	 * any delimited part copies the next character literally.
	 */
	protected InternetAddress parseAddress(String s)throws UnsupportedEncodingException
	{	
		boolean finish=false;
		int len= s.length();
		StringBuffer sbAddress= new StringBuffer();
		StringBuffer sbPersonal= new StringBuffer();
		
		// Scanning stops at the first comma, colon or semicolon met outside a delimited part, so
		// only the first address is read.
		for(int j=0; !finish && j<len;j++)
		{
			char c=s.charAt(j);
				switch (c)
				{
					case ',':
					case ':':
					case ';':		
						finish=true;
						break;
					
					// After the closing delimiter the inner loop's increment has already moved
					// past it, and the outer j++ moves one more, so the character right after each
					// closing quote, bracket or angle is not examined.
					case '"':
						j++;
						boolean escapeMode=false;;
						boolean finishQuote=false;
						for(;!finishQuote && j<len;j++)
						{
							char c2=s.charAt(j);
							if(escapeMode)
							{
								sbPersonal.append(c2);
								escapeMode=false;
							}
							else
							{
								switch(c2)
								{
									case '\\':
											escapeMode=true;
											break;
										
									case '"':
											finishQuote=true;
											break;
											
									default:	
											sbPersonal.append(c2); 
								}
							}
						}
						break;
							
					case '[':
						j++;
						escapeMode=false;
						finishQuote=false;
						for (;!finishQuote && j<len; j++)
						{
							char c2=s.charAt(j);
							if(escapeMode)
							{
								sbPersonal.append(c2);
								escapeMode=false;
							}
							else
							{
								switch(c2)
								{
									case '\\':
											escapeMode=true;
											break;
											
									case ']':
											finishQuote=true;
											break;
											
									default:
											sbPersonal.append(c2);
								}
							}
						}
						break;
					
					// Only this branch fills the address buffer.
					case '<':
						j++;
						escapeMode=false;
						finishQuote=false;
						for(;!finishQuote && j<len;j++)
						{
							char c2=s.charAt(j);
							if(escapeMode)
							{
								sbAddress.append(c2);
								escapeMode=false;
							}
							else
							{
								switch(c2)
								{
									case '\\':
											escapeMode=true;
											break;
											
									case '>':
											finishQuote=true;
											break;
											
									default:
											sbAddress.append(c2);
								}
							}
						}
						break;
					
					// Line breaks and tabs are dropped, so folded header text joins without them.
					case '\r':
					case '\n':
					case '\t':
						break;
					// Any other character, spaces included, goes to the personal name.
					default: sbPersonal.append(c);	
												
				}
		}
		
		String address=sbAddress.toString().trim();
		String personal=sbPersonal.toString().trim();
		if(address.trim().equals(""))
		{
			address=personal;
			personal="";
		}
		else
			personal=MimeUtility.decodeText(personal);
		return new InternetAddress(address, personal);
	}

/**
 * Returns null for expunged, deleted or info messages; otherwise builds a MessageHeader from the
 * mail headers.
 */
protected MessageHeader getHeader(
	MimeMessage msg
	) throws MessagingException {
		
		MessageHeader header=null;
		if (!msg.isExpunged() && !msg.isSet(Flags.Flag.DELETED) && !isInfoMessage(msg)){
			
			String[] arriveTimeHeader=msg.getHeader(ARRIVE_TIME);
			long mArriveTime=0;
			// A missing or non-numeric Arrive-Time becomes Long.MAX_VALUE, which is never below an
			// expiration cutoff, so such messages are never pruned by loadMessageHeaderList.
			if (arriveTimeHeader!=null){
				try{
					mArriveTime=Long.parseLong(arriveTimeHeader[0]);
				}
				catch (NumberFormatException formatXcp){
					mArriveTime=Long.MAX_VALUE;
				}
			}
			else {
				mArriveTime=Long.MAX_VALUE;
			}
			String mSubject=msg.getSubject();
			InternetAddress address=getFromAddress(msg);
			DTUser mFrom=null;
			// With no parsable From, the poster is recorded as anonymous.
			if (address!=null)
				mFrom=new DTUser(address.getAddress(),address.getPersonal());
			else
				mFrom=new DTUser(ANONYMOUS, ANONYMOUS);

			String mId=msg.getMessageID();
			String[] reply=msg.getHeader(REPLY_ID);
			String mReplyId=null;
			if (reply!=null&&reply.length>0)
				mReplyId=reply[0];
			Date mDate=msg.getSentDate();
			
			// The attachments flag is true for any multipart message, even one with only a text
			// part.
			header = new MessageHeader(mFrom, mId, mSubject, mReplyId, mDate, mArriveTime, hasAttachments(msg));
			mFrom=null;
			mReplyId=null;
		}
	return header;
	}

	/**
	 * Scans from the last index down to 0 and returns the first live info message met, which is
	 * the one stored last; null when the mailbox has none.
	 */
	protected MimeMessage getInfoMessage(Mailbox mailbox) throws
	FileNotFoundException,
	MessagingException,
	IOException
	{
		int nMsgs=mailbox.getMessageCount();
		MimeMessage infoMsg=null;
		for(int j=nMsgs-1; infoMsg==null&&j>=0;j--)
		{
			MimeMessage msg=mailbox.getMessage(j);
			if (!msg.isExpunged() && !msg.isSet(Flags.Flag.DELETED) && isInfoMessage(msg))
				infoMsg=msg;
		}
	return infoMsg;
	}

	protected Mailbox getMailbox(
		DiscussionThread dt) throws
		FileNotFoundException,
		DTXcp,
		IOException
	{
		return _factory.getMailbox( getFilePathForDT(dt) );
	}

	/**
	 * Resolves the path through getFilePathForCreateDT; create calls this right after the factory
	 * has made the file.
	 */
	protected Mailbox getMailbox(
		ObjectId folderId,
		ResourceInfo dtResourceInfo) throws
	FileNotFoundException,
	DTXcp,
	IOException
	{
		return _factory.getMailbox( getFilePathForCreateDT(folderId, dtResourceInfo) );
	}


	protected boolean hasAttachments(MimeMessage msg) throws MessagingException
	{
		return msg.isMimeType("multipart/*");
	}

	protected boolean isInfoMessage(MimeMessage msg) throws MessagingException
	{
		boolean isInfoMsg=false;
		String[] header=msg.getHeader(INFO_MSG_FLAG);
		// Only the first value of the flag header is checked, and it must equal "true" exactly.
		if (header!=null && header[0].equals(Boolean.TRUE.toString()))
			isInfoMsg=true;
	return isInfoMsg;
	}

	/**
	 * Finds the message by Message-ID and deserializes the first body part whose content comes
	 * back as an InputStream. Returns null for info, deleted or expunged messages, for single-part
	 * messages, or when no such part exists; an unknown id raises MESSAGE_NOT_FOUND.
	 */
	@Override
	public Serializable loadAttachments(
		DiscussionThread dt,
		String msgId)
	throws DTXcp
	{
		Serializable attachments=null;
		try
		{
			Mailbox mailbox= getMailbox(dt);
			MimeMessage m=mailbox.getMessage(msgId);
			if (m==null)
				throw new DTXcp(DTXcp.MESSAGE_NOT_FOUND);
			if (!m.isExpunged() && !m.isSet(Flags.Flag.DELETED) && !isInfoMessage(m))
			{
				Object content=m.getContent();
				if ( content instanceof Multipart )
				{
					Multipart contentMultipart=(Multipart)content;
					int partCount=contentMultipart.getCount();
					// The loop stops once attachments is non-null, so a stream that deserializes
					// to null lets the scan continue to later parts.
					for (int i=0; attachments==null && i<partCount; i++)
					{
						BodyPart part=contentMultipart.getBodyPart(i);
						Object partContent=part.getContent();
						if ( partContent instanceof InputStream )
						{
							ObjectInputStream obj_in = new ObjectInputStream( (InputStream) partContent);
							attachments=(Serializable) obj_in.readObject();
						}
					}
				}
			}
		}
		catch (ClassNotFoundException classNotFoundXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, classNotFoundXcp.getMessage());
		}
		catch (IOException ioXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, ioXcp.getMessage());
		}
		catch (MessagingException msgXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, msgXcp.getMessage());
		}
	return attachments;
	}

	/**
	 * Parses the text before the first newline of the latest info message as DiscussionThreadInfo.
	 * Returns null when there is no info message, its content is not a String, or the text has no
	 * newline or starts with one.
	 */
	@Override
	public DiscussionThreadInfo loadInfo(DiscussionThread dt) throws
	DTXcp
	{
		DiscussionThreadInfo info=null;
		try
		{
			Mailbox mailbox= getMailbox(dt);
			MimeMessage infoMsg=getInfoMessage(mailbox);
			if (infoMsg!=null)
			{
				Object content=infoMsg.getContent();
			
				if (content instanceof String) // TODO ¿CHECKEAR EL TIPO? O DEJAR INTERNAL SERVER ERROR?
				{
					String txt=(String)content;
					int endOfLine=txt.indexOf('\n');
					if (endOfLine>0)
					{
						info=new DiscussionThreadInfo(txt.substring(0,endOfLine));
					}
				}
			}
		}
		catch (IOException ioXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, ioXcp.getMessage());
		}
		catch (MessagingException msgXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, msgXcp.getMessage());
		}
	return info;
	}

	/**
	 * Plain string content becomes the message text; for multipart, the first String part is the
	 * text and, only when getAttachments is true, the first InputStream part is deserialized.
	 * Other content types, and info, deleted or expunged messages, give null.
	 */
	@Override
	public DTMessage loadMessage(
		DiscussionThread dt,
		MessageHeader header,
		boolean getAttachments)
		throws DTXcp
	{
		DTMessage msg=null;
		try
		{
			Mailbox mailbox= getMailbox(dt);
			MimeMessage m=mailbox.getMessage(header.getMsgId());
			if (m == null)
				throw new DTXcp(DTXcp.MESSAGE_NOT_FOUND);
			if(!m.isExpunged() && !m.isSet(Flags.Flag.DELETED) && !isInfoMessage(m))
			{
				Object content=m.getContent();
				if ( content instanceof String )
				{
					msg=new DTMessage(header, (String)content);
				}
				else
					if ( content instanceof Multipart )
				{
					Multipart contentMultipart=(Multipart)content;
					int partCount=contentMultipart.getCount();
					String msgTxt=null;
					Serializable attachments=null;
					for (int i=0; i<partCount; i++)
					{
						BodyPart part=contentMultipart.getBodyPart(i);
						Object partContent=part.getContent();
						// A part is taken as text only while msgTxt is still null; later String
						// parts fall to the else branch and are ignored. msgTxt stays null if no
						// part is a String.
						if (msgTxt==null && partContent instanceof String)
						{
							msgTxt=(String)partContent;
						}
						else
							if (getAttachments&&attachments==null&&partContent instanceof InputStream)
						{
							ObjectInputStream obj_in = new ObjectInputStream( (InputStream) partContent);
							attachments=(Serializable) obj_in.readObject();
						}
					}
					// The two-argument constructor is used whenever no attachment was read,
					// including every call with getAttachments false.
					if (attachments==null)
						msg=new DTMessage(header, msgTxt);
					else
						msg=new DTMessage(header, msgTxt, attachments);
				}
			}
		}
		catch (ClassNotFoundException classNotFoundXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, classNotFoundXcp.getMessage());
		}
		catch (IOException ioXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, ioXcp.getMessage());
		}
		catch (MessagingException msgXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, msgXcp.getMessage());
		}
	return msg;
	}
	
	

	/**
	 * Collects headers of live posts, deleting those that arrived before the cutoff, sorts when
	 * needed and expunges. Returns null when the mailbox holds no messages.
	 */
	@Override
	public MessageHeaderList loadMessageHeaderList(DiscussionThread dt, int expirationTime) throws
	DTXcp
	{
		MessageHeaderList msgHeaders=null;
		try
		{
			Mailbox mailbox= getMailbox(dt);
			int nMsg=mailbox.getMessageCount();
			if(nMsg>0)
			{
				msgHeaders=new MessageHeaderList(nMsg*2, 0);
				long expDate=0L;
				boolean needsSorting=false;
				// expirationTime is in days; zero or negative keeps expDate at 0, which turns
				// pruning off. For 7 days the cutoff is now minus 7*24*3600*1000 = 604800000 ms;
				// the 24L literal makes the product a long, so large day counts do not overflow
				// int.
				if (expirationTime > 0)
				{
					expDate=System.currentTimeMillis()-(expirationTime*24L*3600*1000L);
				}
				for(int i=0; i<nMsg; i++)
				{
					MimeMessage msg=mailbox.getMessage(i);
					if(!msg.isExpunged()&&!msg.isSet(Flags.Flag.DELETED) && !isInfoMessage(msg))
					{
						// getHeader cannot return null here, since the same three checks were just
						// passed.
						MessageHeader header=getHeader(msg);
						if  (expDate>0&&header.getArriveTime()<expDate)
						{
							// Expired posts are only marked here, by Message-ID; the expunge below
							// removes them.
							mailbox.delete(msg.getMessageID());
						}
						else
							if (msgHeaders.addElement(header))
							needsSorting=true;
					}
				}
				// Sorting runs only when addElement returned true for at least one header.
				if (needsSorting)
					msgHeaders.sort();
			}
			//Se supone que aca ya tengo todos los headers en memoria
			//sobre todo el subject, por lo tanto expunjo el mailbox
			mailbox.expunge();
		}
		catch (FileNotFoundException xcp)
		{
			// Only this method reports a missing mailbox file as DT_NOT_FOUND; the other loaders
			// catch FileNotFoundException as an IOException and report INTERNAL_SERVER_ERROR.
			throw new DTXcp(DTXcp.DT_NOT_FOUND);
		}
		catch (IOException xcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, xcp.getMessage());
		}
		catch (MessagingException msgXcp)
		{
			msgXcp.printStackTrace();
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, msgXcp.getMessage());
		}
	return msgHeaders;
	}
	
	
	/**
	 * Reads each line after the first line of the latest info message as one DTUserInfo. Returns
	 * null when there is no info message, its content is not a String, or the text has no newline
	 * or starts with one.
	 */
	@Override
	public DTUserList loadUserList(DiscussionThread dt) throws
	DTXcp
	{
		DTUserList userList=null;
		try
		{
			Mailbox mailbox= getMailbox(dt);
			MimeMessage infoMsg=getInfoMessage(mailbox);
			if (infoMsg!=null)
			{
				Object content=infoMsg.getContent();
				if (content instanceof String) // TODO ¿CHECKEAR EL TIPO? O DEJAR INTERNAL SERVER ERROR?
				{
					String txt=(String)content;
					int endOfLine=txt.indexOf('\n');
					if (endOfLine>0)
					{
						// Moves past the newline itself so reading starts on the first user line.
						endOfLine++;
						try
						{
							// Any exception while reading user lines is swallowed, so the returned
							// list holds the users parsed before the failing line.
							BufferedReader reader=new BufferedReader(new StringReader(txt.substring(endOfLine)));
							userList=new DTUserList();
							for(String userLine=reader.readLine(); userLine!=null; userLine=reader.readLine())
								userList.addDTUserInfo(new DTUserInfo(userLine));
							reader.close();
						}
						catch (Exception xcp)
						{}
					}
				}
			}
		}
		catch (IOException ioXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, ioXcp.getMessage());
		}
		catch (MessagingException msgXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, msgXcp.getMessage());
		}
	return userList;
	}

	/**
	 * Prints only when Utils.DEBUG is set, prefixed with the resource name when one is given.
	 */
	private void log(ResourceInfo dtResourceInfo, String msg)
	{
		if (Utils.DEBUG )
		{
			if(dtResourceInfo != null)
				System.out.println("DT:\"" + dtResourceInfo.getResourceName() + "\"-> " + msg);
			else
				System.out.println("DT: " + msg);
		}
	}

	/**
	 * Builds the info message with the flag header set to "true" and a text body of the info
	 * string, a newline, then the user list string; loadInfo and loadUserList split on that first
	 * newline.
	 */
	protected MimeMessage makeInfoMessage(
		DiscussionThreadInfo info,
		DTUserList userList)
		throws MessagingException
	{
		MimeMessage infoMsg=new MimeMessage(_session);
		infoMsg.addHeader( INFO_MSG_FLAG, Boolean.TRUE.toString() );
		infoMsg.setSubject("DT-INFO: DO NOT MODIFY THIS MESSAGE!");
		infoMsg.setText( info.toString() +"\n"+userList.toString() );
	return infoMsg;
	}

	/**
	 * Replaces the info message. The new one is built before the mailbox is opened, the old one is
	 * marked deleted, and the new one is appended. If the append fails, the old one is undeleted
	 * and the error is rethrown as INTERNAL_SERVER_ERROR, so the mailbox keeps its previous info
	 * message.
	 */
	@Override
	public void save(
		DiscussionThread dt,
		DiscussionThreadInfo info,
		DTUserList userList) throws
	DTXcp
	{
		try
		{
			MimeMessage infoMsg=makeInfoMessage(info,userList);
			Mailbox mailbox= getMailbox(dt);
			MimeMessage oldDTInfoMsg=getInfoMessage(mailbox);
			if (oldDTInfoMsg!=null)
			{
				mailbox.delete( oldDTInfoMsg.getMessageID() );
			}
			try
			{
				mailbox.append( infoMsg );
			}
			catch (Exception xcp)
			{
				//Vuelve atras el cambio.
				if (oldDTInfoMsg!=null)
			   	{
					mailbox.undelete( oldDTInfoMsg.getMessageID() );
			   	}
				throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, xcp.getMessage());
			}
			// Expunge comes last, so the old info message is removed only after the new one is
			// stored.
			mailbox.expunge();
		}
		catch (IOException ioXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, ioXcp.getMessage());
		}
		catch (MessagingException msgXcp)
		{
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, msgXcp.getMessage());
		}
	}

	@Override
	public MessageHeader saveMessage(
		DiscussionThread dt,
		String subject,
		String message,
		Serializable attachments,
		DTUser user,
		String parentId)
		throws DTXcp
	{
		MessageHeader header=null;
		try
		{
			MimeMessage msg= new MimeMessage(_session);
			InternetAddress address=
			new InternetAddress( user.getUserId(), user.getFullName() );
			msg.setFrom( address );
			msg.setSubject( subject );
			
			// Arrive-Time NO ES ESTANDAR
			long time= System.currentTimeMillis();
			// getHeader parses this value back with Long.parseLong, and the header returned below
			// carries the same time.
			msg.addHeader( ARRIVE_TIME, Long.toString(time));
			
			Date sentDate = new Date();
			msg.setSentDate(sentDate);
			if(parentId!=null) msg.setHeader(REPLY_ID, parentId);
			// With attachments the body is multipart: a text part followed by one part carrying
			// the serialized object through ObjectDataSource, which the loaders expect to read
			// back as an InputStream.
			if (attachments != null)
			{
				MimeMultipart multipart=new MimeMultipart();
				MimeBodyPart text=new MimeBodyPart();
				text.setText(message);
				multipart.addBodyPart(text);
				if (attachments!=null)
				{
					MimeBodyPart attach=new MimeBodyPart();
					ObjectDataSource ds=new ObjectDataSource(attachments, "x-java/x-java.lang.Object" );
					attach.setDataHandler(new DataHandler(ds));
					multipart.addBodyPart(attach);
				}
				msg.setContent(multipart);
			}
			else
			{
				msg.setText(message);
			}
			// saveChanges updates the headers, and in JavaMail this assigns the Message-ID; it
			// must run before append and before getMessageID is read for the returned header.
			msg.saveChanges();
			Mailbox mailbox= getMailbox(dt);
			mailbox.append(msg);

			header = new MessageHeader(user,
							   msg.getMessageID(),
							   subject,
							   parentId,
							   msg.getSentDate(),
							   time,
							   attachments!=null);
		}
		catch (Exception xcp)
		{
			// Every failure, including a bad address encoding or a missing mailbox, becomes
			// INTERNAL_SERVER_ERROR.
			throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR, xcp.getMessage());
		}
	return header;
	}

	/**
	 * No store is held between calls, so there is nothing to release.
	 */
	@Override
	public void closeStore() { }

	/**
	 * Resolves the path with the resource id in the folder id position, removes the registry entry
	 * and the folder link under the cached project id, then deletes the file and returns
	 * File.delete's result. A missing file raises NO_PATH_FOR_FOLDER_ID.
	 */
	@Override
	public boolean delete(ObjectId projectId, ResourceInfo dtResourceInfo) throws DTXcp
	{
		try
		{
			String f=getFilePathForDT(dtResourceInfo.getResourceId(),dtResourceInfo);
			File dt=new File(f);
			if (dt.exists())
			{
				ProjectManager.deleteResourceEntry(dtResourceInfo.getResourceId());
				ProjectManager.deleteResourceInfoFromFolder(dtResourceInfo.getCachedProjectId(),dtResourceInfo.getResourceId());
				return dt.delete();
			}
			else
			{
				throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
			}
		}  catch (ResioXcp resioXcp) {
		  	// Resio code 6 maps to NO_PATH_FOR_FOLDER_ID and any other code to
		  	// INTERNAL_SERVER_ERROR, as in create.
		  	switch(resioXcp.getCode()) {
			  case 6:
				throw new DTXcp(DTXcp.NO_PATH_FOR_FOLDER_ID);
			  default: throw new DTXcp(DTXcp.INTERNAL_SERVER_ERROR);
		}
		}
	}
}
