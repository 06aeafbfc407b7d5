package nlk.synCollab.messages;

import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * This message is used to estimate the latency between the service and the client.
 */
public class EstimateLatencyMessage extends Message
{
	/** The time at which this message arrived at the service. */
	private transient long _serviceArrivalTime;

	/** The time at which this message arrived at the client. */
	private transient long _clientArrivalTime;

	/** The time at which this message departed the client. */
	private transient long _clientDepartureTime;

	/** The hashtable key for the arrival time at the service. */
	private static final String SERVICE_ARRIVAL_TIME_KEY = "service_arrival_time";

	/** The hashtable key for the arrival time at the client. */
	private static final String CLIENT_ARRIVAL_TIME_KEY = "client_arrival_time";

	/** The hashtable key for the departure time at the client. */
	private static final String CLIENT_DEPARTURE_TIME_KEY = "client_departure_time";

	/** The number of transient variables in this class. */
	private static final int TRANSIENT_VARIABLE_COUNT = 3;

	/** The version number for the serialization of this class. */
	private static final long serialVersionUID = -67369102306586856L;

	/**
	 * Creates an <code>EstimateLatencyMessage</code> instance associated with the specified concept map.
	 *
	 * @param cmapResId the ID of the concept map to be served by this message.
	 */
	public EstimateLatencyMessage(ObjectId cmapResId)
	{
		// invoke the superclass constructor
		super(cmapResId, TRANSIENT_VARIABLE_COUNT);
	}

	/**
	 * Calculates the latency between the service and the client.
	 */
	public int getMessageLatency()
	{
		// The service departure time is inherited from Message and is set only by
		// setEstimateBandwidth or restored by updateTransients; if neither has run it is zero and
		// the result is meaningless.
		return (int)(_serviceArrivalTime - _serviceDepartureTime);
	}

	/**
	 * Calculates the processing delay at the client.
	 */
	public int getClientProcessingDelay()
	{
		// Same narrowing as above; with a client arrival of 500 and departure of 530 the delay is
		// 30.
		return (int)(_clientDepartureTime - _clientArrivalTime);
	}

	/**
	 * Sets the service arrival time for this message.
	 *
	 * @param serviceArrivalTime the time at which this message arrived at the service.
	 */
	public void setServiceArrivalTime(long serviceArrivalTime)
	{
		_serviceArrivalTime = serviceArrivalTime;

		return;
	}

	/**
	 * Sets the service departure time for this message.
	 *
	 * @param serviceDepartureTime the time at which this message departed the service.
	 */
	public void setServiceDepartureTime(long serviceDepartureTime)
	{
		// Writes the inherited field directly without setting the bandwidth flag, unlike
		// setEstimateBandwidth.
		_serviceDepartureTime = serviceDepartureTime;

		return;
	}

	/**
	 * Sets the client arrival time for this message.
	 *
	 * @param clientArrivalTime the time at which this message arrived at the client.
	 */
	public void setClientArrivalTime(long clientArrivalTime)
	{
		_clientArrivalTime = clientArrivalTime;
		
		return;
	}

	/**
	 * Sets the client departure time for this message.
	 *
	 * @param clientDepartureTime the time at which this message departed the client.
	 */
	public void setClientDepartureTime(long clientDepartureTime)
	{
		_clientDepartureTime = clientDepartureTime;
		
		return;
	}

	/**
	 * Adds the message information to the storage hashtable.
	 */
	public void updateHashtable()
	{
		// invoke the superclass method
		super.updateHashtable();

		// add this class's attributes
		put(SERVICE_ARRIVAL_TIME_KEY, new Long(_serviceArrivalTime));
		// The service departure time is not stored here because the superclass already puts it
		// under its own key.
		put(CLIENT_ARRIVAL_TIME_KEY, new Long(_clientArrivalTime));
		put(CLIENT_DEPARTURE_TIME_KEY, new Long(_clientDepartureTime));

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
		_serviceArrivalTime = ((Long)get(SERVICE_ARRIVAL_TIME_KEY)).longValue();
		// Each cast and unboxing throws if the key is absent, so a hashtable written before these
		// keys existed cannot be read back by this method.
		_clientArrivalTime = ((Long)get(CLIENT_ARRIVAL_TIME_KEY)).longValue();
		_clientDepartureTime = ((Long)get(CLIENT_DEPARTURE_TIME_KEY)).longValue();
		
		return;
	}
}
