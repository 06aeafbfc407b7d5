package nlk.synCollab.messages;

import nlk.base.ObjectId;

/**
 * This class is used to request a copy of the latest version of a concept map from a specific client.
 */
public class GetMapFromClientMessage extends Message
{
	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 0;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = -7139603991164069614L;

	/**
	 * Creates a <code>GetMapFromClientMessage</code> for the specified concept map requested from the specified client
	 *
	 * @param cmapResId the ID of the concept map contained in this message.
	 * @param clientId the ID of the client from which the map is requested.
	 */
	public GetMapFromClientMessage(ObjectId cmapResId, ObjectId clientId)
	{
		// invoke the superclass constructor
		super(cmapResId, clientId, TRANSIENT_VARIABLE_COUNT);
	}
}
