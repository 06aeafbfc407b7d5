package nlk.resourceManager;

import nlk.base.ObjectId;
import nlk.base.ResourceInfo;

/**
 * This class represents a folder entry in the resource manager.
 */
public class FolderEntry
{
	/*
	 * Constructor for FolderEntry
	 * @param resourceInfo The resource info object
	 */
	public FolderEntry(ResourceInfo resourceInfo)
	{
		if (resourceInfo == null) {
			throw new NullPointerException("resourceInfo");
		}
		
		_resourceInfo = resourceInfo;
		// An entry built this way has no parent folder or ID, so ResourceManager.addFolderEntryRef
		// cannot group it.
		_parentFolderId = null;
	}
	
	/**
	 * Constructor for FolderEntry.
	 * @param resourceInfo The resource info object
	 * @param parentFolderId The parent folder's ID
	 * @param id The ID
	 */
	public FolderEntry(ResourceInfo resourceInfo, ObjectId parentFolderId, ObjectId id)
	{
		if (resourceInfo == null) {
			throw new NullPointerException("resourceInfo");
		}
		
		if (parentFolderId == null) {
			throw new NullPointerException("parentFolderId");
		}
		
		if (id == null) {
			throw new NullPointerException("id");
		}
		
		// All three references are required here, which makes the entry usable by ResourceManager.
		_resourceInfo = resourceInfo;
		_parentFolderId = parentFolderId;
		_id = id;
	}

    /**
     * Get the resource info object reference.  This function will always return a non-null
     * reference.
     * @return Returns the resourceInfo reference.
     */
	public ResourceInfo getResourceInfo()
	{
		return _resourceInfo;
	}

    /**
     * @return Returns the parentFolderId.
     */
	public ObjectId getParentFolderId()
	{
		return _parentFolderId;
	}

    /**
     * Get the ID.
     * @return The ID value
     */
	public ObjectId getId()
	{
		return _id;
	}
	
    protected ResourceInfo		_resourceInfo;
	protected ObjectId			_parentFolderId;
	protected ObjectId			_id;
}
