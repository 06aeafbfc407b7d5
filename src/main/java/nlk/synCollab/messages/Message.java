package nlk.synCollab.messages;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import nlk.base.BaseStorableObject;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * This class represents information common to all messages generated from the
 * service to the client.
 */
public class Message extends BaseStorableObject
{
	/** The ID of the concept map which is the target of the action. */
	private transient ObjectId _cmapResId;

	/** If the message originated as the result of a client request, the ID of the client. */
	protected transient ObjectId _clientId;

	/** A flag indicating if this message is being used to estimate bandwidth. */
	protected transient boolean _bandwidthFlag;

	/** If this message is being used to estimate bandwidth, the time of send. */
	protected transient long _serviceDepartureTime;

	/** The size of the BaseStorableObject in bytes. */
	protected transient int _size = -1;

	/** The hashtable key for the value indicating whether bandwidth is being estimated. */
	private static final String BANDWIDTH_FLAG_KEY = "bandwidth_flag";

	/** The hashtable key for the resource ID of the target concept map. */
	private static final String RESOURCE_ID_KEY = "action";

	/** The hashtable key for the client ID. */
	private static final String CLIENT_ID_KEY = "client_sequence_number";

	/** The hashtable key for the service departure time of the message. */
	private static final String SERVICE_DEPARTURE_TIME_KEY = "service_departure_time";

	/** The hashtable key for the size of the BaseStorableObject in bytes. */
	private static final String SIZE_KEY = "size";

	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 5;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = 5546399615009982829L;

	/**
	 * Creates a <code>Message</code> instance associated with the specified concept map.  No 
	 * client ID is associated with this message.
	 *
	 * @param cmapResId the ID of the concept map which is the target of the action prescribed by 
	 * the message.
	 * @param subclassHashtableSize the number of variables in the subclass plus those in this
	 * class's hashtable.
	 * @exception NullPointerException if the resource ID is <code>null</code>.
	 */
	public Message(ObjectId cmapResId, int subclassHashtableSize)
	{
		// invoke the superclass constructor
		super(TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);

		// validate the resource ID
		if(cmapResId == null)
		{
			// Rejected after the superclass constructor has run, because Java requires the super
			// call to come first.
			throw new NullPointerException("cmapResId");
		}
		
		// set this object's fields
		_bandwidthFlag = false;
		_cmapResId = cmapResId;
	}

	/**
	 * Creates a <code>Message</code> instance associated with the specified concept map and the 
	 * specified client.
	 *
	 * @param cmapResId the ID of the concept map which is the target of the action prescribed by 
	 * the message.
	 * @param clientId the ID of the client which initiated the message.
	 * @param subclassHashtableSize the number of variables in the subclass plus those in this
	 * class's hashtable.
	 * @exception NullPointerException if either the resource ID or client ID is <code>null</code>.
	 */
	public Message(ObjectId cmapResId, ObjectId clientId, int subclassHashtableSize)
	{
		// invoke the superclass constructor
		super(TRANSIENT_VARIABLE_COUNT + subclassHashtableSize);

		// validate the client ID
		if(clientId == null)
		{
			// The client ID is checked before the resource ID, so when both are null the message
			// names only the client.
			throw new NullPointerException("clientId");
		}

		// validate the resource ID
		if(cmapResId == null)
		{
			throw new NullPointerException("cmapResId");
		}

		// set this object's fields
		_bandwidthFlag = false;
		_clientId = clientId;
		// The three-argument constructor is the only one that sets a client ID; the other leaves
		// it null, which updateHashtable relies on.
		_cmapResId = cmapResId;
	}

