package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * This message is used to notify a client that an audio transmission has
 * been stopped.
 */
public class StopAudioTransmissionMessage extends Message
{
	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = -952171679328186361L;

	/**
	 * Creates a <code>StopAudioTransmissionMessage</code> instance associated with the specified concept map.
	 *
	 * @param cmapResId the ID of the concept map which is the target of the action prescribed by 
	 * the message.
	 */
	public StopAudioTransmissionMessage(ObjectId cmapResId)
	{
		// invoke the superclass constructor
		super(cmapResId, TRANSIENT_VARIABLE_COUNT);
	}
}
