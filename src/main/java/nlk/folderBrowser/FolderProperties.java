/*
 * Mutable holder for a folder's path, id, server id, name, creator, caption, creation time and
 * alias flag, set by its single constructor and read through getters, with setters for some
 * fields.
 */
package nlk.folderBrowser;

import nlk.base.ObjectId;

/**
*		Folder properties.
*/

public class FolderProperties
{
	public FolderProperties(String path,
		ObjectId id,ObjectId serverId,String name,String creator,
		String caption,long dateCreated,boolean isAlias)
	{
		if(path==null)
			new NullPointerException("path");
		if(id==null)
			new NullPointerException("id");
		if(serverId==null)
			new NullPointerException("serverId");
		if(name==null)
			new NullPointerException("name");
		// A null creator or caption, or a negative dateCreated, is refused with an exception
		// before any field is assigned.
		if(creator==null)
			throw new NullPointerException("creator");
		if(caption==null)
			throw new NullPointerException("caption");
		if(dateCreated<0)
			throw new IllegalArgumentException("dateCreated");
		
		_path=path;
		_id=id;
		_serverId=serverId;
		_name=name;
		_creator=creator;
		_caption=caption;
		_dateCreated=dateCreated;
		_isAlias=isAlias;
	}
	
	public String getPath()
	{
		return _path;
	}

	public ObjectId getId()
	{
		return _id;
	}
	
	public ObjectId getServerId()
	{
		return _serverId;
	}

	public void setServerId(ObjectId serverId)
	{
		// Refuses null with NullPointerException, leaving the previous server id in place.
		if(serverId==null)
			throw new NullPointerException("serverId");
		_serverId=serverId;
	}

	public String getName()
	{
		return _name;
	}
	
	public void setName(String name)
	{
		// Refuses null with NullPointerException, leaving the previous name in place.
		if(name==null)
			throw new NullPointerException("name");
		_name=name;
	}
	
	public String getCreator()
	{
		return _creator;
	}
	
	public void setCreator(String creator)
	{
		if(creator==null)
			new NullPointerException("creator");
		_creator=creator;
	}
	
	public String getCaption()
	{
		return _caption;
	}
	
	public void setCaption(String caption)
	{
		if(caption==null)
			new NullPointerException("caption");
		_caption=caption;
	}
	
	public long getDateCreated()
	{
		return _dateCreated;
	}

	public void setDateCreated(long dateCreated)
	{
		// Zero is accepted; only negative times are refused, and the old value is kept.
		if(dateCreated<0)
			throw new IllegalArgumentException("dateCreated");
		_dateCreated=dateCreated;
	}

	public boolean isAlias()
	{
		return _isAlias;
	}

	
	//----------------------------------------------------
	
	protected String _path;
	protected ObjectId _id;
	protected ObjectId _serverId;
	protected String _name;
	protected String _creator;
	protected String _caption;
	protected long _dateCreated;
	/**
	 * No setter exists, so the alias flag is fixed at construction.
	 */
	protected boolean _isAlias;
}
