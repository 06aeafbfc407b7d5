package nlk.synCollab.messages;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Chat message.
 * 
 */
public class ChatMessage extends Message
{
    //////////////////////////////////////////////////	
    ///////////////// public //////////////////////////
    //////////////////////////////////////////////////

    /**
     * Chat message constructor.
     * <p>
     * @param cmapResId            the resource id of concept map
     * @param senderId             the client id of message sender
     * @param body                 the body of the chat message
     */
    public ChatMessage(ObjectId cmapResId,
                       ObjectId senderId,
                       String body)
    {
        super(cmapResId,
              senderId,
              TRANSIENT_VARIABLE_COUNT);

        if (body == null)
        {
            throw new NullPointerException("body");
        }

        _messageBody = body;
    }


    /**
     * Set message object.
     * <p>
     * @param object the message object
     */
    public void setMessageObject(Object object)
    {
        _messageObject = object;
    }
    

    /**
     * Get message body.
     * <p>
     * @return the message body
     */
    public String getMessageBody()
    {
        return _messageBody;
    }


    /**
     * Get message object.
     * <p>
     * @return the message object
     */
    public Object getMessageObject()
    {
        return _messageObject;
    }


    /**
     * @see Message#updateHashtable
     */
    public void updateHashtable()
    {
        super.updateHashtable();

        // The body is always written. The constructor guarantees it is non-null, but
        // updateTransients can later set it to null.
        put(MESSAGE_BODY_KEY, _messageBody);
        
        // The message object is optional, so it is written only when set; an absent key reads back
        // as null.
        if (_messageObject != null)
        {
            put(MESSAGE_OBJECT_KEY, _messageObject);
        }
    }


    /**
     * @see Message#updateTransients
     */
    public void updateTransients() throws EssentialFieldMissingXcp,
                                          IncompatibleVersionXcp,
                                          VersionMismatchXcp 
    {
        super.updateTransients();

        _messageBody = (String) get(MESSAGE_BODY_KEY);

        // The message object is read without a presence check, so a message sent without one
        // restores it as null.
        _messageObject = get(MESSAGE_OBJECT_KEY);
    }


    //////////////////////////////////////////////////	
    ///////////////// private /////////////////////////
    //////////////////////////////////////////////////


    private transient String _messageBody;          // the body of the message

    private transient Object _messageObject = null;

    /**
     * The spelling of this key is part of the wire format. Correcting it would make old and new
     * peers unable to read each other's chat bodies.
     */
    private static final String MESSAGE_BODY_KEY = "messade_body";

    private static final String MESSAGE_OBJECT_KEY = "message_object";

    /**
     * Two transient fields, the body and the optional message object.
     */
    private static final int TRANSIENT_VARIABLE_COUNT = 2;

    private static final long serialVersionUID = -7745391995541339963L;
}
