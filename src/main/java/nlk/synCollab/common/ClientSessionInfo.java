package nlk.synCollab.common;

import nlk.base.BaseStorableObject;
import nlk.base.ClientInfo;
import nlk.base.ObjectId;
import nlk.exception.EssentialFieldMissingXcp;
import nlk.exception.IncompatibleVersionXcp;
import nlk.exception.VersionMismatchXcp;

/**
 * Đối tượng này biểu diễn một client tham gia phiên cộng tác.
 */
public class ClientSessionInfo extends BaseStorableObject
{
	/**
	 * ID đối tượng của client.
	 */
	private transient ObjectId _clientId;

	/**
	 * Tên của client.
	 */
	private transient String _clientName;


	/**
	 * <em>Khóa dùng để ánh xạ field _clientId của một đối tượng ClientSessionInfo
	 * tới một đối tượng trong Hashtable tương ứng của nó.</em>
	 */
	private static final String CLIENT_ID_KEY = "client_id";

	/**
	 * <em>Khóa dùng để ánh xạ field _clientName của một đối tượng ClientSessionInfo
	 * tới một đối tượng trong Hashtable tương ứng của nó.</em>
	 */
	private static final String CLIENT_NAME_KEY = "client_name";

	/**
	 * <em>Số lượng các biến transient của lớp này.</em>
	 */
	private static final int TRANSIENT_VARIABLE_COUNT = 2;

	private static final long serialVersionUID = 3014988507062474830L;


	/**
	 * Both arguments are required. The fields are transient, so they reach storage only by being
	 * copied into the inherited table.
	 */
	public ClientSessionInfo(ObjectId clientId, String clientName)
	{
		super( TRANSIENT_VARIABLE_COUNT );

		if ( clientId == null )
		{
			throw new NullPointerException( "clientId" );
		}
		if ( clientName == null )
		{
			throw new NullPointerException( "clientName" );
		}

		_clientId = clientId;
		_clientName = clientName;
	}


	/**
	 * Phương thức này trả về một đối tượng <code>ClientInfo</code> có thông tin tương tự
	 * đối tượng <code>ClientSessionInfo</code> này.
	 */
	public ClientInfo toClientInfo()
	{
		// Only the name, given twice, and the client ID are carried over. The other fields are
		// left null, and the last field is set to the string "0".
		return new ClientInfo( getClientName(), null, null, getClientName(), null, null, getClientId(), "0" );
	}


	public ObjectId getClientId()
	{
		return _clientId;
	}


	public String getClientName()
	{
		return _clientName;
	}


	// Phương thức được kế thừa.
	@Override
	public void updateHashtable()
	{
		super.updateHashtable();

		// Writes the transient fields under their keys, so that a stored copy can rebuild them.
		super.put( CLIENT_ID_KEY, _clientId );
		super.put( CLIENT_NAME_KEY, _clientName );
	}


	// Phương thức được kế thừa.
	@Override
	public void updateTransients() throws EssentialFieldMissingXcp, IncompatibleVersionXcp, VersionMismatchXcp
	{
		super.updateTransients();

		// Reads back the values written by updateHashtable. The keys on both sides must stay the
		// same.
		_clientId = (ObjectId) super.get( CLIENT_ID_KEY );
		_clientName = (String) super.get( CLIENT_NAME_KEY );
	}
}
