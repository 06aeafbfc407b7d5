/*
 * Serializable record for one resource's thumbnail: the resource id, last modified date, a status
 * object, the image bytes and an open hashtable for extra data. Each field is set and read
 * directly, with no checks.
 */
package nlk.util;

import java.io.Serializable;
import java.util.Hashtable;

import nlk.base.ExtDate;
import nlk.base.ObjectId;

public class Thumbnail
implements Serializable
{
	/**
	 * One value that can be stored through setStatus.
	 */
	public static final String PENDING_STATUS = "Pending-Thumbnail";

	private ExtDate _lastModified;
	private ObjectId _resourceId;
	private Object _status;
	private byte[] _bytes;

	public void setResourceId(ObjectId rid)
	{
		_resourceId = rid;
	}

	public ObjectId getResourceId()
	{
		return _resourceId;
	}

	public void setLastModified(ExtDate lastModified)
	{
		_lastModified = lastModified;
	}

	public ExtDate getLastModified()
	{
		return _lastModified;
	}

	public void setStatus(Object status)
	{
		_status = status;
	}

	public Object getStatus()
	{
		return _status;
	}

	public void setBytes(byte[] bytes)
	{
		_bytes = bytes;
	}

	public byte[] getBytes()
	{
		return _bytes;
	}

	public Hashtable _data = new Hashtable();

    	/**
    	 * Kept fixed so that serialized instances stay readable across compatible changes to the
    	 * class.
    	 */
    	private final static long serialVersionUID = -6031888619868746800L;
}
