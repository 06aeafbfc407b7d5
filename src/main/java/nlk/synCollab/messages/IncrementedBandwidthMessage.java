package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * Used to load the link with incrementally larger packets so that the bandwidth
 * being used by the client can be gauged.
 */
public class IncrementedBandwidthMessage extends Message
{
	/** Actual byte buffer which will be included in the service reply. */
	private byte[] _bigObject;

	/** The default size of the byte buffer containing bandwidth filler data. */
	private static final int DEFAULT_BIG_OBJECT_SIZE = 100;

	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = 4217757061606282434L;

	/**
	 * Creates an incrementally larger byte buffer and calculates the size of the message.
	 *
	 * @param cmapResId the ID of the resource.
	 * @param currentBandwidth the current bandwidth used by the client.
	 * @param currentLimit the current session's overall bandwidth allowance.
	 */
	public IncrementedBandwidthMessage(ObjectId cmapResId, int currentBandwidth, int currentLimit)
	{
		// The superclass rejects a null resource ID before any buffer is allocated.
		super(cmapResId, TRANSIENT_VARIABLE_COUNT);
		int byteArraySize = currentBandwidth;

		// check if there is a current bandwidth measurement for the session
		if(byteArraySize > 0)
		{
			// multiply the current amount by ten
			byteArraySize = byteArraySize*10;

			// check if the increased amount is greater than the allowance
			if(currentLimit != 0 && byteArraySize > currentLimit)
			{
				// use the entire allowance
				byteArraySize = currentLimit;
			}

			// create the byte buffer for the big object
			_bigObject = new byte[byteArraySize];
		}
			// no bandwidth measurement is available - instantiate bandwidth filler to predefined default size
		else
		{
			// Zero or negative bandwidth both fall here, so a fresh session always starts with the
			// default filler size.
			_bigObject = new byte[DEFAULT_BIG_OBJECT_SIZE];
		}

		// set the bandwidth flag
		setEstimateBandwidth(System.currentTimeMillis());
		// calculate the message size
		estimateMessageSize();
	}

	/**
	 * Retrieves the filler data for the message.
	 *
	 * @return filler data.
	 */
	public byte[] getBigObject()
	{
		return _bigObject;
	}
}
