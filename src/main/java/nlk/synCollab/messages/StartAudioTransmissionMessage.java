package nlk.synCollab.messages;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * This message is used to notify a client that an audio transmission has
 * been made available.  The message includes the RTP SSRC of the transmission.
 */
public class StartAudioTransmissionMessage extends Message
{
	/** The SSRC of the audio transmission. */
	private transient long _ssrc;

	/** The hashtable key for the SSRC. */
	private static final String SSRC_KEY = "ssrc";

	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 1;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = 492147572854121461L;

	/**
	 * Creates a <code>StartAudioTransmissionMessage</code> instance associated with the specified concept map.
	 *
	 * @param cmapResId the ID of the concept map which is the target of the action prescribed by 
	 * the message.
	 * @param ssrc the SSRC of the audio transmission.
	 */
	public StartAudioTransmissionMessage(ObjectId cmapResId, long ssrc)
	{
		// invoke the superclass constructor
		super(cmapResId, TRANSIENT_VARIABLE_COUNT);
		// The SSRC is held as a long so the full unsigned 32-bit range of an RTP SSRC fits without
		// becoming negative.
		_ssrc = ssrc;
	}

	/**
	 * Retrieves the SSRC of the audio transmission.
	 *
	 * @return the transmission SSRC.
	 */
	public long getSSRC()
	{
		return _ssrc;
	}

	/**
	 * Adds the message information to the storage hashtable.
	 */
	public void updateHashtable()
	{
		// invoke the superclass method
		super.updateHashtable();

		// add this class's attributes
		put(SSRC_KEY, new Long(_ssrc));

		// TRANSIENT_VARIABLE_COUNT is 1 to match this single key added to the superclass entries.
		return;
	}

	/**
	 * Extracts the message information from the storage hashtable.
	 *
	 * @exception EssentialFieldMissingXcp if there is required field missing from the hashtable.
	 * @exception IncompatibleVersionXcp if the hashtable contains data from a
	 * different version of this class and no conversion routine is available to
	 * converted from the old version to the one expected by this class.
	 * @exception VersionMismatchXcp if the version of the hashtable data is not
	 * that expected by this class but a conversion routine is available.
	 */
	public void updateTransients()
		throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		// invoke the superclass method
		super.updateTransients();

		// populate this class
		_ssrc = ((Long)get(SSRC_KEY)).longValue();
		
		return;
	}
}
