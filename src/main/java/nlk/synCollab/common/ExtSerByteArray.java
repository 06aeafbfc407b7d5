package nlk.synCollab.common;

import nlk.base.SerByteArray;

/**
 * Lớp này mở rộng SerByteArray, kèm theo định danh của client gửi mảng và
 * định danh của bản đồ liên quan.
 */
public class ExtSerByteArray extends SerByteArray
{
	/**
	 * Định danh của client gửi mảng.
	 */
	private String _clientId;

	/**
	 * Định danh của bản đồ.
	 */
	private String _mapId;


	static final long serialVersionUID = -151783317340954640L;


	public ExtSerByteArray ( Object object )
	{
		super( object );
	}


	/**
	 * The client and map IDs are not checked and may be null; the single-argument constructor
	 * leaves both unset.
	 */
	public ExtSerByteArray ( Object object, String clientId, String mapId )
	{
		super( object );
		_clientId = clientId;
		_mapId = mapId;
	}


	public void setClientId ( String clientId )
	{
		_clientId = clientId;
	}


	public void setMapId ( String mapId )
	{
		_mapId = mapId;
	}


	public String getClientId ()
	{
		return _clientId;
	}


	public String getMapId ()
	{
		return _mapId;
	}
}
