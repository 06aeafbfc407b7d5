package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * This message is used to notify an in-session client that it should start receiving audio.
 */
public class StartAudioReceptionMessage extends Message
{
	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = 5727813202283155785L;

	/**
	 * Creates a <code>StartAudioReceptionMessage</code> for the specified concept map.
	 *
	 * @param cmapResId the ID of the concept map contained in this message.
	 */
	public StartAudioReceptionMessage(ObjectId cmapResId)
	{
		// invoke the superclass constructor
		super(cmapResId, TRANSIENT_VARIABLE_COUNT);
	}
}
