package nlk.dtservice.data.message;

import java.io.Serializable;

/**
 * Represents the actual content of a particular message along with its
 * <code>MessageHeader</code>.
 * 
 * @see MessageHeader MessageHeader
 */
public class DTMessage implements Serializable 
{

	/**
	 * Creates a new instance of DTMessage.
	 * 
	 * @param header The <code>MessageHeader</code> for the message.
	 * @param msg The actual content of the message.
	 */
	public DTMessage(MessageHeader header, String msg){
		_header=header;
		_message=msg;
	}

    /**
     * Creates a new instance of DTMessage.
     * 
     * @param header The <code>MessageHeader</code> for the message.
     * @param msg The actual content of the message.
     * @param attachments The <code>Serializable Object</code>
     *                    containing attachments.
     */
	public DTMessage(MessageHeader header, String msg, Serializable attachments){
		// Delegates so header and message are set the same way as in the two-argument form.
		this(header,msg);
		_attachments=attachments;
	}

    /**
     * Gets the attachments to this message.
     * 
     * @return The <code>Serializable</code> attachments or <code>null</code> if
     *         there are no attachments.
     */
	public Serializable getAttachments(){
		return _attachments;
	}
	
	/**
	 * Gets the body of this message.
	 * 
	 * @return The <code>String</code> representing the body of the message.
	 */
	public String getMessage(){
		return _message;
	}

	/**
	 * Gets the header for this message.
	 * 
	 * @return The associated MessageHeader.
	 */
	public MessageHeader getHeader(){
		return _header;
	}
	
	/**
	 * Gets a <code>String</code> representation of this <code>DTMessage</code>.
	 * 
	 * <p>The <code>String</code> is formatted in a way that is considered neat and tidy.<br>
	 * Note: It does NOT include the attachment information.</p> 
	 * 
	 * @return The String
	 */
	public String toString(){
	    // Assumes the header, sender and receive date are non-null; a null header or date throws
	    // NullPointerException here.
	    StringBuffer sb=new StringBuffer();
	    sb.append("SUBJECT: ");
	    sb.append(_header.getSubject());
	    sb.append('\n');
	    sb.append("FROM: ");
	    sb.append(_header.getSender().toString());
	    sb.append('\n');
	    sb.append("DATE: ");
	    sb.append(_header.getReceiveDate().toString());
	    sb.append('\n');
	    sb.append('\n');
	    sb.append(_message);
	    return sb.toString();
	}

	/**
	 * Stays null when the two-argument constructor is used, which getAttachments reports as no
	 * attachments.
	 */
	protected Serializable _attachments=null;
	protected MessageHeader _header;
	protected String _message;
		
	/**
	 * Fixed serialVersionUID keeps already serialized messages readable after compatible changes.
	 */
	private static final long serialVersionUID = -6323461300421954859L;
}
