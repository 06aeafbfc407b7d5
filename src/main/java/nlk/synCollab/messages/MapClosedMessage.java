package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * This message is used to notify clients that the current session has been closed.
 */
public class MapClosedMessage extends Message
{
	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = -8208504992232018978L;

	/**
	 * Creates a <code>MapClosedMessage</code> for the specified concept map.
	 *
	 * @param cmapResId the ID of the concept map associated with the message.
	 * @param clientId the ID of the client to which the message is to be delivered.
	 */
	public MapClosedMessage(ObjectId cmapResId, ObjectId clientId)
	{
		// invoke the superclass constructor
		super(cmapResId, clientId, TRANSIENT_VARIABLE_COUNT);
	}
}
