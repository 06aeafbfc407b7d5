package nlk.synCollab.common;

import nlk.base.BaseStorableObject;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;
import nlk.util.storableEvents.Action;

/**
 * Lớp này đóng gói một Action cùng với các số thứ tự cần thiết để chuyển nó
 * tới các client khác.
 */
public class Packet extends BaseStorableObject
{
	/**
	 * Đối tượng Action được đóng gói.
	 */
	private transient Action _action;

	/**
	 * Số thứ tự của gói tin do client lưu.
	 */
	private transient long _clientSequenceNumber;

	/**
	 * Số thứ tự của gói tin do dịch vụ gán.
	 */
	private transient long _serviceSequenceNumber;


	/**
	 * <em>Khóa dùng để ánh xạ field _action của một đối tượng Packet tới
	 * một đối tượng trong Hashtable tương ứng của nó.</em>
	 */
	private static final String ACTION_KEY = "action";

	/**
	 * <em>Khóa dùng để ánh xạ field _clientSequenceNumber của một đối tượng Packet tới
	 * một đối tượng trong Hashtable tương ứng của nó.</em>
	 */
	private static final String CLIENT_SEQUENCE_NUMBER_KEY = "client_sequence_number";

	/**
	 * <em>Khóa dùng để ánh xạ field _serviceSequenceNumber của một đối tượng Packet tới
	 * một đối tượng trong Hashtable tương ứng của nó.</em>
	 */
	private static final String SERVICE_SEQUENCE_NUMBER_KEY = "service_sequence_number";

	/**
	 * <em>Số lượng các trường transient của lớp này.</em>
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 3;
	
	/**
	 * The transient fields are stored through the inherited table. TRANSIENT_VARIABLE_COUNT must
	 * match the number of fields written in updateHashtable.
	 */
	private static final long serialVersionUID = -8741629910105850748L;


	/**
	 * Phương thức khởi tạo cho lớp Packet.
	 * @param action Đối tượng Action được đóng gói.
	 * @param clientSequence Số thứ tự của gói tin do client lưu.
	 */
	public Packet(Action action, long clientSequence)
	{
		// Only the action is required. The service sequence number starts at 0 until the service
		// sets it.
		super( TRANSIENT_VARIABLE_COUNT );

		if ( action == null )
		{
			throw new NullPointerException( "action" );
		}

		_action = action;
		_clientSequenceNumber = clientSequence;
	}


	/**
	 * Phương thức này trả về Action được đóng gói trong Packet này.
	 * @return Action đã đóng gói.
	 */
	public Action getAction()
	{
		return _action;
	}


	public long getClientSequenceNumber()
	{
		return _clientSequenceNumber;
	}


	public long getServiceSequenceNumber()
	{
		return _serviceSequenceNumber;
	}


	public void setServiceSequenceNumber( long serviceSequence )
	{
		_serviceSequenceNumber = serviceSequence;
	}


	// Phương thức được kế thừa.
	@Override
	public void updateHashtable()
	{
		super.updateHashtable();

		super.put( ACTION_KEY, _action );
		// Both sequence numbers are stored as Long objects, so updateTransients can unbox them.
		super.put( CLIENT_SEQUENCE_NUMBER_KEY, Long.valueOf( _clientSequenceNumber ) );
		super.put( SERVICE_SEQUENCE_NUMBER_KEY, Long.valueOf( _serviceSequenceNumber ) );
	}


	// Phương thức được kế thừa.
	@Override
	public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		super.updateTransients();
		_action = (Action) super.get( ACTION_KEY );
		// Unboxing fails if a stored table lacks either sequence key, because reading a missing
		// key yields no Long to convert.
		_clientSequenceNumber = (Long) super.get( CLIENT_SEQUENCE_NUMBER_KEY );
		_serviceSequenceNumber = (Long) super.get( SERVICE_SEQUENCE_NUMBER_KEY );
	}
}
