package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * This message is used to notify an in-session client that it should no
 * longer be receiving audio.
 */
public class StopAudioReceptionMessage extends Message
{
	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = 2525074205536106668L;

	/**
	 * Creates a <code>StopAudioReceptionMessage</code> for the specified concept map.
	 *
	 * @param cmapResId the ID of the concept map contained in this message.
	 */
	public StopAudioReceptionMessage(ObjectId cmapResId)
	{
		// invoke the superclass constructor
		super(cmapResId, TRANSIENT_VARIABLE_COUNT);
	}
}
