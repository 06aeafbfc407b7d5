package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * This message is used notify client(s) that their master status for
 * a particular session has changed. 
 */
public class SessionMasterChangedMessage extends Message
{	
	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = -4848133100755538730L;

	/**
	 * Creates a <code>SessionMasterChangedMessage</code> for the specified concept map.
	 *
	 * @param cmapResId the ID of the concept map associated with the message.
	 * @param sessionMasterId the ID of the new Session Master.
	 */
	public SessionMasterChangedMessage(ObjectId cmapResId, ObjectId sessionMasterId)
	{
		// invoke the superclass constructor
		super(cmapResId, sessionMasterId, TRANSIENT_VARIABLE_COUNT);
	}
}
