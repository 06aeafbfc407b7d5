package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * Abstract class to be extended by all classes implementing the RTP Reliability Layer abstraction.
 */
public abstract class RTPMessage extends Message
{
	/** Data packet to be reliably transmitted via the RTP Reliability Layer. */
	private byte[] _data;

	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = -4208830868358751571L;

	/**
	 * Creates an <code>RTPMessage</code> instance.
	 *
	 * @param cmapResId the ID of the concept map which is the target of the action prescribed by 
	 * the message.
	 * @param data data buffer that contains the payload of the RTP packet.
	 * @param subclassHashtableSize the number of variables in the subclass plus those in this
	 * class&#146;s hashtable.
	 * @exception NullPointerException if the resource ID is <code>null</code>.
	 */
	public RTPMessage(ObjectId cmapResId, byte[] data, int subclassHashtableSize)
	{
		// invoke the superclass constructor
		super(cmapResId, TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);
		// The buffer is kept by reference and may be null; nothing here checks it.
		_data = data;
	}

	/**
	 * Retrieves the data buffer associated with this message.
	 *
	 * @return the data buffer.
	 */
	public byte[] getData()
	{
		// Returns the same array the caller supplied, so changes through either reference are
		// shared.
		return _data;
	}
}
