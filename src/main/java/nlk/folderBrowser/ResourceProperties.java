/*
 * Holds the descriptive properties of one stored resource: its name, its own, folder and server
 * IDs, MIME type, creator, caption, creation time, keywords, size and an alias flag. Three
 * constructors fill these fields in different ways. The full form takes every value. The short
 * form sets creator and caption to empty strings and keywords to null. The third form marks the
 * object as an alias, with size zero and null keywords. After construction the ID, MIME type and
 * alias flag have no setters, so they stay fixed, while the other fields can be replaced through
 * setters.
 */
package nlk.folderBrowser;

import java.util.Vector;

import nlk.base.MIMEType;
import nlk.base.ObjectId;

public class ResourceProperties {
	public String getName() { return _name; }
	public void setName(String name) {
		// Only this setter and the folder and server ID setters throw on null here, so a null name
		// never replaces the current one.
		if(name == null) throw new NullPointerException("name");
		_name = name;
	}
	public ObjectId getId() { return _id; }

	public ObjectId getFolderId() { return _folderId; }
	public void setFolderId(ObjectId folderId) {
		if(folderId == null) throw new NullPointerException("folderId");
		_folderId = folderId;
	}

	public ObjectId getServerId() { return _serverId; }
	public void setServerId(ObjectId serverId) {
		if(serverId == null) throw new NullPointerException("serverId");
		_serverId = serverId;
	}

	public MIMEType getResourceMIMEType() { return _mimeType; }

	public String getCreator() { return _creator; }
	public void setCreator(String creator) { 
		if(creator == null) new NullPointerException("creator");
		_creator = creator; 
	}

	public String getCaption() { return _caption; }
	public void setCaption(String caption) { 
		if(caption == null) new NullPointerException("caption");
		_caption = caption; 
	}

	public long getDateCreated() { return _dateCreated; }
	public void setDateCreated(long dateCreated)
	{
		// Zero is accepted, so only negative times are rejected and the previous value is kept.
		if(dateCreated < 0) throw new IllegalArgumentException("dateCreated");
		_dateCreated = dateCreated;
	}

	/**
	 * Returns the stored Vector itself, so a caller's changes to it show up in this object; it is
	 * null for objects built by the two shorter constructors.
	 */
	public Vector getKeywords() { return _keywords; }
	public void setKeywords(Vector keywords)
	{
		if(keywords == null) new NullPointerException("keywords");
		_keywords = keywords;
	}

	public long getSize() { return _size; }
	public void setSize(long size) { 
		// The message-less exception here differs from the constructors, which name the argument
		// "size".
		if(size < 0) throw new IllegalArgumentException();
		_size = size;
	}

	/**
	 * Set only by the constructors: true only for the eight-argument form that takes creator and
	 * caption but no size.
	 */
	public boolean isAlias() { return _isAlias; }

	/**
	 * Full form: the only constructor that takes both keywords and size; name, id, creator,
	 * caption and keywords are rejected when null, and a negative date or size is rejected before
	 * any field is set.
	 */
	public ResourceProperties(String name, ObjectId id, ObjectId folderId,
			ObjectId serverId, MIMEType mimeType, 
			String creator, String caption, long dateCreated, Vector keywords,
			long size) {

		if(name == null) throw new NullPointerException("name");
		if(id == null) throw new NullPointerException("id");
		if(folderId == null) new NullPointerException("folderId");
		if(serverId == null) new NullPointerException("serverId");
		if(mimeType == null) new NullPointerException("mimeType");
		if(creator == null) throw new NullPointerException("creator");
		if(caption == null) throw new NullPointerException("caption");
		if(dateCreated < 0) throw new IllegalArgumentException("dateCreated");
		if(keywords == null) throw new NullPointerException("keywords");
		if(size < 0) throw new IllegalArgumentException("size");

		_name = name;
		_id = id;
		_folderId = folderId;
		_serverId = serverId;
		_mimeType = mimeType;
		_creator = creator;
		_caption = caption;
		_dateCreated = dateCreated;
		_keywords = keywords;
		_size = size;

		// An object built with keywords and a size is never an alias.
		_isAlias = false;
	}

	public ResourceProperties(String name, ObjectId id, ObjectId folderId,
			ObjectId serverId, MIMEType mimeType,
			long dateCreated, long size) {

		if(name == null) 
		{
			new NullPointerException("name");
		}

		if(id == null)
		{
			new NullPointerException("id");
		}

		if(folderId == null)
		{
			new NullPointerException("folderId");
		}

		if(serverId == null)
		{
			new NullPointerException("serverId");
		}

		if(mimeType == null) 
		{
			new NullPointerException("mimeType");
		}

		if(dateCreated < 0)
		{
			throw new IllegalArgumentException("dateCreated");
		}

		if(size < 0)
		{
			throw new IllegalArgumentException("size");
		}

		_name = name;
		_id = id;
		_folderId = folderId;
		_serverId = serverId;
		_mimeType = mimeType;
		_dateCreated = dateCreated;
		_size = size;
		// Creator and caption default to empty strings rather than null, so their getters return a
		// non-null value for this form.
		_creator = "";
		_caption = "";
		_keywords = null;
		_isAlias = false;
	}

	public ResourceProperties(String name, ObjectId id, ObjectId folderId, 
			ObjectId serverId, MIMEType mimeType, String creator, String caption,
			long dateCreated)
	{
		if(name == null) throw new NullPointerException("name");
		if(id == null) throw new NullPointerException("id");
		if(folderId == null) new NullPointerException("folderId");
		if(serverId == null) new NullPointerException("serverId");
		if(mimeType == null) new NullPointerException("mimeType");
		if(creator == null) throw new NullPointerException("creator");
		if(caption == null) throw new NullPointerException("caption");
		if(dateCreated < 0) throw new IllegalArgumentException("dateCreated");

		_name = name;
		_id = id;
		_folderId = folderId;
		_serverId = serverId;
		_mimeType = mimeType;
		_creator = creator;
		_caption = caption;
		_dateCreated = dateCreated;

		// An alias carries no size of its own, so size is fixed at zero and keywords at null.
		_size = 0;
		_keywords = null;
		_isAlias = true;
	}

	protected String _name;
	protected ObjectId _id;
	protected ObjectId _folderId;
	protected ObjectId _serverId;
	protected MIMEType _mimeType;
	protected String _creator;
	protected String _caption;
	protected long _dateCreated;
	protected Vector _keywords;
	protected long _size;
	protected boolean _isAlias;
}
