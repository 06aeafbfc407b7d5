package nlk.synCollab.messages;

import java.util.Vector;

import nlk.base.ConceptMap;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * This message is used to send a concept map to a specific client.
 */
public class SendMapToClientMessage extends Message
{
	/** The ID of the client who requested the map. */
	private transient ObjectId _mapRequesterId;

	/** The concept map being sent. */
	private transient ConceptMap _cmap;

	/** The last confirmed service sequence number. */
	private transient long _lastConfirmedServiceSequence;

	/** The last applied client sequence number. */
	private transient long _lastAppliedClientSequence;

	/** The transient entities needed by this concept map. */
	private Vector _transientEntities;

	/** The hashtable key for the map requester ID. */
	private static final String MAP_REQUESTER_ID_KEY = "map_requester_id";

	/** The hashtable key for the concept map. */
	private static final String CMAP_KEY = "cmap";

	/** The hashtable key for the last confirmed service sequence number. */
	private static final String LAST_CONFIRMED_SERVICE_SEQUENCE_KEY = "last_confirmed_service_sequence";

	/** The hashtable key for the last applied client sequence number. */
	private static final String LAST_APPLIED_CLIENT_SEQUENCE_KEY = "last_applied_client_sequence";

	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 4;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = 6353963666190553314L;

	/**
	 * Creates a <code>SendMapToClientMessage</code> for the specified concept map and the
	 * specified client.
	 *
	 * @param cmapResId the ID of the concept map contained in this message.
	 * @param mapSenderId the ID of the client from which this message is being sent.
	 * @param mapRequesterId the ID of the client that requested the map.
	 * @param cmap the concept map stored in this message.
	 * @param transientEntities a vector of transient entities associated with this concept map.
	 * @param confirmedServiceSeq the last confirmed service sequence number.
	 * @param appliedClientSeq the last applied client sequence number.
	 */
	public SendMapToClientMessage(ObjectId cmapResId, ObjectId mapSenderId, ObjectId mapRequesterId, ConceptMap cmap, Vector transientEntities, long confirmedServiceSeq, long appliedClientSeq)
	{
		// invoke the superclass constructor
		super(cmapResId, mapSenderId, TRANSIENT_VARIABLE_COUNT);
		
		// validate the map requester
		if(mapRequesterId == null)
		{
			// The map sender is validated by the superclass as the client ID; the requester is a
			// separate identity that must also be present.
			throw new NullPointerException("mapRequesterId");
		}

		// validate the cmap
		if(cmap == null)
		{
			throw new NullPointerException("cmap");
		}

        // All fields must be assigned before the size estimate below, because the estimate
        // serializes the whole message.
        _mapRequesterId = mapRequesterId;
        _cmap = cmap;
		_lastConfirmedServiceSequence = confirmedServiceSeq;
		_lastAppliedClientSequence = appliedClientSeq;
        // May be null; unlike the requester and map it is not checked.
        _transientEntities = transientEntities;
		// The size is computed once here; later changes to the map or the entity vector do not
		// update it.
		estimateMessageSize();
	}

    /**
     * Returns the last confirmed service sequence number.
     *
     * @return the last confirmed service sequence.
     */
    public long getLastConfirmedServiceSequence()
    {
        return _lastConfirmedServiceSequence;
    }

	/**
	 * Returns the last applied client sequence number.
	 *
	 * @return the last applied client sequence.
	 */
	public long getLastAppliedClientSequence()
	{
		return _lastAppliedClientSequence;
	}

	/**
	 * Returns the map requester ID.
	 *
	 * @return the map requester ID.
	 */
	public ObjectId getMapRequesterId()
	{
		return _mapRequesterId;
	}

	/**
	 * Returns the concept map being sent.
	 *
	 * @return the concept map.
	 */
	public ConceptMap getCmap()
	{
		return _cmap;
	}

	/**
	 * Returns the vector of transient entities associated with this map.
	 *
	 * @return a vector of transient entities.
	 */
	public Vector getTransientEntities()
	{
		return _transientEntities;
	}

	/**
	 * Adds the message information to the storage hashtable.
	 */
	public void updateHashtable()
	{
		// invoke the superclass method
		super.updateHashtable();

		// add this class's attributes
		put(MAP_REQUESTER_ID_KEY, _mapRequesterId);
		// The concept map is placed in the hashtable by reference, so its serialized form reflects
		// its state when the message is written.
		put(CMAP_KEY, _cmap);
		put(LAST_CONFIRMED_SERVICE_SEQUENCE_KEY, new Long(_lastConfirmedServiceSequence));
		put(LAST_APPLIED_CLIENT_SEQUENCE_KEY, new Long(_lastAppliedClientSequence));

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
		_mapRequesterId = (ObjectId)get(MAP_REQUESTER_ID_KEY);
		// A missing map or requester key restores as null here without an error, even though the
		// constructor forbids null for both.
		_cmap = (ConceptMap)get(CMAP_KEY);
		// The sequence numbers must be present; a missing key fails while unboxing.
		_lastConfirmedServiceSequence = ((Long)get(LAST_CONFIRMED_SERVICE_SEQUENCE_KEY)).longValue();
		_lastAppliedClientSequence = ((Long)get(LAST_APPLIED_CLIENT_SEQUENCE_KEY)).longValue();

		return;
	}
}
