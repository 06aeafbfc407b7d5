package nlk.dtservice.data.message;

import java.io.Serializable;
import java.util.Date;

import nlk.base.ObjectId;
import nlk.dtservice.data.user.DTUser;

/**
 * Contains all the relevant information about a particular post in a
 * <code>DiscussionThread</code> with the exception of the actual body of the message.
 */
public class MessageHeader implements Serializable {
	
	public static final String ANONYMOUS="anonymous";
	
	/**
	 * Creates a new instance of MessageHeader.<br>
	 * Creates a new unique MessageId if 'id' is <code>null</code>.
	 * 
	 * @param sender The DTUser that sent this message.<br>
	 *               If <code>null</code>, an anonymous <code>DTUser</code> is used.
	 * @param id The unique id for this message.<br>
	 *           If <code>null</code>, a new unique id will be
	 *           created.<br>(See {@link nlk.base.ObjectId})
	 * @param subject The subject of this message.<br>
	 *                If <code>null</code>, a new unique id is used.
	 */
	public MessageHeader(DTUser sender,String id,String subject,String replyId,java.util.Date recDate, long arriveTime,
                         boolean hasAttachments){
		// Null id and null subject both get a fresh ObjectId string, so the subject is never null.
		_msgId=id==null ? new ObjectId().toString() : id;
		_subject=subject==null ? new ObjectId().toString() : subject;
		// A null sender is replaced by a DTUser built from the ANONYMOUS constant, so getSender
		// never returns null.
		_sender=sender==null ? new DTUser(ANONYMOUS,ANONYMOUS) : sender;
		_replyId=replyId;
		_receiveDate=recDate;
		_read=false;
		_arriveTime = arriveTime;
        _hasAttachments = hasAttachments;
	}
	
	public long getArriveTime(){
		return _arriveTime;
	}

	/**
	 * Headers are kept ordered by this value. Changing it on a header already stored in a
	 * MessageHeaderList leaves that list unsorted until sort() runs.
	 */
	public void setArriveTime(long arriveTime){
		_arriveTime = arriveTime;
	}
	
	/**
	 * Gets the unique id for this message.
	 * @return Unique id for this message.
	 */
	public String getMsgId(){
		return _msgId;
	}
	
	/**
	 * Gets the subject of this message.
	 * 
	 * @return The subject of this message.
	 */
	public String getSubject(){
		return _subject;
	}
	
	/**
	 * Gets the sender of this message.
	 * 
	 * @return The sender of this message; an anonymous <code>DTUser</code>
	 *         if no sender was given.
	 */
	public DTUser getSender(){
		return _sender;
	}
	
	/**
	 * Gets the message queue id of the message to which this is a reply.
	 * 
	 * <p>If this message is not a reply then it will return <code>null</code>.</p>
	 * 
	 * @return The ID of the parent message.
	 */
	public String getReplyId(){
		return _replyId;
	}
	
	/**
	 * Gets the date and time on the server this message was received.
	 * 
	 * @return The Date this message was recieved on the server.
	 * @see java.util.Date
	 */
	public Date getReceiveDate(){
		return _receiveDate;
	}

    /**
	 * Gets the status of the read flag on this message.
	 * 
	 * @return <code>true</code> if the message has been read;
     *         <code>false</code> otherwise.
	 */
	public boolean getReadStatus(){
		return _read;
	}
    
    /**
     * Whether the message header indicates that the message with which it is
     * associated has attachments.
     * 
     * @return <code>true</code> if the message has attachments<br>
     *         and <code>false</code> otherwise.
     */
	public boolean hasAttachments(){
        return _hasAttachments;
    }
	
    /**
	 * Sets the read flag status for this message.
	 * 
	 * <p>The flag is not serialized.</p>
	 * 
	 * @param read <code>true</code> means the message has been read;
     *             <code>false</code> means it has not.
	 */
	public void setReadStatus(boolean read){
		_read=read;
	}
    
	private Date _receiveDate;
	/**
	 * Transient, so a deserialized header always starts as unread.
	 */
	private transient boolean _read=false;
	private String _msgId;
	private String _subject;
	private String _replyId=null;
	private long _arriveTime;
    private boolean _hasAttachments;
	/**
	 * The field initializers run before the constructor body, which then overwrites them.
	 */
	private DTUser _sender=null;
	
	private static final long serialVersionUID = 2438393544355629656L;
}