	/**
	 * Estimates the size of the BaseStorableObject.
	 */
	public void estimateMessageSize()
	{
		// reinitialize the size
		_size = 0;

		// determine the size of this message by serializing it to an output stream
		try
		{
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			ObjectOutputStream output = new ObjectOutputStream(byteOutput);
			// Serializing this object calls back into the storable-object machinery, so the size
			// includes the hashtable contents as well as fields that are not transient, such as
			// filler buffers.
			output.writeObject(this);

			// calculate the size by calling size() on the output stream
			_size = byteOutput.size();

			// close the streams
			byteOutput.close();
			// Closing the byte stream first is harmless because closing a ByteArrayOutputStream
			// has no effect.
			output.close();
		}
			// an exception occurred while serializing the message
		catch(Exception xcp)
		{
			// On failure the size stays 0, not -1, so getMessageSize will not retry the estimate.
			System.out.println("Message::estimateMessageSize: Exception while calculating message size.");
		}
	}

	/**
	 * Allows the message to be used to estimate bandwidth.  Sets the bandwidth flag to
	 * true and stores the given time as the service departure time of the message.
	 *
	 * @param serviceDepartureTime the service departure time of the bandwidth estimation message.
	 */
	public void setEstimateBandwidth(long serviceDepartureTime)
	{
		// set the bandwidth flag and store the service departure time
		_bandwidthFlag = true;
		_serviceDepartureTime = serviceDepartureTime;
	}

	/**
	 * Returns the ID of the client that initiated the request, or <code>null</code> if this
	 * message was not initiated by a request.
	 *
	 * @return the ID of the client, or <code>null</code>.
	 */
	public ObjectId getClientId()
	{
		// Null for messages built with the constructor that takes no client ID.
		return _clientId;
	}

	/**
	 * Returns the ID of the resource which is the target of the action prescribed by the message.
	 *
	 * @return the resource ID.
	 */
	public ObjectId getCmapResId()
	{
		return _cmapResId;
	}

	/**
	 * Returns true if the bandwidth flag is set and the message is used to estimate bandwidth.
	 *
	 * @return true if the bandwidth flag is set, false otherwise.
	 */
	public boolean isEstimatingBandwidth()
	{
		return _bandwidthFlag;
	}

	/**
	 * Returns the time at which a bandwidth message was sent from the service.
	 *
	 * @return the time at which the bandwidth estimation message was sent from the service.
	 */
	public long getServiceDepartureTime()
	{
		return _serviceDepartureTime;
	}

	/**
	 * Retrieves the size of the BaseStorableObject.
	 *
	 * @return the message size.
	 */
	public int getMessageSize()
	{
		// check if the size of the object has not yet been set
		if(_size == -1)
		{
			// estimate the object size
			estimateMessageSize();
		}

		// return the size
		return _size;
	}

	/**
	 * Adds the message information to the storage hashtable.
	 */
	public void updateHashtable()
	{
		// invoke the superclass method
		super.updateHashtable();

		// add this class's attributes
		put(RESOURCE_ID_KEY, _cmapResId);
		// The client ID is optional, so it is only stored when present; updateTransients then
		// reads back null when the key is missing.
		if(_clientId != null)
		{
			put(CLIENT_ID_KEY, _clientId);
		}
		put(BANDWIDTH_FLAG_KEY, new Boolean(_bandwidthFlag));
		put(SERVICE_DEPARTURE_TIME_KEY, new Long(_serviceDepartureTime));
		// Stores -1 if no size has been estimated yet, which getMessageSize treats as not yet
		// computed after restoring.
		put(SIZE_KEY, new Integer(_size));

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
		_cmapResId = (ObjectId)get(RESOURCE_ID_KEY);
		_clientId = (ObjectId)get(CLIENT_ID_KEY);
		// Unlike the client ID, these keys are required: a missing entry causes a
		// NullPointerException while unboxing.
		_bandwidthFlag = ((Boolean)get(BANDWIDTH_FLAG_KEY)).booleanValue();
		_serviceDepartureTime = ((Long)get(SERVICE_DEPARTURE_TIME_KEY)).longValue();
		_size = ((Integer)get(SIZE_KEY)).intValue();
		
		return;
	}
}
